/*
 * Runs one shell command on the device over ADB and collects its output into a CommandResult.
 * call() wraps the command in sh -c with an exit marker and reads the stream until it closes or
 * the deadline passes. It then passes the text to PermissionHelper.parseShellOutput. A daemon
 * timer closes the stream at the same deadline so that a blocked read can end. Failures and
 * timeouts come back as exit code -1 with a message rather than as exceptions.
 */
package app.lorbeto;

import com.tananaev.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdbShellTask implements Callable {
    public final String command;
    public final PermissionHelper connection;
    public final long timeoutMs;

    public AdbShellTask(PermissionHelper connection, String command, long timeoutMs) {
        this.connection = connection;
        this.command = command;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public CommandResult call() {
        String command = this.command;
        PermissionHelper connection = this.connection;
        long timeoutMs = this.timeoutMs;
        if (connection.ensureConnected(timeoutMs)) {
            AdbStream stream = null;
            Timer watchdog = null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                try {
                    // Quote the command for sh -c and append a marker carrying its exit status
                    String escapedCommand = (command == null ? "" : command.replace("'", "'\\''")) + "; echo __VELMETRA_EXIT:$?";
                    stream = connection.adbConnection.open("shell:" + ("sh -c '" + escapedCommand + "'"));
                    // The effective timeout is at least one second, so a timeoutMs of 0 or 500
                    // still allows 1000 ms.
                    long deadline = System.currentTimeMillis() + Math.max(1000L, timeoutMs);
                    final AdbStream openStream = stream;
                    final AtomicBoolean timedOut = new AtomicBoolean(false);
                    // A daemon timer never keeps the process alive; it closes the stream only if
                    // it is still open, and records that in timedOut.
                    watchdog = new Timer(true);
                    watchdog.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (!openStream.isClosed()) {
                                timedOut.set(true);
                                try {
                                    openStream.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }, Math.max(1000L, timeoutMs));
                    // The deadline is checked only between reads, so the watchdog's close is what
                    // ends a read that blocks past it.
                    while (!stream.isClosed() && System.currentTimeMillis() < deadline) {
                        try {
                            byte[] data = stream.read();
                            if (data != null && data.length > 0) {
                                output.write(data, 0, data.length);
                            }
                        } catch (IOException e) {
                            break;
                        }
                    }
                    String rawOutput = new String(output.toByteArray(), StandardCharsets.UTF_8);
                    // A timeout keeps the partial output and appends a note line; output from a
                    // stream that closed on its own goes to the parser.
                    if (timedOut.get() || (System.currentTimeMillis() >= deadline && !stream.isClosed())) {
                        return new CommandResult(-1, rawOutput + "\n执行命令超时");
                    }
                    return PermissionHelper.parseShellOutput(rawOutput);
                } catch (Throwable error) {
                    AppLog.error("AdbShell", "ADB command failed: " + command, error);
                    return new CommandResult(-1, error.getMessage());
                }
            } finally {
                if (watchdog != null) {
                    watchdog.cancel();
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e3) {
                    }
                }
            }
        } else {
            return new CommandResult(-1, "ADB未连接");
        }
    }
}
