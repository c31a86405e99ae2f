package com.me.devicemanagement.framework.utility.number;

/**
 * Arithmetic helpers of the framework's number types.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /** The greatest common divisor of the two numbers (never negative); gcd(n, 0) is |n|. */
    public static long gcd(long a, long b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            long r = a % b;
            a = b;
            b = r;
        }
        return a;
    }
}
