package com.me.mdm.uem.actionconstants;

/**
 * Actions MDM hands to DC through the modern management API; each names the method of
 * com.me.dc.integration.mdm.EventActionListenerImpl that serves it.
 */
public enum EventAction {
    PUSH_NOTIFICATION_STATUS_TO_DC("updatePushNotificationStatus");

    private final String methodName;

    EventAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
