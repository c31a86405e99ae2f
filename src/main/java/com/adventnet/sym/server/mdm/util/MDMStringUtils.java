package com.adventnet.sym.server.mdm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers of the MDM module.
 */
public class MDMStringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The value as an Integer; null when it is null, empty or not a whole number. */
    public static Integer convertToInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE
                    ? Integer.valueOf((int) number) : null;
        }
        try {
            String text = value.toString().trim();
            return text.isEmpty() ? null : Integer.valueOf(text);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** The non-empty segments of a servlet path info ("/a/b" gives [a, b]); empty when there is none. */
    public static List<String> getPathParamList(String pathInfo) {
        List<String> params = new ArrayList<String>();
        if (pathInfo != null) {
            for (String segment : pathInfo.split("/")) {
                if (!segment.isEmpty()) {
                    params.add(segment);
                }
            }
        }
        return params;
    }

    /** The text cut to at most maxLength characters. */
    public static String trimStringLenght(String value, int maxLength) {
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /** The text without the characters that have a meaning in patterns and markup. */
    public String removeMetaCharacter(String value) {
        return value == null ? null : value.replaceAll("[\\\\^$.|?*+()\\[\\]{}<>\"'`&;]", "");
    }
}
