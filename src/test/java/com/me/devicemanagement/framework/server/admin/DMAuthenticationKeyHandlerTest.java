package com.me.devicemanagement.framework.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Stored API keys: the same key always gives the same stored form (so lookups work), the stored
 * form differs per service type and scheme, never contains the key, and decrypts back to it.
 */
class DMAuthenticationKeyHandlerTest {

    private static Path home;
    private static String previousHome;

    @BeforeAll
    static void useTemporaryServerHome() throws Exception {
        home = Files.createTempDirectory("akh-home");
        previousHome = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
    }

    @AfterAll
    static void restoreServerHome() {
        if (previousHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", previousHome);
        }
    }

    @Test
    void storedFormIsStableSeparatedAndReversible() {
        DMAuthenticationKeyHandler handler = new DMAuthenticationKeyHandler();
        String key = handler.generateTechAPIKey();
        String stored = handler.getSHA256EncryptedAuthToken(key, 301);
        assertEquals(stored, handler.getSHA256EncryptedAuthToken(key, 301));
        assertNotEquals(stored, handler.getSHA256EncryptedAuthToken(key, 101));
        assertNotEquals(stored, handler.getEncryptedAuthToken(key, 301));
        assertTrue(!stored.contains(key));
        assertEquals(key, handler.getDecryptedAuthToken(stored, 301));
        assertEquals(key, handler.getDecryptedAuthToken(handler.getEncryptedAuthToken(key, 301), 301));
        // the secret is made once a JVM, in the server home of its first use: this test's, or a server's started before it
        String secret = "conf" + File.separator + DMAuthenticationKeyHandler.SECRET_FILE;
        assertTrue(new File(home.toFile(), secret).isFile() || (previousHome != null && new File(previousHome, secret).isFile()));
    }

    @Test
    void unreadableStoredFormsGiveNull() {
        DMAuthenticationKeyHandler handler = new DMAuthenticationKeyHandler();
        assertNull(handler.getDecryptedAuthToken("v2:not-base64!", 301));
        assertNull(handler.getDecryptedAuthToken(null, 301));
    }
}
