package com.me.ems.framework.server.quicklaunch.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The help and quote links are built from the product's properties, as the license pages call it. */
class QuickLaunchUtilTest {

    @Test
    void knownPlaceholdersAreFilledAndUnknownOnesKept() {
        String url = QuickLaunchUtil.replacePlaceHolders("{get_quote}?p={trackingcode}&bn={buildnumber}&lt2={licensedTo}",
                Map.of("get_quote", "https://127.0.0.1/quote", "trackingcode", "a$1\\b", "buildnumber", "110"), Pattern.compile("\\{(.*?)}"));
        assertEquals("https://127.0.0.1/quote?p=a$1\\b&bn=110&lt2={licensedTo}", url);
    }
}
