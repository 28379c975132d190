/*
 * Stand-in for the licence server, for running HUM Suppressor on this machine: no real licence
 * server can be had here. It listens on localhost (port 8765, or the first argument) and answers
 * every request with an activation response that refuses: {"activated":false,"instance":null}.
 * It never activates anything, whatever it is sent. Each request is logged to the console.
 * Start it with: java stubs/LicenseServer.java
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = "{\"activated\":false,\"instance\":null}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Licence server stand-in (always refuses) on http://localhost:" + port + "/");
    }
}
