/*
 * Runs the server check in a child JVM against a temporary home whose websettings.conf names a
 * loopback port, and reads its exit status. The status is 1 while a socket listens on that port
 * and 0 after the socket closes.
 */
package com.me.devicemanagement.onpremise.webclient.admin.certificate.manual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scripts' server check: exit status 1 while something answers on the server's HTTP port, else 0. */
class CheckServerRunningTest {

    private static int run(Path home) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home,
                CheckServerRunning.class.getName()).inheritIO().start();
        return p.waitFor();
    }

    @Test
    void exitStatusTellsWhetherTheServerAnswers(@TempDir Path home) throws Exception {
        Files.createDirectory(home.resolve("conf"));
        // Port 0 lets the system pick a free port; with a backlog of 1, the check's connection is
        // queued even though accept is never called.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Files.write(home.resolve("conf/websettings.conf"), ("http.port=" + server.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
            assertEquals(1, run(home));
        }
        // The socket is closed by now, so nothing answers on the recorded port.
        assertEquals(0, run(home));
    }
}
