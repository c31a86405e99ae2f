/*
 * Builds a properties directory and an XML directory in a temp folder, runs the generator's main
 * with both paths, and then checks the rewritten XML text byte for byte.
 */
package com.lorrabex.csp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line CSP generator: the directives of the ordered files, as one header in every security XML. */
class CspPolicyGeneratorTest {

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void writesTheDirectivesOfEveryOrderedFileIntoTheSecurityXml(@TempDir Path dir) throws Exception {
        Path props = Files.createDirectory(dir.resolve("csp"));
        Path xmls = Files.createDirectory(dir.resolve("xml"));
        // The order file maps names to directive files, and its third entry names a file that does
        // not exist; the run must still finish and use the other two.
        write(props.resolve("csp-order.properties"), "framework=framework-csp.properties\nproduct=product-csp.properties\nmissing=none.properties\n");
        write(props.resolve("framework-csp.properties"), "script.src='self'\nreport.uri=/csp-report\n");
        // Both files set script.src, so the header must merge their sources. The expected header
        // has no report directive, so the framework's report.uri must not appear while
        // reportMode=false is set.
        write(props.resolve("product-csp.properties"), "script.src='nonce-$X'\nreportMode=false\n");
        write(xmls.resolve("security-common.xml"), "<header name=\"@CSP_HEADER@\" value=\"@CSP_HEADER_VALUE@\"/>");
        write(xmls.resolve("other.xml"), "@CSP_HEADER@");

        CspPolicyGenerator.main(new String[]{props.toString(), xmls.toString()});

        String xml = new String(Files.readAllBytes(xmls.resolve("security-common.xml")), StandardCharsets.UTF_8);
        // The regex accepts either order of the two merged sources and escapes the $ of the nonce.
        // It also expects the dot in a key to become a hyphen, so script.src turns into
        // script-src.
        assertTrue(xml.matches("<header name=\"Content-Security-Policy\" value=\"script-src ('self' 'nonce-\\$X'|'nonce-\\$X' 'self') ;\"/>"), xml);
        // Placeholders in other.xml stay as written; only security-common.xml is rewritten.
        assertEquals("@CSP_HEADER@", new String(Files.readAllBytes(xmls.resolve("other.xml")), StandardCharsets.UTF_8));
    }
}
