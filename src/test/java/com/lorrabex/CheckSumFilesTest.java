/*
 * Runs the checksum tool's main class in a separate JVM against a temporary home laid out like an
 * install, then reads the properties file it leaves behind. The order file names base.props, which
 * lists one file that exists and one that does not. The test recomputes the SHA-256 of the
 * existing file's bytes as hex and compares it with the stored value.
 */
package com.lorrabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The build's checksum step: the SHA-256 of every listed file that exists goes to conf/checkSumAddedFiles.props;
 * signing needs the maker's private key, which the sources do not hold, so the step then ends with status 1.
 */
class CheckSumFilesTest {

    @Test
    void hashesTheListedFilesThenStopsAtTheMissingSigningKey(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("bin"));
        // Each order entry names a list file under conf, and the keys of that list file are the
        // paths, relative to the home, that get hashed.
        Files.write(home.resolve("conf/checkSumAddedFilesOrder.props"), "checksum.base.file.order.1=base.props\n".getBytes(StandardCharsets.UTF_8));
        Files.write(home.resolve("conf/base.props"), "bin/a.txt=\nbin/missing.txt=\n".getBytes(StandardCharsets.UTF_8));
        Files.write(home.resolve("bin/a.txt"), "agent".getBytes(StandardCharsets.UTF_8));

        // A child JVM with the same java binary and classpath is used because the step ends with
        // an exit status, which would end the test JVM if main ran in-process. inheritIO passes
        // the child's output to the test log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), CheckSumFiles.class.getName(), home.toString()).inheritIO().start();
        // Status 1 is the expected end here, so the props file must already have been written
        // before that exit.
        assertEquals(1, p.waitFor());

        Properties written = new Properties();
        try (FileInputStream in = new FileInputStream(home.resolve("conf/checkSumAddedFiles.props").toFile())) {
            written.load(in);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("agent".getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        // Lowercased before comparing, so the tool may write its hex in either case.
        assertEquals(hex.toString(), written.getProperty("bin/a.txt").toLowerCase());
        // A listed path with no file behind it gets no entry at all, neither empty nor an error
        // value.
        assertFalse(written.containsKey("bin/missing.txt"));
    }
}
