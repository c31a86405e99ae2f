package com.me.mdm.uem.actionconstants;

/**
 * Actions MDM hands to DC through the modern management API; each names the method of
 * com.me.dc.integration.mdm.DeviceActionListenerImpl that serves it.
 */
public enum DeviceAction {
    GETLEGACY_AGENT_DETAILS("getLegacyAgentDetails"),
    GET_LEGACY_AGENT_PATH("getLegacyAgentPath"),
    SYNC_CDM_AND_MODERN_APP_DETAILS("syncCdmAndModernAppDetails");

    private final String methodName;

    DeviceAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
