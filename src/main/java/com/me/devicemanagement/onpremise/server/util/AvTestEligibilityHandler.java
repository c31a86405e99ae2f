package com.me.devicemanagement.onpremise.server.util;

/**
 * Decides whether the server may take part in an antivirus compatibility test (the console offers
 * the test only when it may).
 */
public interface AvTestEligibilityHandler {

    boolean isEligibleForAvTest();
}
