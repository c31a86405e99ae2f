/*
 * Guards that throw IllegalArgumentException unless the boolean has the required value, and
 * otherwise return that value so the call fits inside an expression.
 */
package com.me.devicemanagement.framework.utility.conditions;

public class Booleanz {
    public static boolean requiresTrue(boolean object) {
        if (!object) throw new IllegalArgumentException("This Object should be true");
        return true;
    }

    public static boolean requiresFalse(boolean object) {
        if (object) throw new IllegalArgumentException("This Object should be false");
        return false;
    }
}
