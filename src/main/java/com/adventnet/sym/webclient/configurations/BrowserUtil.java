package com.adventnet.sym.webclient.configurations;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the target browser for the values a user enters.
 */
public class BrowserUtil {

    private BrowserUtil() {
    }

    /** The comma separated values, each trimmed, without empty ones: "a, b,,c" gives [a, b, c]. */
    public static List getCommaSeparatedValues(String values) {
        List valueList = new ArrayList();
        if (values != null) {
            for (String value : values.split(",")) {
                if (!value.trim().isEmpty()) {
                    valueList.add(value.trim());
                }
            }
        }
        return valueList;
    }
}
