/*
 * Runs ChangeSupportType in a child JVM, answers its two prompts through standard input, and reads
 * UpdateParams before and after to see what it stored. converse drives the child process: it
 * collects the merged output on a reader thread and writes each answer only once the matching
 * prompt has appeared. param and restore read and put back the two parameters, so the test leaves
 * UpdateParams as it found it.
 */
package com.me.devicemanagement.onpremise.server.customersupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The support type tool, run as its own process (from a bin folder, its start-up output going to ../logs) and
 * answered at its prompts: option 2 shows the stored upgrade type and stores the one entered as the operator's
 * (manual) choice.
 */
class ChangeSupportTypeTest {

    @Test
    void upgradeTypeEnteredIsStoredAsTheOperatorsChoice(@TempDir Path dir) throws Exception {
        // A relative home serves this JVM's own database reads; the child gets the absolute path
        // instead.
        System.setProperty("server.home", "home");
        // The child runs in bin and writes its start-up output to ../logs, so both folders must
        // exist under the temporary folder.
        Files.createDirectories(dir.resolve("bin"));
        Files.createDirectories(dir.resolve("logs"));
        String type = param("ut_upgradeType");
        String mode = param("ut_upgradeModePreference");
        // Picks a type different from the stored one, so the update is visible: a stored 1 gives
        // 2, and anything else gives 1.
        String wanted = "1".equals(type) ? "2" : "1";
        try {
            String out = converse(dir, wanted);
            // The whole output serves as the failure message.
            assertTrue(out.contains("Successfully updated UpgradeType!"), out);
            assertEquals(wanted, param("ut_upgradeType"));
            // The tool also stores 2 as the upgrade mode preference.
            assertEquals("2", param("ut_upgradeModePreference"));
        } finally {
            // Puts back both values, deleting a row that did not exist before.
            restore("ut_upgradeType", type);
            restore("ut_upgradeModePreference", mode);
        }
    }

    private static String param(String name) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT PARAM_VALUE FROM UpdateParams WHERE PARAM_NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when the parameter has no row.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static void restore(String name, String value) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement(value == null ? "DELETE FROM UpdateParams WHERE PARAM_NAME = ?"
                     : "UPDATE UpdateParams SET PARAM_VALUE = ? WHERE PARAM_NAME = ?")) {
            // The two statements bind their parameters in different orders.
            if (value == null) {
                ps.setString(1, name);
            } else {
                ps.setString(1, value);
                ps.setString(2, name);
            }
            ps.executeUpdate();
        }
    }

    /** Runs the tool, picks the upgrade type (2) at its first prompt and enters the type; gives what it wrote. */
    private static String converse(Path dir, String upgradeType) throws Exception {
        // Uses the same java executable and class path as this JVM. server.home is made absolute
        // because the child's working directory is bin.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dserver.home=" + new File("home").getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
                ChangeSupportType.class.getName()).directory(dir.resolve("bin").toFile()).redirectErrorStream(true).start();
        // StringBuffer is synchronized, which matters because the reader thread appends while this
        // thread searches it.
        StringBuffer out = new StringBuffer();
        // Draining the output keeps the child from blocking on a full pipe and lets the prompts be
        // found.
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[4096];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        reader.start();
        OutputStream in = p.getOutputStream();
        String[][] dialogue = {{"2.UpgradeType", "2"}, {"Enter Upgrade Type to update", upgradeType}};
        for (String[] step : dialogue) {
            // Waits up to 600 × 50 ms = 30 s for the prompt, giving up early if the child has
            // exited.
            for (int i = 0; i < 600 && out.indexOf(step[0]) < 0 && p.isAlive(); i++) {
                Thread.sleep(50);
            }
            // A child that has exited cannot take more input, so the remaining steps are skipped.
            if (!p.isAlive()) {
                break;
            }
            // The newline ends the answer line the tool reads.
            in.write((step[1] + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        }
        // Closing stdin lets the child see end of input if it asks for more.
        in.close();
        p.waitFor();
        // Joined after the process exits, so all of its output is collected before it is returned.
        reader.join();
        return out.toString();
    }
}
