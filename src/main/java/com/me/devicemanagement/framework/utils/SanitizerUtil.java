package com.me.devicemanagement.framework.utils;

/**
 * Cleans values read from files the user uploads (such as the cells of an imported CSV) before the server
 * stores or shows them: leading characters that make a spreadsheet treat a cell as a formula (=, +, -, @, tab,
 * carriage return) are removed, so an exported value cannot run as a formula. A value made only of such characters
 * (such as "-", a computer without a domain) is kept as it is.
 */
public class SanitizerUtil {

    private static final SanitizerUtil INSTANCE = new SanitizerUtil();

    private static final String FORMULA_PREFIXES = "=+-@\t\r";

    public static SanitizerUtil getInstance() {
        return INSTANCE;
    }

    /** The value without its leading formula characters; null stays null. */
    public String sanitizeValue(String value) {
        if (value == null) {
            return null;
        }
        int start = 0;
        while (start < value.length() && FORMULA_PREFIXES.indexOf(value.charAt(start)) >= 0) {
            start++;
        }
        return start == value.length() ? value : value.substring(start);
    }
}
