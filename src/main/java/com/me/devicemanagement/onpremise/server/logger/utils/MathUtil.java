/*
 * Static numeric helpers: a percentage of a consumed amount against a total, and rounding a double
 * to at most three decimals.
 */
package com.me.devicemanagement.onpremise.server.logger.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MathUtil {

    private MathUtil() {
        // Private constructor to prevent instantiation
    }
    public static double calculatePercentage(double total, double consumed) {
        // Double division, so a zero total yields Infinity or NaN rather than an exception; e.g.
        // total 200, consumed 50 gives 25.0.
        return (consumed / total) * 100;
    }

    public static double limitPrecision(double doubleNumber){
        // Locale.ROOT keeps '.' as the separator so parseDouble can read the text back; 1.23456
        // formats as "1.235".
        DecimalFormat decimalFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String formattedNumber = decimalFormat.format(doubleNumber);
        return Double.parseDouble(formattedNumber);
    }
}
