/*
 * Copies one local file to the device over an ADB sync stream, as a Callable that a caller can
 * run, for example under AdbOperationLock. call() waits up to three minutes for a connection and
 * opens "sync:". It sends a SEND header with the remote path and mode, then streams the file as
 * DATA chunks. It then sends DONE and waits for the device's OKAY before sending QUIT. It returns
 * null on success and throws on failure, closing the file and the stream on both paths.
 */
package app.lorbeto;

import com.tananaev.adblib.AdbStream;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

public final class AdbFilePushTask implements Callable {
    public final PermissionHelper connection;
    public final File localFile;
    public final String remotePath;
    /**
     * Passed to ensureConnected as the connection wait; 180000 ms is three minutes.
     */
    public final long timeoutMs = 180000;

    public AdbFilePushTask(PermissionHelper connection, File localFile, String remotePath) {
        this.connection = connection;
        this.localFile = localFile;
        this.remotePath = remotePath;
    }

    @Override
    public Object call() throws Exception {
        File localFile = this.localFile;
        String remotePath = this.remotePath;
        PermissionHelper connection = this.connection;
        if (connection.ensureConnected(this.timeoutMs)) {
            AdbStream stream2 = null;
            FileInputStream in = null;
            try {
                stream2 = connection.adbConnection.open("sync:");
                in = new FileInputStream(localFile);
                // Remote path followed by file mode 0100666
                String remoteInfo = remotePath + ",33206";
                byte[] sendBytes = remoteInfo.getBytes(StandardCharsets.UTF_8);
                // The SEND header carries the byte length of the UTF-8 path-and-mode string, and
                // the next write sends the string itself; the length counts bytes, so a non-ASCII
                // path is longer than its char count.
                stream2.write(PermissionHelper.concat("SEND".getBytes(StandardCharsets.US_ASCII), PermissionHelper.intToBytes(sendBytes.length)));
                stream2.write(sendBytes);
                int maxDataSize = connection.adbConnection.getMaxData();
                // Chunk size is the connection's max payload clamped to 4096..65536: a maxData of
                // 1024 gives 4096, 262144 gives 65536, and 32768 stays 32768.
                int bufferSize = Math.max(4096, Math.min(65536, maxDataSize));
                byte[] buffer = new byte[bufferSize];
                while (true) {
                    int bytesRead = in.read(buffer);
                    // A read of -1 means end of file, so an empty file sends SEND and then DONE
                    // with no DATA chunk between.
                    if (bytesRead == -1) {
                        Charset charset = StandardCharsets.US_ASCII;
                        // DONE carries a timestamp in seconds taken when the upload ends, not the
                        // local file's modified time; the int cast keeps its low 32 bits.
                        long modifiedTime = System.currentTimeMillis() / 1000;
                        stream2.write(PermissionHelper.concat("DONE".getBytes(charset), PermissionHelper.intToBytes((int) modifiedTime)));
                        byte[] reply = stream2.read();
                        // Any reply that does not start with OKAY is a failure; the device's text
                        // is read from byte 8 on, past the id and length fields, so a reply of 8
                        // bytes or fewer gives an empty detail.
                        if (reply == null || reply.length < 4 || !"OKAY".equals(new String(reply, 0, 4, charset))) {
                            String detail = reply != null && reply.length > 8 ? new String(reply, 8, reply.length - 8, StandardCharsets.UTF_8) : "";
                            throw new Exception("Push failed: " + detail);
                        }
                        stream2.write(PermissionHelper.concat("QUIT".getBytes(charset), PermissionHelper.intToBytes(0)));
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                        if (stream2 != null) {
                            try {
                                stream2.close();
                            } catch (Exception e2) {
                            }
                        }
                        return null;
                    }
                    // Each DATA header gives the count actually read, so the device takes exactly
                    // that many bytes; a short final read is copied into an exact-size array
                    // because write sends the whole array.
                    stream2.write(PermissionHelper.concat("DATA".getBytes(StandardCharsets.US_ASCII), PermissionHelper.intToBytes(bytesRead)));
                    if (bytesRead == bufferSize) {
                        stream2.write(buffer);
                    } else {
                        byte[] dataChunk = new byte[bytesRead];
                        System.arraycopy(buffer, 0, dataChunk, 0, bytesRead);
                        stream2.write(dataChunk);
                    }
                }
            } catch (Throwable th) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e3) {
                    }
                }
                if (stream2 != null) {
                    try {
                        stream2.close();
                    } catch (Exception e4) {
                    }
                }
                throw th;
            }
        } else {
            // Thrown when ensureConnected returns false, before anything is opened.
            throw new Exception("ADB未连接");
        }
    }
}
