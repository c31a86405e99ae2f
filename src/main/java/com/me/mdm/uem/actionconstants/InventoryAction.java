package com.me.mdm.uem.actionconstants;

/**
 * Actions MDM hands to DC through the modern management API; each names the method of
 * com.me.dc.integration.mdm.InventoryActionListenerImpl that serves it.
 */
public enum InventoryAction {
    UPDATE_MANAGED_APP_LIST_FROM_MDM("updateMDMManagedAppListStatus");

    private final String methodName;

    InventoryAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
