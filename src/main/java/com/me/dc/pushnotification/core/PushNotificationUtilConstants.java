/*
 * Shared values for the push notification code: on/off flags, user status strings, module IDs and
 * role names.
 */
package com.me.dc.pushnotification.core;

public class PushNotificationUtilConstants
{
    public static final boolean IS_PUSH_NOTIFICATION_ENABLED = true;
    public static final boolean IS_PUSH_NOTIFICATION_DISABLED = false;
    /**
     * ACTIVE_USER and INACTIVE_USER equal the userStatus values "1" and "0" that
     * getPushNotifyUsersList puts in each user entry.
     */
    public static final String ACTIVE_USER = "1";
    public static final String INACTIVE_USER = "0";
    /**
     * The module IDs match case labels of the switch in PushNotificationUtil.getModuleReadRole,
     * e.g. SW_PUSH_NOTIFICATION 2 resolves to SWDeploy_Read and WAITING_FOR_APPROVAL_SUMMARY 18 to
     * SOM_Admin.
     */
    public static final int CONFIG_PUSH_NOTIFICATION = 1;
    public static final int SW_PUSH_NOTIFICATION = 2;
    public static final int INV_SCHEDULE_SCAN_PUSH_NOTIFICATION = 3;
    public static final int MANUAL_PATCH_DEPLOY_PUSH_NOTIFICATION = 4;
    public static final int PATCH_DB_CLEANUP_PUSH_NOTIFICATION = 5;
    public static final int PATCH_DB_SYNC_PUSH_NOTIFICATION = 6;
    public static final int PATCH_TEST_APPROVE_PUSH_NOTIFICATION = 7;
    public static final int SCHEDULE_DB_BK_PUSH_NOTIFICATION = 11;
    public static final int SERVER_MAINTENANCE_PUSH_NOTIFICATION = 12;
    public static final int SECURITY_FEED_NOTIFICATION = 13;
    public static final int DOWNLOAD_FAILURE_PUSH_NOTIFICATION = 14;
    public static final int ELA_FAILURE_PUSH_NOTIFICATION = 15;
    public static final int LOW_BANDWIDTH_PUSH_NOTIFICATION = 16;
    public static final int MC_CONFIG_PUSH_NOTIFICATION = 17;
    public static final int WAITING_FOR_APPROVAL_SUMMARY = 18;
    /**
     * These role names equal the string literals returned by getModuleReadRole, e.g. PATCH_READ
     * for modules 4 to 10, 13 and 14.
     */
    public static final String CONFIG_READ = "Configurations_Read";
    public static final String CONFIG_FEATURE_READ = "ConfigFeaturesCommon_Read";
    public static final String SW_DEPLOY_READ = "SWDeploy_Read";
    public static final String PATCH_READ = "PatchMgmt_Read";
    public static final String INVENTORY_READ = "Inventory_Read";
    public static final String COMMON_WRITE = "Common_Write";
    public static final String SOM_ADMIN = "SOM_Admin";
    public static final String VUL_MGMT_READ = "VulnerabilityMgmt_Read";
}
