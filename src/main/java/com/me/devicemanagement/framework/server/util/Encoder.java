package com.me.devicemanagement.framework.server.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The stored form of values that the server keeps encoded in its own tables and settings (integration keys,
 * passwords, script arguments, chart data): convertToNewBase when a value is stored, convertFromBase when it is
 * read back. Both ends are this server, so the form only has to come back unchanged: Base64 of the UTF-8 bytes.
 */
public class Encoder
{
    public static String convertToNewBase(String value)
    {
        return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String convertFromBase(String value)
    {
        return value == null ? null : new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
    }
}
