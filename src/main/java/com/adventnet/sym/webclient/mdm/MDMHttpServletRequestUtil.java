/*
 * Every getter reads through getParam, which trims the value and treats a blank one as absent; the
 * number getters turn a NumberFormatException into -1, and getDateParam tries epoch milliseconds
 * first and then its text patterns in turn.
 */
package com.adventnet.sym.webclient.mdm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a view request's filter parameters. A missing or unreadable parameter means "no filter":
 * -1 for numbers, false for flags, null for dates.
 */
public class MDMHttpServletRequestUtil {

    /**
     * An out-of-range value such as 3000000000 fails parsing and gives -1, the same result as an
     * explicit -1.
     */
    public static int getIntParam(HttpServletRequest request, String name) {
        String value = getParam(request, name);
        try {
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static long getLongParam(HttpServletRequest request, String name) {
        String value = getParam(request, name);
        try {
            return value == null ? -1L : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Only true, in any letter case, gives true; an absent value or any other text gives false.
     */
    public static boolean getBoolParam(HttpServletRequest request, String name) {
        return Boolean.parseBoolean(getParam(request, name));
    }

    /** The date of the parameter: milliseconds, or yyyy-MM-dd or MM/dd/yyyy text. */
    public static Date getDateParam(HttpServletRequest request, String name) {
        String value = getParam(request, name);
        if (value == null) {
            return null;
        }
        // A digits-only value is taken as milliseconds since the epoch before the text patterns
        // are tried.
        if (value.matches("\\d+")) {
            return new Date(Long.parseLong(value));
        }
        for (String pattern : new String[]{"yyyy-MM-dd", "MM/dd/yyyy"}) {
            // A new formatter is made for each pattern on each call, since SimpleDateFormat is not
            // thread-safe; non-lenient parsing rejects a month 13 instead of rolling it over.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    private static String getParam(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }
}
