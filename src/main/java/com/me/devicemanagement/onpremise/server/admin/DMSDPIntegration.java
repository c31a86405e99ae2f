package com.me.devicemanagement.onpremise.server.admin;

/**
 * A help desk or privileged access integration of the product (the classes set under DM_PAM_CLASS) that
 * keeps the keystore the server trusts the integrated server's certificate from.
 */
public interface DMSDPIntegration {

    /** Writes the keystore file for the integrated server; whether it was written. */
    boolean handleKeyStoreFile();
}
