// Stand-in for the maker's licence server: an HTTP server on 127.0.0.1, at a free port, that
// refuses every request with a message. It grants nothing.
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServer implements AutoCloseable {
    public static final String REFUSAL = "授权服务器拒绝了此请求。";
    private final HttpServer server;

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"message\":\"" + REFUSAL + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
    }

    /** The address to give the app's "licenseServer" preference. */
    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    @Override public void close() { server.stop(0); }
}
