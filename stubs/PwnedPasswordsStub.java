/*
 * Stand-in for the Pwned Passwords range API, which no machine here reaches. It answers
 * GET /range/{prefix} from a data file of "SHA1:COUNT" lines, on loopback only.
 * Start it with: java stubs/PwnedPasswordsStub.java PORT DATAFILE
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public class PwnedPasswordsStub {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> hashes = Files.readAllLines(Path.of(args[1])).stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .map(String::toUpperCase)
                .collect(Collectors.toList());

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/range/", exchange -> {
            String prefix = exchange.getRequestURI().getPath().substring("/range/".length()).toUpperCase();
            if (!prefix.matches("[0-9A-F]{5}")) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            // Each answer line is the hash without its 5-character prefix, a colon and the count.
            byte[] body = hashes.stream()
                    .filter(line -> line.startsWith(prefix))
                    .map(line -> line.substring(5))
                    .collect(Collectors.joining("\r\n"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Pwned Passwords stand-in listening on http://localhost:" + port + "/");
    }
}
