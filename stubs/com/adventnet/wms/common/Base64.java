// Stands in for the maker's Base64 helper: hands on to java.util.Base64, text as UTF-8.
package com.adventnet.wms.common;

import java.nio.charset.StandardCharsets;

public class Base64 {

    public static String encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String encoded) {
        return new String(java.util.Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
