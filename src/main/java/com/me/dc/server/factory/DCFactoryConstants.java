/*
 * Declares public string constants, each holding an upper-case identifier, and through inheritance
 * also exposes whatever DCFactoryConstantsCore declares, so callers reach both sets through one
 * class name. The class has no methods or state. Only the string values carry meaning, and no two
 * constants declared here share a value.
 */
package com.me.dc.server.factory;

/**
 * Static fields are inherited, so a reference such as DCFactoryConstants.X also resolves to a
 * constant declared in DCFactoryConstantsCore. A field declared here with the same name would hide
 * that parent field.
 */
public class DCFactoryConstants extends DCFactoryConstantsCore {

    /**
     * These are compile-time constants, so Java copies each value into every class that references
     * it; a changed value reaches a caller only after that caller is recompiled.
     */
    public static final String DC_PATCH_DBSYNC_CLASS_NAME = "DC_PATCH_DBSYNC_CLASS";
    public static final String DC_CIS_DBSYNC_CLASS_NAME = "DC_CIS_DBSYNC_CLASS";
    public static final String DM_REPORTAPI_CLASS = "DM_REPORTAPI_CLASS";
    public static final String DC_GLOBALMONTHLYTASK_CLASS_NAME = "DC_GLOBALMONTHLYTASK_CLASS";
    public static final String DC_PATCH_GRAPH_CLASS_NAME = "DC_PATCH_GRAPH_CLASS";
    /**
     * Field names and values follow no single pattern: this value keeps the _NAME suffix while the
     * patch sync value above drops it. Code that matches on the string must use the constant
     * rather than rebuild the value from the field name.
     */
    public static final String DC_SOLUTION_UTIL_CLASS_NAME = "DC_SOLUTION_UTIL_CLASS_NAME";
    public static final String DC_INTEGRATION_UTIL_CLASS_NAME = "DC_INTEGRATION_UTIL_CLASS_NAME";
    public static final String DC_UTIL_ACCESS_API_CLASS = "DC_UTIL_ACCESS_API_CLASS";
    /**
     * Here the field name ends in _NAME but its value ends in _CLASS.
     */
    public static final String DC_SERVER_SETTINGS_UTIL_NAME = "DC_SERVER_SETTINGS_UTIL_CLASS";
    public static final String DM_FEATURE_TRACKING_CLASS = "DM_FEATURE_TRACKING_CLASS";
    public static final String DC_OSD_API_CLASS_NAME= "DC_OSD_API_CLASS";
    public static final String DC_COUNTRY_PROVIDER="DC_COUNTRY_PROVIDER";
    public static final String DC_SUPPORTFILE_CREATION_API_CLASS_NAME="DC_SUPPORTFILE_CREATION_API_CLASS_NAME";
    public static final String DC_REBRANDSAVE_API_CLASS_NAME="DC_REBRANDSAVE_API_CLASS_NAME";
    public static final String DASHBOARD_CLASS_NAME = "DASHBOARD_CLASS_NAME";
    public static final String DC_SECURITYSETTINGS_API_CLASS_NAME = "DC_SECURITYSETTINGS_API_CLASS_NAME";
    public static final String DC_HOMEPAGE_API_CLASS_NAME = "DC_HOMEPAGE_API_CLASS_NAME";
    public static final String DC_USER_ACCOUNT_MANAGEMENT_CLASS = "DC_USER_ACCOUNT_MANAGEMENT_CLASS";
    public static final String DC_MSP_UTIL = "DC_MSP_UTIL";
    public static final String  DC_MSP_MDM_UTIL = "DC_MSP_MDM_UTIL";
    public static final String DC_MDM_INTEG_API = "DC_MDM_INTEG_API";
    public static final String DC_REMOTE_ACCESS_API_CLASS = "DC_REMOTE_ACCESS_API_CLASS";
    public static final String COMMON_PROBE_SYNC_API_CLASS = "COMMON_PROBE_SYNC_API_CLASS";
    public static final String DC_CHAT_API_CLASS = "DC_CHAT_API_CLASS";
    public static final String DC_GLOBALWEEKLYTASK_CLASS="DC_GLOBALWEEKLYTASK_CLASS";
    public static final String DC_SCAN_UTIL_API_CLASS="DC_SCAN_UTIL_API_CLASS";
    public static final String DC_PATCH_SCAN_UTIL_API_CLASS="DC_PATCH_SCAN_UTIL_API_CLASS";
    public static final String DC_COMPLIANCE_SCAN_UTIL_API_CLASS = "DC_COMPLIANCE_SCAN_UTIL_API_CLASS";
    public static final String DC_SYSTEM_MANAGER_API_CLASS = "DC_SYSTEM_MANAGER_API_CLASS";
    public static final String DC_ROLE_MGMT_SERVICE_CLASS = "DC_ROLE_MGMT_SERVICE_CLASS";
    /**
     * The value reverses the first two words of the field name, putting MDM before SGS.
     */
    public static final String SGS_MDM_DYNAMIC_MODULES = "MDM_SGS_DYNAMIC_MODULES";
    public static final String SCHEDULEREPORTS_UTIL = "SCHEDULEREPORTS_UTIL";
    /**
     * Each service handler key in this group keeps its value equal to its field name.
     */
    public static final String DC_SERVICE_HANDLER_CLASS = "DC_SERVICE_HANDLER_CLASS";
    public static final String PM_SERVICE_HANDLER_CLASS = "PM_SERVICE_HANDLER_CLASS";
    public static final String PMP_SERVICE_HANDLER_CLASS = "PMP_SERVICE_HANDLER_CLASS";
    public static final String PROBE_SERVER_SERVICE_HANDLER_CLASS = "PROBE_SERVER_SERVICE_HANDLER_CLASS";
    public static final String RAP_SERVICE_HANDLER_CLASS = "RAP_SERVICE_HANDLER_CLASS";
    public static final String RC_SERVICE_HANDLER_CLASS = "RC_SERVICE_HANDLER_CLASS";
    public static final String VMP_SERVICE_HANDLER_CLASS = "VMP_SERVICE_HANDLER_CLASS";
    public static final String VMP_THREATS_UTIL_CLASS = "VMP_THREATS_UTIL_CLASS";
    public static final String DCP_SERVICE_HANDLER_CLASS = "DCP_SERVICE_HANDLER_CLASS";
    public static final String SOM_APPROVAL_API = "SOM_APPROVAL_API";
    public static final String DC_ANALYTICS_PLUS_INTEGRATION_API_CLASS = "DC_ANALYTICS_PLUS_INTEGRATION_API_CLASS";
    public static final String ENDPOINT_INTELLIGENCE_CLASS = "ENDPOINT_INTELLIGENCE_CLASS";
    public static final String ALERTS_PROBE_SYNC_API_CLASS = "ALERTS_PROBE_SYNC_API_CLASS";
    public static final String PROBE_GLOBAL_TASK_CLASS = "PROBE_GLOBAL_TASK_CLASS";
    public static final String WORKFLOW_CLASS = "WORKFLOW_CLASS";
    public static final String SENSORS_CLASS = "SENSORS_CLASS";
    public static final String REMOTE_ACTION_CLASS = "REMOTE_ACTION_CLASS";
    public static final String WORKFLOW_API_IMPL = "WORKFLOW_API_IMPL";
}
