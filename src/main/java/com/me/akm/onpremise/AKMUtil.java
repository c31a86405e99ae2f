/*
 * Generates uppercase random UUID key strings and checks expiry times, where -1 means never
 * expires.
 */
package com.me.akm.onpremise;

import java.util.UUID;

public class AKMUtil{

    public static String generateAPIKey() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    public static boolean isAPIKeyExpired(Long validUpto) {
        return validUpto != -1 && (System.currentTimeMillis() >= validUpto);
    }
}
