package com.adventnet.sym.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding of stored secrets: the framework's Encoder with the encoding that convertFromBase reads.
 */
public class Encoder extends com.me.devicemanagement.framework.server.util.Encoder {

    /** The text in the base encoding (Base64 of its UTF-8 bytes); null for null. */
    public static String convertToNewBase(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
