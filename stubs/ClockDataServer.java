/*
 * Stand-in for the app's data server, which can't be had here. It serves /entries.json from the
 * given file and /lastUpdate.json as {"lastUpdate": "<the file's last-modified time, ISO-8601>"},
 * so that editing the file publishes an update.
 * Run: java stubs/ClockDataServer.java <entries.json> <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ClockDataServer {

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/entries.json", exchange -> send(exchange, Files.readAllBytes(file)));
        server.createContext("/lastUpdate.json", exchange -> send(exchange,
                ("{\"lastUpdate\": \"" + Files.getLastModifiedTime(file).toInstant() + "\"}").getBytes(StandardCharsets.UTF_8)));
        server.start();
        System.out.println("Serving " + file + " on http://localhost:" + args[1]);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
