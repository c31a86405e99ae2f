package com.me.dc.integration.mdm.mdmactions;

/**
 * OS update actions DC hands to MDM through the modern management API (DCModernMgmtAPI); each names, in
 * camel case, the method of MDM's listener (com.me.mdm.uem.PatchOsActionListenerImpl) that serves it.
 */
public enum PatchOsAction {
    ADD_OS_UPDATE_STATUS("addOsUpdateStatus"),
    ADD_SCHEDULE_OS_UPDATE("addScheduleOsUpdate"),
    IS_ABM_CONFIGURED("isAbmConfigured");

    private final String methodName;

    PatchOsAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
