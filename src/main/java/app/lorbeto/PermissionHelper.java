package app.lorbeto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.media.DispatchTask;
import app.ui.TaskRunnable;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's ADB connection to the head unit's own adbd (over TCP on 127.0.0.1), used to grant the
 * permissions only ADB can grant and to install APKs silently. One instance per process.
 * The port is the system property velmetra.adb.port, else the "adb_port" setting, else 5555.
 */
public final class PermissionHelper {
    public static final String TAG = "AdbShell";
    public static final String ACTION_STATUS = "cn.velmetra.ADB_STATUS_CHANGED";
    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 5555;
    public static final int CONNECT_TIMEOUT_MS = 10000;
    /** Time the handshake may take, including the user accepting the key on the head unit. */
    public static final long HANDSHAKE_TIMEOUT_MS = 30000L;
    public static final String EXIT_MARKER = "__VELMETRA_EXIT:";

    public static PermissionHelper instance;

    public final Context context;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AdbWorker");
        t.setDaemon(true);
        return t;
    });
    public volatile AdbConnection adbConnection;
    public volatile Socket socket;
    public AdbCrypto crypto;
    public final AtomicBoolean connected = new AtomicBoolean(false);
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    /** Set while a connect runs (setEnabled, ensureConnected); cleared when it ends either way. */
    public final AtomicBoolean adbBusy = new AtomicBoolean(false);
    public volatile String lastStatus = "ADB未连接";

    public PermissionHelper(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static synchronized PermissionHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionHelper(context);
        }
        return instance;
    }

    public static PermissionHelper forActivity(Context context) {
        return getInstance(context);
    }

    public int getPort() {
        String prop = System.getProperty("velmetra.adb.port");
        if (prop != null && !prop.trim().isEmpty()) {
            try {
                return Integer.parseInt(prop.trim());
            } catch (NumberFormatException e) {
                AppLog.warn(TAG, "Bad velmetra.adb.port: " + prop);
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("velmetra_prefs", Context.MODE_PRIVATE);
        return prefs.getInt("adb_port", DEFAULT_PORT);
    }

    /**
     * Starts a connect in the background unless one is running. manual is true for the reconnect
     * button: an open connection is dropped and made again.
     */
    public void setEnabled(boolean manual) {
        if (!adbBusy.compareAndSet(false, true)) {
            AppLog.debug(TAG, "ADB connect already in progress");
            return;
        }
        try {
            // Its own thread, not the worker: a command on the worker may be waiting for this
            // connect in ensureConnected.
            new Thread(new DispatchTask(this, manual, 1), "AdbConnect").start();
        } catch (Throwable t) {
            adbBusy.set(false);
            reportError("ADB连接失败: " + t.getMessage());
        }
    }

    public boolean isAlive() {
        Socket s = this.socket;
        return connected.get() && adbConnection != null && s != null && !s.isClosed() && !s.isInputShutdown();
    }

    /** Connects to adbd; throws when the socket or the handshake fails. */
    public void connectAdb(boolean manual) throws Exception {
        if (!manual && isAlive()) {
            updateStatus("ADB已连接");
            return;
        }
        connecting.set(true);
        connected.set(false);
        updateStatus("ADB正在连接...");
        closeConnection();
        try {
            int port = getPort();
            AppLog.info(TAG, "Connecting to adbd at " + HOST + ":" + port);
            Socket s = new Socket();
            s.connect(new InetSocketAddress(HOST, port), CONNECT_TIMEOUT_MS);
            AdbConnection conn = AdbConnection.create(s, getCrypto());
            boolean ok;
            try {
                ok = conn.connect(HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS, false);
            } catch (Throwable t) {
                closeQuietly(conn, s);
                throw t;
            }
            if (!ok) {
                closeQuietly(conn, s);
                throw new IOException("握手超时");
            }
            this.socket = s;
            this.adbConnection = conn;
            connected.set(true);
            connecting.set(false);
            updateStatus("ADB已连接");
        } finally {
            connecting.set(false);
        }
    }

    /**
     * True when a connection is up, or could be made within timeoutMs. If another thread is
     * connecting, waits for it instead.
     */
    public boolean ensureConnected(long timeoutMs) {
        if (isAlive()) {
            return true;
        }
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMs);
        while (true) {
            if (adbBusy.compareAndSet(false, true)) {
                try {
                    connectAdb(false);
                } catch (Throwable t) {
                    AppLog.error(TAG, "ADB Connection failed", t);
                    reportError("ADB连接失败: " + t.getMessage());
                    connected.set(false);
                } finally {
                    adbBusy.set(false);
                }
                return isAlive();
            }
            if (System.currentTimeMillis() >= deadline) {
                return isAlive();
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return isAlive();
            }
            if (!adbBusy.get() && isAlive()) {
                return true;
            }
        }
    }

    /** Runs a shell command under the ADB lock; failures come back as exit code -1. */
    public CommandResult execute(String command, long timeoutMs) {
        try {
            return (CommandResult) AdbOperationLock.runExclusive("adb_exec", new AdbShellTask(this, command, timeoutMs));
        } catch (Throwable t) {
            AppLog.warn(TAG, "Command execution failed before acquiring lock: " + t.getMessage());
            return new CommandResult(-1, t.getMessage());
        }
    }

    /** Runs a shell command on the ADB worker thread; the result is only logged. */
    public void executeAsync(String command) {
        executor.execute(new TaskRunnable(this, 16, command));
    }

    public void updateStatus(String status) {
        lastStatus = status;
        AppLog.debug(TAG, "status: " + status);
        try {
            Intent intent = new Intent(ACTION_STATUS);
            intent.setPackage(context.getPackageName());
            intent.putExtra("status", status);
            context.sendBroadcast(intent);
        } catch (Throwable t) {
            AppLog.warn(TAG, "Failed to broadcast ADB status: " + t.getMessage());
        }
    }

    public void reportError(String message) {
        AppLog.error(TAG, message);
        connecting.set(false);
        updateStatus(message);
    }

    public void closeConnection() {
        AdbConnection conn = this.adbConnection;
        Socket s = this.socket;
        this.adbConnection = null;
        this.socket = null;
        connected.set(false);
        closeQuietly(conn, s);
    }

    public static void closeQuietly(AdbConnection conn, Socket s) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

    /** The app's RSA key for adbd, made once and kept in the files dir (adbkey, adbkey.pub). */
    public synchronized AdbCrypto getCrypto() throws Exception {
        if (crypto != null) {
            return crypto;
        }
        AdbBase64 base64 = data -> Base64.getEncoder().encodeToString(data);
        File dir = context.getFilesDir();
        File privateKey = new File(dir, "adbkey");
        File publicKey = new File(dir, "adbkey.pub");
        if (privateKey.exists() && publicKey.exists()) {
            try {
                crypto = AdbCrypto.loadAdbKeyPair(base64, privateKey, publicKey);
                return crypto;
            } catch (Exception e) {
                AppLog.warn(TAG, "Stored ADB key unreadable, making a new one: " + e.getMessage());
            }
        }
        crypto = AdbCrypto.generateAdbKeyPair(base64);
        try {
            dir.mkdirs();
            crypto.saveAdbKeyPair(privateKey, publicKey);
        } catch (IOException e) {
            AppLog.warn(TAG, "Failed to save ADB key: " + e.getMessage());
        }
        return crypto;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] out = new byte[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    /** Little-endian, as the sync protocol wants it. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Splits off the exit marker AdbShellTask appends; the text before it is the output. Without
     * the marker the command did not finish, which counts as exit code -1.
     */
    public static CommandResult parseShellOutput(String raw) {
        String text = raw == null ? "" : raw;
        int index = text.lastIndexOf(EXIT_MARKER);
        if (index < 0) {
            return new CommandResult(-1, text.trim());
        }
        String output = text.substring(0, index);
        String rest = text.substring(index + EXIT_MARKER.length()).trim();
        int end = 0;
        while (end < rest.length() && (Character.isDigit(rest.charAt(end)) || (end == 0 && rest.charAt(end) == '-'))) {
            end++;
        }
        int exitCode;
        try {
            exitCode = Integer.parseInt(rest.substring(0, end));
        } catch (NumberFormatException e) {
            exitCode = -1;
        }
        return new CommandResult(exitCode, output.trim());
    }
}
