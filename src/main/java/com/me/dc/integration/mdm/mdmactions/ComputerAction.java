package com.me.dc.integration.mdm.mdmactions;

/**
 * Computer actions DC hands to MDM through the modern management API (DCModernMgmtAPI); each names, in
 * camel case, the method of MDM's listener (com.me.mdm.uem.ComputerActionListenerImpl) that serves it.
 */
public enum ComputerAction {
    ADD_OR_UPDATE_DEVICE_STAGED("addOrUpdateDeviceStaged"),
    ADD_UPDATE_UEM_AGENT_DETAILS("addUpdateUemAgentDetails"),
    DELETE_DEVICE_STAGED("deleteDeviceStaged"),
    DEPROVISION_DEVICE("deprovisionDevice"),
    GET_DEVICE_COUNT_FOR_BILLING("getDeviceCountForBilling"),
    GET_DEVICE_DETAILS_FOR_BILLING("getDeviceDetailsForBilling"),
    GET_MAC_MOBILE_CONFIG("getMacMobileConfig"),
    GET_PRE_REQUISTSIS("getPreRequistsis"),
    UPDATE_DEVICE_HISTORY("updateDeviceHistory");

    private final String methodName;

    ComputerAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
