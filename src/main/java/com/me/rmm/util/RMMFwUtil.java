package com.me.rmm.util;

import java.util.Locale;

/**
 * Settings of the remote monitoring and management product.
 */
public class RMMFwUtil {

    private RMMFwUtil() {
    }

    /**
     * The product's default locale as language_COUNTRY: English (US), the one locale the product offers without
     * the language pack, as the licence upgrade of the other products resets users to (LicenseOpUtil).
     */
    public static String getDefaultLocale() {
        return Locale.US.toString();
    }
}
