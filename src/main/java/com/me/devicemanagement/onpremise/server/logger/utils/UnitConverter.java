/*
 * Static conversions between byte units using multiples of 1024, and between time units using
 * integer division.
 */
package com.me.devicemanagement.onpremise.server.logger.utils;

public class UnitConverter {

    private UnitConverter() {
        // Private constructor to prevent instantiation
    }
    public static double bytesToKiloBytes(long bytes) {
        return bytes / 1024.0;
    }

    public static double bytesToMegaBytes(long bytes) {
        // The result is rounded to three decimals, so 1,572,864 bytes gives 1.5 and 1,000 bytes
        // gives 0.001.
        return MathUtil.limitPrecision(bytes / (1024.0 * 1024.0));
    }

    public static double bytesToGigaBytes(long bytes) {
        return bytes / (1024.0 * 1024.0 * 1024.0);
    }

    public static long kiloBytesToBytes(double kiloBytes) {
        // The cast truncates toward zero, so 1.5 kilobytes gives 1536 but 0.0009 kilobytes gives
        // 0.
        return (long) (kiloBytes * 1024);
    }

    public static double kiloBytesToMegaBytes(long kiloBytes) {
        return MathUtil.limitPrecision(kiloBytes/ 1024.0);
    }

    public static long megaBytesToBytes(double megabytes) {
        return (long) (megabytes * 1024 * 1024);
    }

    public static long gigaBytesToBytes(double gigaBytes) {
        return (long) (gigaBytes * 1024 * 1024 * 1024);
    }

    public static long millisecondsToSeconds(long milliseconds) {
        return milliseconds / 1000;
    }

    public static long millisecondsToMinutes(long milliseconds) {
        // Integer division truncates, so 119,999 milliseconds gives 1 minute.
        return milliseconds / (1000 * 60);
    }

    public static long milliseondsToHours(long milliseconds) {
        return milliseconds / (1000 * 60 * 60);
    }

    public static long millisecondsToDays(long milliseconds) {
        // The divisor 86,400,000 is computed in int arithmetic and fits without overflow.
        return milliseconds / (1000 * 60 * 60 * 24);
    }
}
