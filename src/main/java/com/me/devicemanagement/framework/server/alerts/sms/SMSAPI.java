package com.me.devicemanagement.framework.server.alerts.sms;

/**
 * The product's SMS sending: whether an SMS gateway is set up, and how many message credits are left on it.
 */
public interface SMSAPI {

    boolean isSMSSettingsConfigured();

    int getRemainingCredits();
}
