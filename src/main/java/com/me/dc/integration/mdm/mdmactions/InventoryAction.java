package com.me.dc.integration.mdm.mdmactions;

/**
 * Inventory actions DC hands to MDM through the modern management API; each names the method of
 * MDM's inventory action listener (com.me.mdm.uem.MDMInventoryActionListenerImpl) that serves it.
 */
public enum InventoryAction {
    INITIATE_DEVICES_SCAN("initiateDevicesScan");

    private final String methodName;

    InventoryAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
