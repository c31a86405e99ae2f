package com.me.dc.integration.mdm.mdmactions;

/**
 * Configuration actions DC hands to MDM through the modern management API (DCModernMgmtAPI); each names, in
 * camel case, the method of MDM's listener (com.me.mdm.uem.MDMConfigurationActionListenerImpl) that serves it.
 */
public enum ConfigurationAction {
    ASSOCIATE_MODERN_COLLECTION("associateModernCollection"),
    CREATE_MODERN_COLLECTION("createModernCollection"),
    GET_APP_PERMISSION_ID_DRIVER("getAppPermissionIdDriver"),
    GET_MODERN_COLLECTION_DETAILS("getModernCollectionDetails"),
    GET_PROFILE_UTIL_DETAILS("getProfileUtilDetails"),
    MODIFY_MODERN_COLLECTION("modifyModernCollection"),
    MOVE_MODERN_COLLECTION_TO_TRASH("moveModernCollectionToTrash"),
    PUBLISH_MODERN_COLLECTION("publishModernCollection");

    private final String methodName;

    ConfigurationAction(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}
