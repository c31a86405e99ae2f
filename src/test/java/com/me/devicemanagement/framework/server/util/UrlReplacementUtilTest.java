/*
 * Checks that UrlReplacementUtil fills $(key) placeholders from conf/product.conf under
 * server.home and appends the tracking code to the URL's query. Each test writes its own
 * product.conf into a temporary home. The server.home property is put back after every test.
 */
package com.me.devicemanagement.framework.server.util;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UrlReplacementUtilTest {

    /**
     * Read when JUnit creates the instance for each test, before productConf changes the property.
     */
    private final String savedHome = System.getProperty("server.home");

    @AfterEach
    void restoreHome() {
        if (savedHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", savedHome);
        }
    }

    private void productConf(Path home, String text) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf").resolve("product.conf"), text);
        System.setProperty("server.home", home.toString());
    }

    @Test
    void fillsProductLinksAndAppendsTrackingCodeToTheQuery(@TempDir Path home) throws Exception {
        productConf(home, "dcUrl=http://127.0.0.1/help\ntrackingcode=p=track\n");
        // There is no query yet, so the code follows a ?.
        assertEquals("http://127.0.0.1/help/kb.html?p=track",
                UrlReplacementUtil.replaceUrlAndAppendTrackCode("$(dcUrl)/kb.html"));
        // An existing query gets the code after &.
        assertEquals("http://127.0.0.1/help/kb.html?id=4&p=track",
                UrlReplacementUtil.replaceUrlAndAppendTrackCode("$(dcUrl)/kb.html?id=4"));
        // A key absent from product.conf leaves its placeholder as it is, yet the code is still
        // appended.
        assertEquals("$(mdmUrl)/kb.html?p=track",
                UrlReplacementUtil.replaceUrlAndAppendTrackCode("$(mdmUrl)/kb.html"));
    }

    @Test
    void leavesTheQueryAloneWithoutTrackingCode(@TempDir Path home) throws Exception {
        productConf(home, "dcUrl=http://127.0.0.1/help\n");
        // Without trackingcode the URL only has its placeholder filled.
        assertEquals("http://127.0.0.1/help/kb.html",
                UrlReplacementUtil.replaceUrlAndAppendTrackCode("$(dcUrl)/kb.html"));
    }
}
