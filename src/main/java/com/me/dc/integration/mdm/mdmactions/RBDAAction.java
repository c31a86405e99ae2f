package com.me.dc.integration.mdm.mdmactions;

/**
 * Role-based device access actions DC hands to MDM through the modern management API (DCModernMgmtAPI); each names, in
 * camel case, the method of MDM's listener (com.me.mdm.uem.RBDAActionListenerImpl) that serves it.
 */
public enum RBDAAction {
    ADD_ALLDEVICE_TO_TECH("addAlldeviceToTech"),
    ADD_OR_UPDATE_SCOPE("addOrUpdateScope"),
    REMOVE_SCOPE("removeScope");

    private final String methodName;

    RBDAAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
