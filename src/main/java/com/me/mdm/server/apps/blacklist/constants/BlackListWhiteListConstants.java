/*
 * Holds the string and int constants for the app block/allow feature: map keys, event-log message
 * keys, filter and payload codes, and JSON property names. In the event-log handler, the three
 * top-level keys label the maps returned together by one lookup. The event keys become event
 * remarks. Several Properties values name fields of the queued event JSON, and some of those
 * fields are read through literal strings equal to these values.
 */
package com.me.mdm.server.apps.blacklist.constants;

import com.me.mdm.api.APIConstants;

public class BlackListWhiteListConstants {

    /**
     * Keys of the one result map that returns the app-to-resources, app-to-user and app-to-name
     * maps together; a caller must use the same constant to get each map back out.
     */
    public static final String APP_RES_MAP = "appToRes";
    public static final String APP_USER_MAP = "appToUser";
    public static final String APP_NAME_MAP = "appNameMap";

    public static class EventConstants {

        /**
         * Message keys passed as the remarks argument of the event-log call; the "all devices"
         * pair is used for API requests, the "specific groups and devices" pair for queued
         * association events.
         */
        public static final String APP_BLACKLISTED_FOR_ALL_DEVICES = "dc.mdm.actionlog.inv.blocklist_app_marked";
        public static final String APP_BLACKLISTED_FOR_SPECIFIC_GROUPS_AND_DEVICES = "dc.mdm.actionlog.inv.blocklist_app_marked_for_some_groups_devices";
        public static final String APP_WHITELISTED_FOR_ALL_DEVICES = "dc.mdm.actionlog.inv.allowedlist_app_marked";
        public static final String APP_WHITELISTED_FOR_SPECIFIC_GROUPS_AND_DEVICES = "dc.mdm.actionlog.inv.allowedlist_app_marked_for_some_groups_devices";
    }

    public static class FilterConstants {

        public static final String MDM_DISTRIBUTED_FILTER = "1";
        public static final String USER_INSTALLED_FILTER = "2";
        public static final String OS_INSTALLED_FILTER = "3";
    }

    public static class PayLoadConstants {

        public static final int INSTALLED_APPS_FILTER = 0;
        public static final int ENTIRE_BLOCKED_APPS = 1;
        public static final int ENTIRE_ALLOWED_APPS = 2;
        public static final int BLOCK_UNSUCCESSFUL_APPS = 3;
        public static final int BLOCK_PENDING_APPS_FILTER = 4;
        public static final int BLOCKED_APPS_FILTER = 5;
    }

    public static class Properties   {

        public static final String IS_BLACKLIST_WHITELIST_CONFIG = "isBlackListWhiteListAppConfig";
        public static final String ASSOCIATED_USER_NAME = "associatedUserName";
        /**
         * Field inside each profile's properties map that names the user who made the association.
         */
        public static final String ASSOCIATED_BY_USER_NAME = "associatedByUserName";
        public static final String LOGGED_ON_USER_ID = "loggedOnUser";
        public static final String ASSOCIATION = "association";
        public static final String GROUP = "isGroup";
        public static final String CUSTOMER_ID = "customerId";
        public static final String EVENT_TIME_STAMP = "eventTimeStamp";
        /**
         * Read from the queued JSON only when it carries no associated user name, to work out a
         * user per collection.
         */
        public static final String PROFILE_COLLN_MAP = "profileCollectionMap";
        public static final String RES_COLLN_MAP = "resCollnMap";
        public static final String RESOURCE_LIST = "resourceList";
        public static final String DEVICE_LIST = "DeviceList";
        public static final String ASSOCIATED_DEVICE_LIST = "associatedDeviceList";
        public static final String PROFIL_PROPERTIES = "profileProperties";
    }
    public static class ApiConstants extends APIConstants {

        /**
         * The same field name that the request-based logging path reads from the message body.
         */
        public static final String APP_GROUP_IDS = "app_group_ids";
    }
    
    public static class CommonConstants {

        public static final String USER_NAME = "UserName";
    }
}
