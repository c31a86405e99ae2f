/*
 * Runs three framework utilities on fixed inputs. ChecksumProvider computes and validates
 * checksums of a file written into the JUnit temporary folder. DMIAMEncoder escapes text for SQL
 * and HTML, and I18NUtil splits a remark into its message key and arguments. The tests share
 * nothing but that folder.
 */
package com.me.devicemanagement.framework.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumProviderTest {

    @TempDir
    Path dir;

    @Test
    void downloadedFileIsValidOnlyWithItsOwnChecksum() throws Exception {
        Path file = dir.resolve("agent.zip");
        Files.write(file, "abc".getBytes(StandardCharsets.UTF_8));
        ChecksumProvider provider = ChecksumProvider.getInstance();
        String sha256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        // The expected value is the SHA-256 digest of the three bytes written above, and
        // GetSHA256CheckSum returns it in lowercase hex.
        assertEquals(sha256, provider.GetSHA256CheckSum(file.toString()));
        // The comparison ignores case, so the uppercased digest still validates.
        assertTrue(provider.ValidateFileCheckSum(file.toString(), sha256.toUpperCase(), "SHA256"));
        assertTrue(provider.ValidateFileCheckSum(file.toString(), "900150983cd24fb0d6963f7d28e17f72", "MD5"));
        // The algorithm name picks the digest, so a correct MD5 value offered as SHA256 fails.
        assertFalse(provider.ValidateFileCheckSum(file.toString(), "900150983cd24fb0d6963f7d28e17f72", "SHA256"));
        // A missing file yields false rather than an exception.
        assertFalse(provider.ValidateFileCheckSum(dir.resolve("missing.zip").toString(), sha256, "SHA256"));
        // For a missing file GetMD5HashFromFile returns the marker "--" instead of throwing.
        assertEquals("--", provider.GetMD5HashFromFile(dir.resolve("missing.zip").toString()));
    }

    @Test
    void unsafeTextIsEscapedForSqlAndHtml() {
        assertEquals("O''Brien", DMIAMEncoder.encodeSQLForNonPatternContext("O'Brien"));
        // Besides doubling the quote, encodeSQL puts a backslash before % and _ so they match
        // literally inside LIKE patterns.
        assertEquals("50\\%\\_x''", DMIAMEncoder.encodeSQL("50%_x'"));
        // encodeHTML turns <, >, ' and / into entities.
        assertEquals("&lt;script&gt;alert(&#39;x&#39;)&lt;&#47;script&gt;", DMIAMEncoder.encodeHTML("<script>alert('x')</script>"));
    }

    @Test
    void remarkKeepsKeyAndArgumentsApart() {
        // The split happens at the first @@@ only, and the rest stays one argument string.
        String[] parts = I18NUtil.parseI18NString("dc.common.SCANNING_FAILED@@@pc-1@@@corp");
        assertEquals("dc.common.SCANNING_FAILED", parts[0]);
        assertEquals("pc-1@@@corp", parts[1]);
        // Without a separator the second element is null.
        assertEquals(null, I18NUtil.parseI18NString("dc.common.SCANNING_COMPLETED")[1]);
    }
}
