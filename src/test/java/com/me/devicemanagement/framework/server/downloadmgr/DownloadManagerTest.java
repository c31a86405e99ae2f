/*
 * Runs DownloadManager against an in-process HTTP server bound to a free loopback port. The server
 * serves one JSON body with a Last-Modified header, and answers 304 when the request's
 * If-Modified-Since equals that header. A new server starts before each test and stops after it,
 * and base holds its URL. The tests check a first download and a conditional repeat. They also
 * check the status codes, and that no destination file is left, for a refused connection, an
 * unknown path and a checksum mismatch.
 */
package com.me.devicemanagement.framework.server.downloadmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadManagerTest {

    /**
     * Sent as Last-Modified and compared as a plain string with If-Modified-Since; any other
     * value, or no header, gets the full 200 response.
     */
    private static final String LAST_MODIFIED = "Tue, 15 Dec 2026 00:00:00 GMT";
    private static final byte[] BODY = "{\"care_numbers\":[]}".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    private HttpServer server;
    private String base;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /settings.json is registered, so other paths such as /missing get the server's
        // default 404.
        server.createContext("/settings.json", exchange -> {
            if (LAST_MODIFIED.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
                // A length of -1 sends the 304 with no body.
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
                exchange.sendResponseHeaders(200, BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(BODY);
                }
            }
            // Closing here ends the exchange on both branches, including the 304 branch, where no
            // body stream was opened.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void downloadsFileThenAnswersNotModifiedForItsLastModifiedTime() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        // The manager is a shared instance, so each test sets its proxy configuration itself, here
        // an empty one.
        manager.setProxyConfiguration(new Properties());
        // The sub directory does not exist yet, so the first download passes only if the manager
        // creates the parent directories.
        String dest = dir.resolve("sub").resolve("settings.json").toString();

        DownloadStatus first = manager.downloadFile(base + "/settings.json", dest);
        assertEquals(0, first.getStatus());
        assertEquals(LAST_MODIFIED, first.getLastModifiedTime());
        assertTrue(java.util.Arrays.equals(BODY, Files.readAllBytes(Path.of(dest))));

        Properties headers = new Properties();
        // Sending back the value from the first download makes the server answer 304. The test
        // expects status 10010 and the file from the first download left as it was.
        headers.setProperty("If-Modified-Since", first.getLastModifiedTime());
        DownloadStatus second = manager.downloadFile(base + "/settings.json", dest, null, headers);
        assertEquals(10010, second.getStatus());
        assertTrue(java.util.Arrays.equals(BODY, Files.readAllBytes(Path.of(dest))));
    }

    @Test
    void failuresGiveTheCodesCallersTest() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        manager.setProxyConfiguration(new Properties());
        String dest = dir.resolve("file.bin").toString();

        int closedPort;
        // Binding to port 0 and closing the socket at once yields a port with no listener, so the
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DownloadStatus refused = manager.downloadFile("http://127.0.0.1:" + closedPort + "/x", dest);
        assertEquals(10008, refused.getStatus());
        // The manager's error message is also the assertion message, so a failure shows what was
        // reported.
        assertTrue(refused.getErrorMessage().contains("Connect"), refused.getErrorMessage());

        DownloadStatus missing = manager.downloadFile(base + "/missing", dest);
        assertEquals(404, missing.getStatus());
        // dest did not exist before, and a 404 must not leave a file there.
        assertFalse(new File(dest).exists());

        // A checksum that does not match the body; the expected result is status 10009 and the
        // written file removed again.
        DownloadStatus badChecksum = manager.downloadBinaryFile(base + "/settings.json", dest, "00");
        assertEquals(10009, badChecksum.getStatus());
        assertFalse(new File(dest).exists());
    }
}
