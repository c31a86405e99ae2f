package com.me.dc.integration.mdm.mdmactions;

/**
 * Mobile device actions DC hands to MDM through the modern management API; each names the MDM class
 * and method that serve it.
 */
public enum MobileDeviceAction {
    FETCH_RAP_MOBILE_DEVICE_COUNT("com.me.mdm.uem.MobileDeviceActionListenerImpl", "fetchRapMobileDeviceCount"),
    FETCH_RAP_MOBILE_DEVICE_DETAILS("com.me.mdm.uem.MobileDeviceActionListenerImpl", "fetchRapMobileDeviceDetails");

    private final String className;
    private final String methodName;

    MobileDeviceAction(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public String getClassName() {
        return this.className;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
