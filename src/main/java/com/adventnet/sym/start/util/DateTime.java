package com.adventnet.sym.start.util;

/**
 * Date and time helpers of the product; the framework's DateTimeUtil under this package.
 */
public class DateTime extends com.me.devicemanagement.framework.server.util.DateTimeUtil {

    /** The current time in milliseconds. */
    public static long dateInLong() {
        return System.currentTimeMillis();
    }
}
