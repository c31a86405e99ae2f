package com.me.devicemanagement.framework.server.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Makes text safe for the place it is written into: HTML, an HTML attribute, JavaScript, a URL, or a string
 * literal of SQL.
 */
public class DMIAMEncoder {

    public static String encodeHTML(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                case '/': out.append("&#47;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public static String encodeHTMLAttribute(String value) {
        return encodeHTML(value);
    }

    /**
     * Letters, digits, space, comma, period and underscore stay; every other character is written as \\uXXXX.
     */
    public static String encodeJavaScript(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.' || c == '_') {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    public static String encodeURL(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * For a quoted SQL string literal that is not a LIKE pattern: a quote is doubled.
     */
    public static String encodeSQLForNonPatternContext(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * For a quoted SQL LIKE pattern: the escape character \, and the wildcards % and _, are escaped with \ so
     * they match themselves, and a quote is doubled.
     */
    public static String encodeSQL(String value) {
        if (value == null) {
            return null;
        }
        return encodeSQLForNonPatternContext(value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"));
    }
}
