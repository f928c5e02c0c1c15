/*
 * Tests the breach lookup of PasswordCritic against a small HTTP server on loopback, started fresh
 * before each test. The pwnedpasswords.url system property points the critic at that server and is
 * cleared after each test. Every request is handled the same way: its path is recorded, and the
 * reply uses whatever status and body the test last stored in the shared fields. Each test
 * therefore sets those fields before calling search or critique.
 */
package xyz.drareren.passwordcritic;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import retrofit2.HttpException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BreachSearchTest {
    // SHA-1 of "password" is 5BAA61E4C9B93F3F0682250B6CF8331B7EE68FD8.
    private static final String PASSWORD_SUFFIX = "1EC41E8670B0E3FBB137F773CF1EC821A1D";

    /**
     * Holds the path of every request the server receives, in order, so tests can assert exactly
     * what was sent.
     */
    private final List<String> paths = new ArrayList<>();
    private HttpServer server;
    private int status = 200;
    private String body = "";

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("pwnedpasswords.url", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        System.clearProperty("pwnedpasswords.url");
    }

    @Test
    void searchSendsOnlyThePrefixAndFindsTheCountAmongOtherLines() {
        body = "0018A45C4D1DEF81644B54AB7F969B88D65:1\r\n" +
                PASSWORD_SUFFIX + ":3861493\r\n" +
                "00D4F6E8FA6EECAD2A3AA415EEC418D38EC:2\r\n";
        assertEquals(3861493, new PasswordCritic("password".toCharArray()).search());
        // Only the first five hex characters of the hash appear in the path. The remaining 35 are
        // matched against the lines of the answer.
        assertEquals(List.of("/range/5BAA6"), paths);
    }

    @Test
    void searchGivesZeroOnlyWhenSuffixIsAbsentAndThrowsWhenAnswerFailsOrNothingListens() {
        body = "0018A45C4D1DEF81644B54AB7F969B88D65:1";
        assertEquals(0, new PasswordCritic("password".toCharArray()).search());

        status = 500;
        body = PASSWORD_SUFFIX + ":3861493";
        // A non-2xx status comes out as a retrofit HttpException, not as a count of zero.
        assertThrows(HttpException.class, new PasswordCritic("password".toCharArray())::search);

        server.stop(0);
        // With the server stopped, the connection fails, and critique reports this as an
        // UncheckedIOException.
        assertThrows(UncheckedIOException.class, new PasswordCritic("password".toCharArray())::critique);
        // The 200 and the 500 requests both reached the server; the call made after stopping it
        // did not.
        assertEquals(2, paths.size());
    }

    @Test
    void critiqueCarriesTheSummaryAndTheCount() {
        body = PASSWORD_SUFFIX + ":42";
        PasswordCritic critic = new PasswordCritic("password".toCharArray());
        String critique = critic.critique();
        // The critique begins with the first line of the strength summary.
        assertTrue(critique.startsWith(critic.getStrengthSummary().split("\n")[0]));
        assertTrue(critique.contains("Your password has appeared a total of 42 times in data breach reports."));
    }
}
