package com.me.mdm.uem.actionconstants;

/**
 * Actions MDM hands to DC through the modern management API; each names the method of
 * com.me.dc.integration.mdm.PatchOsActionListenerImpl that serves it.
 */
public enum PatchOsAction {
    POST_SCHEDULE_OS_UPDATE_RESPONSE("postScheduleOsUpdateResponse"),
    POST_OS_UPDATE_STATUS_RESPONSE("postOsUpdateStatusResponse");

    private final String methodName;

    PatchOsAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
