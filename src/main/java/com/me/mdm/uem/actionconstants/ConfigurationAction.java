package com.me.mdm.uem.actionconstants;

/**
 * Actions MDM hands to DC through the modern management API; each names the method of
 * com.me.dc.integration.mdm.ConfigurationActionListenerImpl that serves it.
 */
public enum ConfigurationAction {
    POST_CONFIG_STATUS_UPDATE("postConfigStatusUpdate");

    private final String methodName;

    ConfigurationAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
