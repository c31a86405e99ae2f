/*
 * Runs the mitigation tool as a child JVM on a throwaway copy of the server's conf tree and
 * answers its console prompts. The test copies conf, adds one writer and one reader account
 * through a database connection, then calls converse once for each account. converse starts the
 * process, drains its merged output on a second thread, and writes each answer only after the
 * matching prompt text appears. The reader's run comes first, so the missing secret file
 * afterwards can only be due to that run.
 */
package com.me.devicemanagement.onpremise.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.TestUsers;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The emergency mitigation tool, run as its own process on a copy of the server home and answered at its prompts:
 * an administrator's option 1 writes the secret file (conf/user-conf/uniqueId.txt, the id and the build number of
 * conf/product.conf); a user without the administrator's role gets no menu.
 */
class DisableSilentUpdateTest {

    @Test
    void administratorGeneratesTheSecretFileAndOthersAreRefused(@TempDir Path home) throws Exception {
        Path conf = Paths.get("home", "conf");
        try (Stream<Path> files = Files.walk(conf)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // The walk yields paths under the relative home/conf, so relativize maps each one
                // onto the same place under the temporary home; a directory is visited before its
                // contents, so the parent exists before any file is copied into it.
                Path to = home.resolve("conf").resolve(conf.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to);
                }
            }
        }
        // Only the bin and logs directories are created here; bin becomes the child's working
        // directory in converse.
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("logs"));
        Path secret = home.resolve("conf/user-conf/uniqueId.txt");
        // This sets the property only in this JVM, where the accounts are added; the child gets
        // its own value through -Dserver.home.
        System.setProperty("server.home", "home");
        // The nanoTime suffix keeps these names apart from accounts left by earlier runs against
        // the same database.
        String admin = "pmain-admin-" + System.nanoTime();
        String other = "pmain-user-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.add(c, admin, "Admin@123", null, "Common_Write");
            TestUsers.add(c, other, "User@123", null, "Common_Read");
        }

        String refused = converse(home, other, "User@123", "1");
        assertTrue(refused.contains("User does not have enough privilege"), refused);
        assertFalse(Files.exists(secret));

        String generated = converse(home, admin, "Admin@123", "1");
        assertTrue(generated.contains("Secret file generated."), generated);
        List<String> lines = Files.readAllLines(secret);
        // The first line must be UniqueId= followed by a non-empty value, and the second must
        // match the build number read from the copied product.conf.
        assertTrue(lines.get(0).matches("UniqueId=.+"), lines.get(0));
        java.util.Properties product = new java.util.Properties();
        try (InputStream in = Files.newInputStream(home.resolve("conf/product.conf"))) {
            product.load(in);
        }
        assertEquals("BuildNumber=" + product.getProperty("buildnumber"), lines.get(1));
    }

    /** Runs the tool, answers its prompts (user name, password, no domain, the option) and gives what it wrote. */
    private static String converse(Path home, String user, String password, String option) throws Exception {
        // Uses the same Java binary and class path as this JVM, with home/bin as the working
        // directory; standard error is merged so error text is captured along with the prompts.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), DisableSilentUpdate.class.getName())
                .directory(home.resolve("bin").toFile()).redirectErrorStream(true).start();
        // A StringBuffer is used because the reader thread appends to it while this thread
        // searches it.
        StringBuffer out = new StringBuffer();
        // Reading continuously keeps the child from blocking on a full pipe and lets the prompts
        // be seen as soon as they are written.
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        reader.start();
        OutputStream in = p.getOutputStream();
        String[][] dialogue = {{"Username : ", user}, {"Password : ", password}, {"Press enter if local user : ", ""}, {"Enter option", option}};
        for (String[] step : dialogue) {
            // Polls every 50 ms for at most 600 rounds, about 30 seconds, and stops early if the
            // process exits; if the prompt never appears but the process is still alive, the
            // answer is written anyway.
            for (int i = 0; i < 600 && out.indexOf(step[0]) < 0 && p.isAlive(); i++) {
                Thread.sleep(50);
            }
            // Once the tool has exited, no further answers are written.
            if (!p.isAlive()) {
                break;
            }
            in.write((step[1] + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        }
        // Closing stdin gives the tool end of input if it reads beyond the scripted answers.
        in.close();
        p.waitFor();
        // Joining after waitFor makes sure the reader has copied all the output before it is
        // returned.
        reader.join();
        return out.toString();
    }
}
