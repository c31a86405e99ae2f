/*
 * Holds shared string and numeric constants for integrations: application names, user types, role
 * names, application status values, and the keys and values used in connection status and error
 * responses.
 */
package com.me.devicemanagement.framework.server.integration.constants;

public class IntegrationUtilConstants
{
    
    public static final String JIRA_SERVER = "JiraServer";
    public static final String JIRA_CLOUD = "JiraCloud";
    public static final String ZENDESK = "Zendesk";
    public static final String SERVICE_NOW = "ServiceNow";
    public static final String FRESH_SERVICE = "FreshService";
    public static final String SERVICE_DESK_PLUS = "ServiceDeskPlus";
    public static final String SERVICE_DESK_PLUS_ON_DEMAND = "ServiceDeskPlusOnDemand";
    /**
     * The plugin and app user types use 2 and 1.
     */
    public static final Long INTEGRATED_PLUGIN_USER = 2L;
    public static final Long INTEGRATED_APP_USER = 1L;
    public static final String ASSET_EXPLORER = "AssetExplorer";
    public static final String ANY = "any";
    public static final String HELPDESK = "HELPDESK";
    public static final String HELPDESK_ADMIN = "HELPDESK ADMIN";
    public static final String ADMINISTRATOR = "ADMINISTRATOR";
    /**
     * Application status values are ints, while the user type values are Long.
     */
    public static final int ACTIVE_APPLICATION = 1;
    public static final int INACTIVE_APPLICATION = 2;
    /**
     * These reuse 1 and 2 from the user types above, so each value only has meaning within its own
     * pair.
     */
    public static final Long INTEGRATED_MANAGED_USER = 1L;
    public static final Long DC_MANAGED_USER = 2L;
    public static final String MSP_BUNDLED = "MSP_BUNDLED";
    public static final String DC_ADMIN = "DCADMIN";
    public static final String PRIVILEGED_ACCESS_MANAGEMENT = "PrivilegedAccessManagement";
    /**
     * The third entry is also declared on its own as INTEG_ASSET.
     */
    public static final String[] INTEG_ROLES = new String[] { "Integ_RMC", "Integ_Full", "Integ_Asset" };
    
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String ERROR_CODE = "errorCode";
    public static final String CONNECTION_STATUS = "connectionStatus";
    public static final String CONNECTION_MODIFIED = "connectionModified";
    /**
     * The default status is the string "0", not a number.
     */
    public static final String DEFAULT_CONNECTION_STATUS = "0";
    public static final String INTEG_ASSET = "Integ_Asset";
    /**
     * Error code used for a PKIX failure.
     */
    public static final Long PKIX_EXCEPTION_ERROR_CODE = 110048L;
    public static final String AP_SUPPORTED_MODULES = "AP_SUPPORTED_MODULES";
}
