// Stand-in for the activation (licence) server at https://activation.example (not served here);
// it refuses every code: no activation can pass through it.
package example.activation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ActivationServer {
    public static final String HOST = "activation.example";
    public static final String PATH = "/api/verify";

    public HttpServer server;
    /** Requests seen, for tests. */
    public volatile int requests;

    /** Starts on 127.0.0.1 at a free port and returns the port. */
    public synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        requests++;
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        int status;
        String body;
        if ("POST".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath())) {
            status = 403;
            body = "{\"success\":false,\"code\":403,\"message\":\"激活码无效或已被使用\"}";
        } else {
            status = 404;
            body = "{\"success\":false,\"code\":404,\"message\":\"not found\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
