// Stand-in for the head unit's adbd (not served here): a small ADB daemon on 127.0.0.1 speaking the
// protocol adblib talks (CNXN/AUTH handshake, OPEN, OKAY, WRTE, CLSE). It asks for the RSA
// signature of a token, accepts an unknown public key as the user would on the head unit and
// then knows it. Services: "shell:<command>" runs the command with /bin/sh -c (no command: an
// interactive sh fed by WRTE) and streams the output back; "sync:" stores files sent with SEND
// (and answers STAT). The device's file system is a directory (root): a pushed /data/local/tmp/x
// lands in root/data/local/tmp/x. The head unit's tools (pm, settings, appops, cmd, dumpsys, am)
// are small scripts in root/system/bin, first on the shell's PATH, that write each call to
// root/data/system/commands.log (pm install checks the pushed file and prints Success; rm maps
// absolute paths into root); listeners hear every such call after the shell command ends.
// start() sets the system property velmetra.adb.port, where the app looks for its adbd.
package adbd;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdbDaemon implements Closeable {
    public static final String PORT_PROPERTY = "velmetra.adb.port";

    public static final int CNXN = 0x4e584e43;
    public static final int AUTH = 0x48545541;
    public static final int OPEN = 0x4e45504f;
    public static final int OKAY = 0x59414b4f;
    public static final int CLSE = 0x45534c43;
    public static final int WRTE = 0x45545257;
    public static final int VERSION = 0x01000000;
    public static final int MAX_DATA = 256 * 1024;
    public static final long OPEN_DELAY_MS = 50L;
    public static final int AUTH_TOKEN = 1;
    public static final int AUTH_SIGNATURE = 2;
    public static final int AUTH_RSAPUBLICKEY = 3;
    public static final String[] TOOLS = {"pm", "settings", "appops", "cmd", "dumpsys", "am"};

    /** A call of one of the head unit's tools, as the shell made it. */
    public interface Listener {
        void onToolCall(String tool, List<String> args);
    }

    public final Path root;
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Every shell command run, in order. */
    public final List<String> shellCommands = Collections.synchronizedList(new ArrayList<>());
    /** Public keys (adb format) the "user" accepted. */
    public final List<String> acceptedKeys = new CopyOnWriteArrayList<>();
    /** False: new keys are not accepted, as if the dialog on the head unit were left unanswered. */
    public volatile boolean acceptNewKeys = true;

    private final SecureRandom random = new SecureRandom();
    private final List<Conn> connections = new CopyOnWriteArrayList<>();
    private final Object logLock = new Object();
    private long logOffset;
    private ServerSocket server;
    private volatile boolean closed;

    public AdbDaemon(Path root) throws IOException {
        this.root = root.toAbsolutePath();
        Files.createDirectories(this.root.resolve("data/local/tmp"));
        Files.createDirectories(this.root.resolve("data/system"));
        Files.createDirectories(this.root.resolve("system/bin"));
        writeTools();
    }

    /** Listens on 127.0.0.1 at the given port (0: a free one) and points the app at it. */
    public int start(int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        int bound = server.getLocalPort();
        System.setProperty(PORT_PROPERTY, String.valueOf(bound));
        Thread accept = new Thread(this::acceptLoop, "adbd-accept");
        accept.setDaemon(true);
        accept.start();
        return bound;
    }

    public int start() throws IOException {
        return start(0);
    }

    public int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    /** Where a device path (e.g. /data/local/tmp/x.apk) is kept. */
    public Path resolve(String devicePath) {
        String relative = devicePath.startsWith("/") ? devicePath.substring(1) : devicePath;
        Path path = root.resolve(relative).normalize();
        if (!path.startsWith(root)) {
            throw new IllegalArgumentException("path outside the device: " + devicePath);
        }
        return path;
    }

    @Override
    public void close() {
        closed = true;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
        }
        for (Conn conn : connections) {
            conn.shutdown();
        }
        if (String.valueOf(getPort()).equals(System.getProperty(PORT_PROPERTY))) {
            System.clearProperty(PORT_PROPERTY);
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                Conn conn = new Conn(socket);
                connections.add(conn);
                Thread t = new Thread(conn, "adbd-conn-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("adbd: accept failed: " + e);
                }
                return;
            }
        }
    }

    // ---- the head unit's tools ----

    private void writeTools() throws IOException {
        Path bin = root.resolve("system/bin");
        String log = "log_call() {\n"
                + "    { printf '%s' \"$(basename \"$0\")\"; for a in \"$@\"; do printf '\\t%s' \"$a\"; done; printf '\\n'; }"
                + " >> \"$ADBD_ROOT/data/system/commands.log\"\n"
                + "}\n"
                + "log_call \"$@\"\n";
        for (String tool : TOOLS) {
            // Apart from pm install below, these scripts only record the call, where the device's
            // tools of these names act on the system.
            StringBuilder script = new StringBuilder("#!/bin/sh\n# Stand-in for the head unit's " + tool
                    + " (adbd.AdbDaemon): records the call.\n").append(log);
            if (tool.equals("pm")) {
                // pm install only checks that its last argument names a non-empty file and prints
                // Success, where the device's pm installs the package.
                script.append("if [ \"$1\" = install ]; then\n"
                        + "    for a in \"$@\"; do f=\"$a\"; done\n"
                        + "    case \"$f\" in /*) f=\"$ADBD_ROOT$f\";; esac\n"
                        + "    if [ -f \"$f\" ] && [ -s \"$f\" ]; then echo Success; exit 0; fi\n"
                        + "    echo 'Failure [INSTALL_FAILED_INVALID_URI]'; exit 1\n"
                        + "fi\n"
                        + "exit 0\n");
            }
            write(bin.resolve(tool), script.toString());
        }
        write(bin.resolve("rm"), "#!/bin/sh\n# Stand-in for the head unit's rm (adbd.AdbDaemon): absolute paths are the device's.\n"
                + "RM=/bin/rm; [ -x \"$RM\" ] || RM=/usr/bin/rm\n"
                + "opts=''; st=0\n"
                + "for a in \"$@\"; do\n"
                + "    case \"$a\" in\n"
                + "        -*) opts=\"$opts $a\";;\n"
                + "        /*) $RM $opts \"$ADBD_ROOT$a\" || st=1;;\n"
                + "        *) $RM $opts \"$a\" || st=1;;\n"
                + "    esac\n"
                + "done\n"
                + "exit $st\n");
    }

    private static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        file.toFile().setExecutable(true);
    }

    /** Hands the tool calls logged since the last time to the listeners. */
    private void dispatchToolCalls() {
        List<String> lines = new ArrayList<>();
        synchronized (logLock) {
            Path log = root.resolve("data/system/commands.log");
            try {
                if (!Files.exists(log)) {
                    return;
                }
                byte[] all = Files.readAllBytes(log);
                if (all.length <= logOffset) {
                    return;
                }
                String text = new String(all, (int) logOffset, all.length - (int) logOffset, StandardCharsets.UTF_8);
                int end = text.lastIndexOf('\n');
                if (end < 0) {
                    return;
                }
                logOffset += text.substring(0, end + 1).getBytes(StandardCharsets.UTF_8).length;
                lines.addAll(Arrays.asList(text.substring(0, end).split("\n")));
            } catch (IOException e) {
                System.err.println("adbd: reading commands.log failed: " + e);
                return;
            }
        }
        for (String line : lines) {
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split("\t", -1);
            List<String> args = Arrays.asList(parts).subList(1, parts.length);
            for (Listener listener : listeners) {
                try {
                    listener.onToolCall(parts[0], args);
                } catch (Throwable t) {
                    System.err.println("adbd: listener failed: " + t);
                }
            }
        }
    }

    // ---- protocol ----

    public static byte[] message(int command, int arg0, int arg1, byte[] payload) {
        byte[] data = payload == null ? new byte[0] : payload;
        int checksum = 0;
        for (byte b : data) {
            checksum += b & 0xff;
        }
        ByteBuffer buffer = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(checksum).putInt(~command);
        buffer.put(data);
        return buffer.array();
    }

    static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
    }

    static byte[] intBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    static void readFully(InputStream in, byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int n = in.read(buffer, done, buffer.length - done);
            if (n < 0) {
                throw new EOFException();
            }
            done += n;
        }
    }

    /** True when signature is the PKCS#1 (SHA-1 DigestInfo) signature of token by the adb-format key. */
    static boolean verify(String adbKey, byte[] token, byte[] signature) {
        try {
            String base64 = adbKey.trim();
            int space = base64.indexOf(' ');
            if (space > 0) {
                base64 = base64.substring(0, space);
            }
            byte[] key = Base64.getDecoder().decode(base64.replace("\0", ""));
            int words = readInt(key, 0);
            byte[] modulusLe = Arrays.copyOfRange(key, 8, 8 + words * 4);
            int exponent = readInt(key, 8 + words * 8);
            byte[] modulusBe = new byte[modulusLe.length];
            for (int i = 0; i < modulusLe.length; i++) {
                modulusBe[i] = modulusLe[modulusLe.length - 1 - i];
            }
            BigInteger n = new BigInteger(1, modulusBe);
            BigInteger m = new BigInteger(1, signature).modPow(BigInteger.valueOf(exponent & 0xffffffffL), n);
            int size = words * 4;
            byte[] prefix = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
            byte[] expected = new byte[size];
            expected[1] = 0x01;
            int padEnd = size - token.length - prefix.length - 1;
            Arrays.fill(expected, 2, padEnd, (byte) 0xff);
            System.arraycopy(prefix, 0, expected, padEnd + 1, prefix.length);
            System.arraycopy(token, 0, expected, size - token.length, token.length);
            return m.equals(new BigInteger(1, expected));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** One host connection. */
    private final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        final AtomicInteger nextId = new AtomicInteger(1);
        byte[] token;
        boolean online;
        int hostMaxData = 4096;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
            byte[] bytes = message(command, arg0, arg1, payload);
            synchronized (out) {
                out.write(bytes);
                out.flush();
            }
        }

        void shutdown() {
            for (Stream stream : streams.values()) {
                stream.closedByHost();
            }
            streams.clear();
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                byte[] header = new byte[24];
                while (!closed) {
                    readFully(in, header);
                    int command = readInt(header, 0);
                    int arg0 = readInt(header, 4);
                    int arg1 = readInt(header, 8);
                    int length = readInt(header, 12);
                    if (readInt(header, 20) != ~command || length < 0 || length > 16 * 1024 * 1024) {
                        throw new IOException("bad message header");
                    }
                    byte[] payload = new byte[length];
                    readFully(in, payload);
                    handle(command, arg0, arg1, payload);
                }
            } catch (IOException e) {
                // the host went away
            } finally {
                shutdown();
                connections.remove(this);
            }
        }

        void handle(int command, int arg0, int arg1, byte[] payload) throws IOException {
            switch (command) {
                case CNXN:
                    hostMaxData = Math.max(1024, arg1);
                    online = false;
                    sendToken();
                    break;
                case AUTH:
                    if (arg0 == AUTH_SIGNATURE && token != null) {
                        for (String key : acceptedKeys) {
                            if (verify(key, token, payload)) {
                                goOnline();
                                return;
                            }
                        }
                        sendToken();
                    } else if (arg0 == AUTH_RSAPUBLICKEY) {
                        if (!acceptNewKeys) {
                            return;
                        }
                        String key = new String(payload, StandardCharsets.UTF_8).replace("\0", "").trim();
                        if (!acceptedKeys.contains(key)) {
                            acceptedKeys.add(key);
                        }
                        goOnline();
                    }
                    break;
                case OPEN:
                    if (online) {
                        open(arg0, new String(payload, StandardCharsets.UTF_8).replace("\0", ""));
                    }
                    break;
                case OKAY: {
                    Stream stream = streams.get(arg1);
                    if (stream != null) {
                        stream.ready.release();
                    }
                    break;
                }
                case WRTE: {
                    Stream stream = streams.get(arg1);
                    if (stream != null) {
                        send(OKAY, stream.localId, stream.remoteId, null);
                        stream.received(payload);
                    }
                    break;
                }
                case CLSE: {
                    Stream stream = streams.remove(arg1);
                    if (stream != null) {
                        stream.closedByHost();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        void sendToken() throws IOException {
            token = new byte[20];
            random.nextBytes(token);
            send(AUTH, AUTH_TOKEN, 0, token);
        }

        void goOnline() throws IOException {
            online = true;
            // The banner carries fixed property values, where a device's adbd takes them from its
            // system properties.
            send(CNXN, VERSION, MAX_DATA, "device::ro.product.name=velmetra_headunit;ro.product.model=ECARX Head Unit;ro.product.device=headunit;\0"
                    .getBytes(StandardCharsets.UTF_8));
        }

        void open(int remoteId, String service) throws IOException {
            int localId = nextId.getAndIncrement();
            Stream stream;
            if (service.startsWith("shell:")) {
                stream = new ShellStream(this, localId, remoteId, service.substring("shell:".length()));
            } else if (service.equals("sync:")) {
                stream = new SyncStream(this, localId, remoteId);
            } else {
                // Services other than shell and sync, which a device's adbd may serve, are refused
                // here with a CLSE.
                send(CLSE, 0, remoteId, null);
                return;
            }
            streams.put(localId, stream);
            // adblib waits for the OKAY only after sending OPEN, without a condition, so an OKAY
            // that comes at once is missed and its open() waits for ever; the service is set up
            // first, as adbd does, and the OKAY goes out a little later.
            Thread opener = new Thread(() -> {
                try {
                    Thread.sleep(OPEN_DELAY_MS);
                    send(OKAY, localId, remoteId, null);
                    stream.start();
                } catch (InterruptedException | IOException e) {
                    streams.remove(localId);
                }
            }, "adbd-open-" + localId);
            opener.setDaemon(true);
            opener.start();
        }
    }

    /** One open service stream; output goes out in order through its own sender thread. */
    private abstract class Stream {
        final Conn conn;
        final int localId;
        final int remoteId;
        final Semaphore ready = new Semaphore(1);
        final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
        final AtomicBoolean closed = new AtomicBoolean(false);
        final byte[] closeMarker = new byte[0];

        Stream(Conn conn, int localId, int remoteId) {
            this.conn = conn;
            this.localId = localId;
            this.remoteId = remoteId;
        }

        void start() {
            Thread sender = new Thread(this::sendLoop, "adbd-stream-" + localId);
            sender.setDaemon(true);
            sender.start();
        }

        void write(byte[] data) {
            if (data.length > 0) {
                outgoing.add(data);
            }
        }

        /** Closes the stream once everything queued before has gone out. */
        void finish() {
            outgoing.add(closeMarker);
        }

        private void sendLoop() {
            try {
                while (!closed.get()) {
                    byte[] data = outgoing.poll(200, TimeUnit.MILLISECONDS);
                    if (data == null) {
                        continue;
                    }
                    if (data == closeMarker) {
                        // adblib can lose the close of a stream whose last data its reader takes
                        // at that moment (its read then waits for ever), so the close goes out
                        // only after the host acknowledged the last write and had time to read it.
                        ready.tryAcquire(2000, TimeUnit.MILLISECONDS);
                        Thread.sleep(50L);
                        if (closed.compareAndSet(false, true)) {
                            conn.streams.remove(localId);
                            conn.send(CLSE, localId, remoteId, null);
                        }
                        return;
                    }
                    for (int offset = 0; offset < data.length && !closed.get(); offset += conn.hostMaxData) {
                        byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + conn.hostMaxData));
                        while (!ready.tryAcquire(200, TimeUnit.MILLISECONDS)) {
                            if (closed.get()) {
                                return;
                            }
                        }
                        conn.send(WRTE, localId, remoteId, chunk);
                    }
                }
            } catch (InterruptedException | IOException e) {
                closed.set(true);
            }
        }

        void closedByHost() {
            if (closed.compareAndSet(false, true)) {
                try {
                    conn.send(CLSE, localId, remoteId, null);
                } catch (IOException e) {
                }
            }
            outgoing.clear();
            onClosed();
        }

        abstract void received(byte[] data) throws IOException;

        void onClosed() {
        }
    }

    /** shell:<command> runs /bin/sh -c command in root, stdout and stderr together. */
    private final class ShellStream extends Stream {
        final String command;
        Process process;

        ShellStream(Conn conn, int localId, int remoteId, String command) {
            super(conn, localId, remoteId);
            this.command = command;
        }

        @Override
        void start() {
            super.start();
            shellCommands.add(command);
            // The command runs in the host's /bin/sh without a pseudo-terminal, even for an
            // interactive shell, which a device's adbd gives a terminal.
            ProcessBuilder builder = command.trim().isEmpty()
                    ? new ProcessBuilder("/bin/sh")
                    : new ProcessBuilder("/bin/sh", "-c", command);
            builder.directory(root.toFile());
            builder.redirectErrorStream(true);
            Map<String, String> env = builder.environment();
            env.put("ADBD_ROOT", root.toString());
            env.put("PATH", root.resolve("system/bin") + ":" + env.getOrDefault("PATH", "/usr/bin:/bin"));
            try {
                process = builder.start();
            } catch (IOException e) {
                write(("/system/bin/sh: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
                finish();
                return;
            }
            if (!command.trim().isEmpty()) {
                try {
                    process.getOutputStream().close();
                } catch (IOException e) {
                }
            }
            Thread pump = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try (InputStream in = process.getInputStream()) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        write(Arrays.copyOf(buffer, n));
                    }
                } catch (IOException e) {
                    // process ended or was killed
                }
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                dispatchToolCalls();
                finish();
            }, "adbd-shell-" + localId);
            pump.setDaemon(true);
            pump.start();
        }

        @Override
        void received(byte[] data) throws IOException {
            if (process != null && process.isAlive()) {
                try {
                    OutputStream stdin = process.getOutputStream();
                    stdin.write(data);
                    stdin.flush();
                } catch (IOException e) {
                    // the shell no longer reads its input
                }
            }
        }

        @Override
        void onClosed() {
            if (process != null && process.isAlive()) {
                process.destroy();
            }
        }
    }

    /** sync: SEND path,mode + DATA... + DONE mtime stores the file and answers OKAY; STAT; QUIT. */
    private final class SyncStream extends Stream {
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        Path target;
        Path partial;
        OutputStream file;

        SyncStream(Conn conn, int localId, int remoteId) {
            super(conn, localId, remoteId);
        }

        // Runs on the connection's reader thread, so a file is stored before the host's next
        // message (e.g. the shell command that installs it) is read.
        @Override
        void received(byte[] data) throws IOException {
            pending.write(data);
            byte[] buffer = pending.toByteArray();
            int offset = 0;
            while (buffer.length - offset >= 8) {
                String id = new String(buffer, offset, 4, StandardCharsets.US_ASCII);
                int length = readInt(buffer, offset + 4);
                boolean hasBody = id.equals("SEND") || id.equals("DATA") || id.equals("STAT");
                if (hasBody && buffer.length - offset - 8 < length) {
                    break;
                }
                byte[] body = hasBody ? Arrays.copyOfRange(buffer, offset + 8, offset + 8 + length) : new byte[0];
                offset += 8 + body.length;
                if (!request(id, length, body)) {
                    pending.reset();
                    return;
                }
            }
            pending.reset();
            pending.write(buffer, offset, buffer.length - offset);
        }

        boolean request(String id, int arg, byte[] body) {
            try {
                switch (id) {
                    case "SEND": {
                        String spec = new String(body, StandardCharsets.UTF_8);
                        int comma = spec.lastIndexOf(',');
                        // The mode after the last comma is dropped, so the stored file keeps
                        // default permissions, where a device's adbd applies that mode.
                        String path = comma >= 0 ? spec.substring(0, comma) : spec;
                        target = resolve(path);
                        Files.createDirectories(target.getParent());
                        partial = target.resolveSibling(target.getFileName() + ".partial");
                        file = Files.newOutputStream(partial);
                        return true;
                    }
                    case "DATA":
                        if (file == null) {
                            return fail("DATA without SEND");
                        }
                        file.write(body);
                        return true;
                    case "DONE":
                        if (file == null) {
                            return fail("DONE without SEND");
                        }
                        file.close();
                        file = null;
                        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
                        Files.setLastModifiedTime(target, FileTime.fromMillis(arg * 1000L));
                        write(concat("OKAY", 0, new byte[0]));
                        return true;
                    case "STAT": {
                        Path path = resolve(new String(body, StandardCharsets.UTF_8));
                        boolean exists = Files.exists(path);
                        // STAT reports one fixed mode for directories and one for files, not the
                        // path's own permission bits as a device's adbd does.
                        int mode = !exists ? 0 : Files.isDirectory(path) ? 0x41ed : 0x81a4;
                        int size = exists ? (int) Files.size(path) : 0;
                        int mtime = exists ? (int) (Files.getLastModifiedTime(path).toMillis() / 1000) : 0;
                        byte[] reply = new byte[16];
                        System.arraycopy("STAT".getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 4);
                        System.arraycopy(intBytes(mode), 0, reply, 4, 4);
                        System.arraycopy(intBytes(size), 0, reply, 8, 4);
                        System.arraycopy(intBytes(mtime), 0, reply, 12, 4);
                        write(reply);
                        return true;
                    }
                    case "QUIT":
                        finish();
                        return false;
                    default:
                        return fail("unknown sync request " + id);
                }
            } catch (IOException | RuntimeException e) {
                return fail(e.getMessage());
            }
        }

        boolean fail(String message) {
            byte[] text = String.valueOf(message).getBytes(StandardCharsets.UTF_8);
            write(concat("FAIL", text.length, text));
            finish();
            onClosed();
            return false;
        }

        byte[] concat(String id, int arg, byte[] body) {
            byte[] out = new byte[8 + body.length];
            System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, out, 0, 4);
            System.arraycopy(intBytes(arg), 0, out, 4, 4);
            System.arraycopy(body, 0, out, 8, body.length);
            return out;
        }

        @Override
        void onClosed() {
            if (file != null) {
                try {
                    file.close();
                    Files.deleteIfExists(partial);
                } catch (IOException e) {
                }
                file = null;
            }
        }
    }
}
