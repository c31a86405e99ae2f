/*
 * Checks FileAccessUtil's path screening and its property files. Parent-directory segments with
 * either separator, and angle brackets, are flagged; dots inside a file name are not.
 * readProperties refuses a flagged path by throwing. storeProperties with true merges new keys
 * into the file, while false replaces what it held.
 */
package com.me.devicemanagement.framework.server.fileaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileAccessUtilTest {

    @TempDir
    Path dir;

    @Test
    void pathsLeadingElsewhereAreRefused() {
        assertTrue(FileAccessUtil.isPathHasVulnerableChars("logs/../../etc/passwd"));
        assertTrue(FileAccessUtil.isPathHasVulnerableChars("logs\\..\\conf"));
        assertTrue(FileAccessUtil.isPathHasVulnerableChars("report<1>.pdf"));
        // Two dots inside a name, not forming a path segment, are accepted.
        assertFalse(FileAccessUtil.isPathHasVulnerableChars("logs/server..log"));
        // Any exception passes; the test only requires that the read is refused.
        assertThrows(Exception.class, () -> FileAccessUtil.readProperties("conf/../../secret.props"));
    }

    @Test
    void storedPropertiesKeepOrReplaceWhatTheFileHeld() throws Exception {
        // The conf subdirectory does not exist in the fresh temp directory, so the first store has
        // to create it.
        String file = dir.resolve("conf/settings.props").toString();
        Properties first = new Properties();
        first.setProperty("a", "1");
        FileAccessUtil.storeProperties(first, file, false);
        Properties second = new Properties();
        second.setProperty("b", "2");
        // true keeps a from the first store beside the new b.
        FileAccessUtil.storeProperties(second, file, true);
        assertEquals("1", FileAccessUtil.readProperties(file).getProperty("a"));
        assertEquals("2", FileAccessUtil.readProperties(file).getProperty("b"));
        // false rewrites the file with only b, so a is gone afterwards.
        FileAccessUtil.storeProperties(second, file, false);
        assertEquals(null, FileAccessUtil.readProperties(file).getProperty("a"));
    }
}
