/*
 * Stand-in for the FilterPhone policy server, which can't be had here. It listens on 127.0.0.1
 * and answers GET /v1/device with the JSON file it is given, read anew on each request, to the
 * one Bearer token it is given; any other token gets 401.
 *
 * Start: java -cp ... policy.PolicyServer FILE TOKEN [PORT]   (no PORT: a free one, printed)
 */
package policy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PolicyServer {
    private PolicyServer() {
    }

    public static HttpServer start(Path file, String token, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/device", exchange -> {
            try (exchange) {
                if (!exchange.getRequestMethod().equals("GET")) {
                    reply(exchange, 405, "{\"error\":\"method\"}");
                } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    reply(exchange, 401, "{\"error\":\"unauthorized\"}");
                } else {
                    reply(exchange, 200, Files.readString(file));
                }
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: PolicyServer FILE TOKEN [PORT]");
            System.exit(2);
        }
        HttpServer server = start(Path.of(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("policy server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
