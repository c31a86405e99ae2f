package com.me.dc.integration.mdm.mdmactions;

/**
 * Feature parameter actions DC hands to MDM through the modern management API (DCModernMgmtAPI); each names, in
 * camel case, the method of MDM's listener (com.me.mdm.uem.MDMFeatureParamActionListenerImpl) that serves it.
 */
public enum FeatureParamAction {
    IS_FEATURE_ENABLED("isFeatureEnabled");

    private final String methodName;

    FeatureParamAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
