/*
 * Every caller gets the same threshold validator, built once when the class loads; the private
 * constructor keeps the class from being instantiated.
 */
package com.me.devicemanagement.onpremise.server.license.factory.thresholdvalidator;

/**
 * Hands out the server's licence threshold validator.
 */
public class LicenseThresholdValidatorFactoryProvider {

    private static final LicenseThresholdValidator VALIDATOR = new LicenseThresholdValidatorImpl();

    private LicenseThresholdValidatorFactoryProvider() {
    }

    public static LicenseThresholdValidator getLicenseThresholdValidatorImpl() {
        return VALIDATOR;
    }
}
