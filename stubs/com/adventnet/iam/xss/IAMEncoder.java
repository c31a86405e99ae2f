// Stand-in for the maker's request-security library: encodes values for the place they are
// written into (HTML, HTML attributes, JavaScript strings, URLs, SQL string literals).
package com.adventnet.iam.xss;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class IAMEncoder {

    public static String encodeHTML(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#x27;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Every character but letters and digits as an HTML character reference. */
    public static String encodeHTMLAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
            } else {
                out.append("&#x").append(Integer.toHexString(c)).append(';');
            }
        }
        return out.toString();
    }

    /** Every character but letters, digits, space, comma and period as a \\uXXXX escape. */
    public static String encodeJavaScript(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.') {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    public static String encodeURL(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** A value for an SQL string literal that is not a LIKE pattern: quotes doubled. */
    public static String encodeSQLForNonPatternContext(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
