package com.me.devicemanagement.framework.server.alerts;

/**
 * Types of the framework's own console alerts (DCAlert.ALERT_TYPE_ID), raised through AlertsUtil: the AD user
 * synchronisation and the users it adds, skips or deletes. The tree does not hold the product's numbers for
 * these; they take free ones beyond the user alert codes (DCUserConstants.UserAlertConstant,
 * ADUserProvisionFWConstant.UserAlert).
 */
public class AlertConstants {

    /** The scheduled AD user synchronisation ran, failed or was skipped. */
    public static final Long AD_USER_SYNC = 11150L;

    /** AD user provisioning added users. */
    public static final Long AUTOMATE_USER_ADDITION = 11151L;

    /** AD user provisioning skipped a user (such as one added by hand). */
    public static final Long AUTOMATE_USER_SKIPPED = 11152L;

    /** AD user provisioning deleted users. */
    public static final Long AUTOMATE_USER_DELETION = 11153L;

    private AlertConstants() {
    }
}
