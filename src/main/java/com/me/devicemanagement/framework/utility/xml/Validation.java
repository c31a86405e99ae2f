package com.me.devicemanagement.framework.utility.xml;

/**
 * The outcome of checking what an XML tag holds.
 */
public final class Validation {

    private static final Validation PASS = new Validation();

    private Validation() {
    }

    /** The tag holds what it should. */
    public static Validation pass() {
        return PASS;
    }
}
