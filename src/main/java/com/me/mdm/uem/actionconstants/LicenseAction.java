package com.me.mdm.uem.actionconstants;

/**
 * Actions MDM hands to DC through the modern management API; each names the method of
 * com.me.dc.integration.mdm.LicenseActionListenerImpl that serves it.
 */
public enum LicenseAction {
    GET_USAGE_DETAILS("getDCUsageDetails");

    private final String methodName;

    LicenseAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
