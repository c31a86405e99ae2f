/*
 * Writes a three-byte file, computes its SHA-512 as lowercase hex in the test, and calls
 * UniqueInstallerKey.main twice: first with the home folder and the file, then with the home
 * folder only. logs/installerKey.conf must end up holding just the single UniqueKey line for that
 * hash, so the call without a file leaves it as written.
 */
package com.me.galderel.server.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer's command-line key: the SHA-512 of the given file, written to logs/installerKey.conf. */
class UniqueInstallerKeyTest {

    @Test
    void writesTheFilesHashAsTheInstallersKey(@TempDir Path home) throws Exception {
        Files.createDirectory(home.resolve("logs"));
        Path installer = home.resolve("setup.bin");
        Files.write(installer, new byte[]{0, 10, 20});
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(new byte[]{0, 10, 20})) {
            // %02x on a Byte gives two lowercase digits per byte, with negative bytes taken as
            // unsigned (-1 gives "ff"). That makes 128 characters for the 64-byte digest.
            hex.append(String.format("%02x", b));
        }

        UniqueInstallerKey.main(new String[]{home.toString(), installer.toString()});
        // The call with only the home folder must not change or add to the key file written by the
        // first call.
        UniqueInstallerKey.main(new String[]{home.toString()});

        assertEquals("UniqueKey=" + hex + "\n", new String(Files.readAllBytes(home.resolve("logs/installerKey.conf")), StandardCharsets.UTF_8));
    }
}
