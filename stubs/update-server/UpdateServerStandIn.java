/*
 * STAND-IN for the vendor's firmware update server. This is not that server: the real one checks
 * a licence before it hands out firmware lists, sessions or images, and no licence can be had
 * here, so this stand-in answers every request with that refusal (HTTP 403). It listens on
 * 127.0.0.1 only.
 *
 * Usage: java UpdateServerStandIn.java [PORT]   (default 8085)
 */

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class UpdateServerStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("Refused: " + exchange.getRequestURI());
            byte[] body = "Licence check failed: no valid licence for firmware updates".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Update server stand-in on http://127.0.0.1:" + port + " (refuses every request)");
    }
}
