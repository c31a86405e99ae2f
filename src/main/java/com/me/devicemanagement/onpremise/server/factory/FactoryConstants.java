/*
 * Adds on-premise keys to the framework's factory constants. It defines a settings API key, the
 * fully qualified class names of three FOS server settings services, and lookup keys for
 * on-premise implementation classes.
 */
package com.me.devicemanagement.onpremise.server.factory;

public class FactoryConstants extends com.me.devicemanagement.framework.server.factory.FactoryConstants {
    
    
    /**
     * The value equals the constant's name, as with the keys below.
     */
    public static final String PRODUCT_SGS_SETTINGS_API = "PRODUCT_SGS_SETTINGS_API";
	
	/**
	 * Unlike the keys, these values are fully qualified class names of the server, summary-server
	 * and probe variants of the service.
	 */
	public static final String DC_FOS_SERVER_SETTINGS_SERVICE = "com.me.ems.onpremise.server.api.v1.service.FosServerSettingsService";
    public static final String SS_FOS_SERVER_SETTINGS_SERVICE = "com.me.ems.onpremise.server.summaryserver.summary.api.v1.service.SSFosServerSettingsService";
    public static final String PS_FOS_SERVER_SETTINGS_SERVICE = "com.me.ems.onpremise.server.summaryserver.probe.api.v1.service.PSFosServerSettingsService";
	
    

    /** The keys of the on-premise implementations in product-implementations.properties. */
    public static final String DM_OFFLINE_BREACH_NOTIFICATION_API_CLASS = "DM_OFFLINE_BREACH_NOTIFICATION_API_CLASS";
    public static final String DM_NAT_SETTINGS_API_CLASS = "DM_NAT_SETTINGS_API_CLASS";
    public static final String DM_REPORTS_UTIL_API_CLASS = "DM_REPORTS_UTIL_API_CLASS";
    public static final String DM_SCOPE_MODULE_REL_CLASS = "DM_SCOPE_MODULE_REL_CLASS";
    public static final String DM_GLOBAL_TASK_API_CLASS = "DM_GLOBAL_TASK_API_CLASS";
    public static final String DM_SECURITY_SUMMARY_API_CLASS = "DM_SECURITY_SUMMARY_API_CLASS";
    public static final String DM_SECURITY_SETTINGS_SERVICE_API_CLASS = "DM_SECURITY_SETTINGS_SERVICE_API_CLASS";
    public static final String DM_UPGRADE_TYPE_IDENTIFIER_CLASS = "DM_UPGRADE_TYPE_IDENTIFIER_CLASS";
    public static final String DM_ADMIN_SETTINGS_API_CLASS = "DM_ADMIN_SETTINGS_API_CLASS";
    public static final String DM_HEADER_BANNER_SERVICE_API_CLASS = "DM_HEADER_BANNER_SERVICE_API_CLASS";
    public static final String DM_NOT_APPLICABLE_SCOPE_MODULE_CLASS = "DM_NOT_APPLICABLE_SCOPE_MODULE_CLASS";
    /**
     * These keys have to match entries in product-implementations.properties exactly, since the
     * string itself is what gets looked up.
     */
    public static final String DM_USER_MANAGEMENT_API_CLASS = "DM_USER_MANAGEMENT_API_CLASS";
}
