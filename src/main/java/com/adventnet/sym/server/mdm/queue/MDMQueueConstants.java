/*
 * Holds the fixed queue names and numeric codes that MDM code uses to pick a queue and tag what it
 * puts on it; the class has no behavior of its own. String constants name queues, int constants
 * identify queue types in numeric bands of 100 to 900, and boxed Integer constants identify data
 * categories from 1 to 12. Nothing here checks at runtime that a name, type or ID is used with its
 * matching partner; the pairing lives only in the constant names and values.
 */
package com.adventnet.sym.server.mdm.queue;

import com.me.devicemanagement.framework.server.queue.DCQueueConstants;

/**
 * Implementing DCQueueConstants makes any constants that interface declares readable through this
 * class name too, so callers can import one class for both sets.
 */
public class MDMQueueConstants implements DCQueueConstants {

    /**
     * Each string below is distinct from every other one here, so changing the text of one
     * constant moves only that one queue to a new name.
     */
    public static final String QUEUE_MDM_DATA = "mdm-data";
    public static final String QUEUE_DEVICE_NOTIFICATION = "notification-processor";
    public static final String QUEUE_ME_SERVER_MIGRATION = "me-server-migration-processor";
    public static final String QUEUE_DEVICE_APP_NOTIFICATION = "app-notification-processor";
    public static final String QUEUE_EAS_SESSION = "eas-session";
    public static final String QUEUE_EAS_TASK = "eas-task";
    public static final String QUEUE_MDM_SDP_TASK = "mdm-sdp-data";
    public static final String QUEUE_CHROME_WAKEUP = "chrome-inserver-wakeup";
    public static final String QUEUE_BULK_ACTIONS = "bulk-actions-processor";
    public static final String MODERN_MGMT = "modernmgmt-task";
    public static final String IOS_VPP_LICENSE_HANDLING_TASK = "vpp-license-handling";
    public static final String QUEUE_MDM_PROFILE_ASSOCIATION = "mdm-profile-collection";
    public static final String QUEUE_COMPLIANCE_DISTRIBUTION = "mdm-device-compliance";
    public static final String INV_SETTINGS_COMMAND_DISTRIBUTION = "inv-settings-command-task";
    /**
     * From here through OTHERS each name has a matching _ID constant further down, declared in the
     * same order: ENROLLMENT_DATA pairs with ENROLLMENT_DATA_ID 1, PROFILE_COLLECTION_STATUS with
     * 6 and OTHERS with 12.
     */
    public static final String ENROLLMENT_DATA = "enrollment-data";
    public static final String SECURITY_DATA = "security-data";
    public static final String PASSIVE_EVENTS = "passive-events";
    public static final String ACTIVE_EVENTS = "active-events";
    public static final String ASSET_DATA = "asset-data";
    public static final String PROFILE_COLLECTION_STATUS = "profile-collection-command";
    public static final String APP_COLLECTION_STATUS = "app-collection-command";
    public static final String BLACKLIST_COLLECTION_STATUS = "blacklist-collection-command";
    public static final String OSUPDATE_COLLECTION_STATUS = "osupdate-collection-command";
    public static final String SEQUENTIAL_COMMAND = "sequential-command";
    public static final String AGENT_UPGRADE = "agent-upgrade-queue";
    public static final String OTHERS = "other-data";
    public static final String ASSIGN_USER = "assign-user";
    public static final String MDM_COMMON_QUEUE = "mdm-common";
    public static final String MDM_AUDIT_LOG_QUEUE = "mdm-audit-log";
    public static final String SYNC_CONFIGURATIONS_PROCESSOR = "sync-configurations-processor";
    public static final String APP_UPDATE_POLICY = "app-update-policy";
    public static final String APP_ASSIGNMENT_QUEUE = "app-assignment-queue";
    public static final String TEM_ASYNC_QUEUE = "tem-async-queue";
    public static final String HISTORY_DATA_BACKUP_QUEUE = "mdm-history-data-backup";
    public static final String GOOGLE_MGMT_API_PROCESSOR = "google-mgmt-api-processor";
    public static final String DEVICE_EVENT_LISTENER_QUEUE = "device-event-listener-data";
    public static final String QUEUE_MDM_DATA_SYNC ="mdm-data-sync";
    
    /**
     * Per-platform command queue types use the band 100 to 112; the message queue types below sit
     * 20 above the command type with the same last digit, so iOS 100 becomes 120 and Android 101
     * becomes 121.
     */
    public static final int IOS_COMMAND_QUEUE_TYPE = 100;
    public static final int ANDROID_COMMAND_QUEUE_TYPE = 101;
    public static final int SAFE_COMMAND_QUEUE_TYPE = 102;
    public static final int WINDOWS_PHONE_COMMAND_QUEUE_TYPE = 103;
    public static final int NATIVE_COMMAND_QUEUE_TYPE = 104;
    public static final int ADMIN_COMMAND_QUEUE_TYPE = 105;
    public static final int CHROME_INSERVER_CLIENT_COMMAND_QUEUE_TYPE = 106;
    public static final int MAC_ONLY_COMMAND_QUEUE_TYPE = 107;
    public static final int APPLE_CHECKIN_QUEUE_TYPE=108;
    public static final int IOS_ENROLLMENT_WAKEUP_RETRY_QUEUE_TYPE=109;
    public static final int IOS_DECLARATIVE_QUEUE_TYPE=110;
    public static final int ASYNC_QUEUE_ACTIONS =112;
    /**
     * Declared after 112 but valued 111; only the values tell the types apart, so declaration
     * order carries no meaning.
     */
    public static final int IOS_DEVICE_INFORMATION_WAKEUP_RETRY_QUEUE_TYPE=111;

    public static final int IOS_APP_CLIENT_MSG_QUEUE_TYPE = 120;
    public static final int ANDROID_MSG_QUEUE_TYPE = 121;
    public static final int SAFE_MSG_QUEUE_TYPE = 122;
    public static final int WINDOWS_APP_CLIENT_MSG_QUEUE_TYPE = 123;
    public static final int NATIVE_MSG_QUEUE_TYPE = 124;
    public static final int ADMIN_MSG_QUEUE_TYPE = 125;
    public static final int CHROME_INSERVER_CLIENT_MSG_QUEUE_TYPE = 126;
    
    /**
     * App-client command types sit 40 above the command type with the same last digit: iOS 100
     * becomes 140 and Windows 103 becomes 143.
     */
    public static final int IOS_APP_CLIENT_COMMAND_QUEUE_TYPE = 140;
    public static final int WINDOWS_APP_CLIENT_COMMAND_QUEUE_TYPE = 143;

    /**
     * These category IDs are boxed Integer, unlike the int queue types, so compare them with
     * equals; == on Integer compares references and only reliably matches for cached small values.
     */
    public static final Integer ENROLLMENT_DATA_ID = 1;
    public static final Integer SECURITY_DATA_ID = 2;
    public static final Integer PASSIVE_EVENTS_ID = 3;
    public static final Integer ACTIVE_EVENTS_ID = 4;
    public static final Integer ASSET_DATA_ID = 5;
    public static final Integer PROFILE_COLLECTION_STATUS_ID = 6;
    public static final Integer APP_COLLECTION_STATUS_ID = 7;
    public static final Integer BLACKLIST_COLLECTION_STATUS_ID = 8;
    public static final Integer OSUPDATE_COLLECTION_STATUS_ID = 9;
    public static final Integer SEQUENTIAL_COMMAND_ID = 10;
    public static final Integer AGENT_UPGRADE_ID = 11;
    /**
     * Declared as a primitive int, not Integer, so unlike the IDs around it it compares by value
     * with ==.
     */
    public static final int DISCOVERED_APP_DATA = 48;
    
    public static final Integer OTHERS_ID = 12;

    /**
     * Association types come in pairs, an even value to associate and the next odd value to
     * disassociate: device 160 and 161, user 162 and 163, group 164 and 165.
     */
    public static final int DEVICE_ASSOCIATION_QUEUE_TYPE = 160;
    public static final int DEVICE_DISASSOCIATION_QUEUE_TYPE = 161;
    public static final int USER_ASSOCIATION_QUEUE_TYPE = 162;
    public static final int USER_DISASSOCIATION_QUEUE_TYPE = 163;
    public static final int GROUP_ASSOCIATION_QUEUE_TYPE = 164;
    public static final int GROUP_DISASSOCIATION_QUEUE_TYPE = 165;
    public static final int INV_SETTINGS_COMMAND_QUEUE_TYPE = 166;
    /**
     * Audit queue types use the 200 band, running 200 to 205, with 203 taken by the app update
     * policy type.
     */
    public static final int PROFILE_DISTRIBUTION_AUDIT_QUEUE_TYPE = 200;
    public static final int APP_DISTRIBUTION_AUDIT_QUEUE_TYPE = 201;
    public static final int ANNOUNCEMENT_AUDIT_QUEUE_TYPE = 202;
    public static final int TELECOM_EXPENSE_AUDIT_QUEUE_TYPE = 204;
    public static final int APP_UPDATE_POLICY_QUEUE_TYPE = 203;
    public static final int BLACKLIST_WHITELIST_QUEUE_TYPE = 205;
    public static final int DEVICE_RENAME_COMMAND_QUEUE_TYPE = 166;
    /**
     * User-assignment types use the 300 band.
     */
    public static final int ASSIGN_USER_QUEUE_TYPE = 300;
    public static final int MSP_MIG_CHANGE_USER_QUEUE_TYPE = 301;
    public static final int AD_USER_DELETED_QUEUE_TYPE = 167;

    public static final int AUTH_TOKEN_CHECK_IN_QUEUE_TYPE = 900;

    // DB Clean up queue types for locations and device alerts
    public static final int LOCATION_DATA_CLEAN_UP = 401;
    public static final int DEVICE_ALERT_DATA_CLEAN_UP = 402;
    /**
     * TEM policy types use the 600 band, 601 for association and 602 for recomputation.
     */
    public static final int TEM_POLICY_ASSOCIATION_QUEUE_TYPE = 601;
    public static final int TEM_POLICY_RECOMPUTATION_QUEUE_TYPE = 602;
    /**
     * These continue the 400 band begun by the clean-up types 401 and 402.
     */
    public static final int UEM_RPC_REQUEST = 403;
    public static final int DEVICE_EVENT_LISTENER_QUEUE_TYPE = 404;
}
