package com.me.dc.integration.mdm.mdmactions;

/**
 * Licence actions DC hands to MDM through the modern management API (DCModernMgmtAPI); each names, in
 * camel case, the method of MDM's listener (com.me.mdm.uem.LicenseActionListenerImpl) that serves it.
 */
public enum LicenseAction {
    GET_USAGE_DETAILS("getUsageDetails");

    private final String methodName;

    LicenseAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
