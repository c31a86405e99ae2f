package com.lorrabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CSP header goes into the security XML in place of its placeholders, dollar signs kept. */
class KeyValueReplacerTest {

    @Test
    void placeholdersAreFilledInPlace(@TempDir Path dir) throws Exception {
        Path xml = dir.resolve("security-common.xml");
        Files.write(xml, "<header name=\"@CSP_HEADER@\" value=\"@CSP_HEADER_VALUE@\"/> @OTHER@".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> values = new HashMap<>();
        values.put("CSP_HEADER", "Content-Security-Policy");
        values.put("CSP_HEADER_VALUE", "script-src 'self' 'nonce-\\$X'");
        KeyValueReplacer.findAndReplaceInFile(xml.toString(), values);
        assertEquals("<header name=\"Content-Security-Policy\" value=\"script-src 'self' 'nonce-$X'\"/> @OTHER@",
                new String(Files.readAllBytes(xml), StandardCharsets.UTF_8));
    }
}
