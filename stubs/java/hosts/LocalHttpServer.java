// Base of the local web-server stand-ins (lyric servers, not served here): an HttpServer on
// 127.0.0.1 at a free port that answers from a JSON data file and is routed to by HostRouter.
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public abstract class LocalHttpServer {
    public final Path dataFile;
    public HttpServer server;
    /** Requests seen, for tests. */
    public volatile int requests;

    protected LocalHttpServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    /** The hosts whose requests this server answers. */
    public abstract String[] hosts();

    protected abstract void handle(HttpExchange exchange, Map<String, String> params) throws IOException;

    /** The data file's text, "" when it is missing. */
    public String readData() {
        try {
            return dataFile != null && Files.exists(dataFile) ? new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** Starts on 127.0.0.1 at a free port, routes hosts() to it and returns the port. */
    public synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests++;
                try {
                    Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                    try (InputStream in = exchange.getRequestBody()) {
                        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        if ("POST".equals(exchange.getRequestMethod())) {
                            params.putAll(parse(body));
                            params.put(":body", body);
                        }
                    }
                    handle(exchange, params);
                } catch (RuntimeException e) {
                    send(exchange, 500, "{\"error\":\"" + e + "\"}");
                } finally {
                    exchange.close();
                }
            });
            server.start();
        }
        int port = server.getAddress().getPort();
        for (String host : hosts()) {
            HostRouter.route(host, port);
        }
        return port;
    }

    public synchronized void stop() {
        if (server != null) {
            for (String host : hosts()) {
                HostRouter.unroute(host);
            }
            server.stop(0);
            server = null;
        }
    }

    public static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            }
        }
        return params;
    }

    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }
}
