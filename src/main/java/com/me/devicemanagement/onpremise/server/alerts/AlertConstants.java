package com.me.devicemanagement.onpremise.server.alerts;

/**
 * Codes of the on-premise server's own alerts and event log entries: the failures to mail a user about the
 * account policy (beside the other user mail failures, 701 to 743, that the mail data handlers name directly).
 * The tree does not hold the product's numbers for these three, so they take the next free ones.
 */
public class AlertConstants {

    /** Mail about an account suspended (or to be suspended) for inactivity could not be sent. */
    public static final int ACCOUNT_SUSPEND_MAIL_FAILED_ALERT = 744;

    /** Mail about an account locked or suspended after invalid sign-in attempts could not be sent. */
    public static final int INVALID_ATTEMPTS_MAIL_FAILED_ALERT = 745;

    /** Mail about a password that expires or expired could not be sent. */
    public static final int PASSWORD_EXPIRED_MAIL_FAILED_ALERT = 746;

    private AlertConstants() {
    }
}
