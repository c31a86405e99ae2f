/*
 * Holds the constants for AD user sync: REST sub-paths, versioned vendor media types for responses
 * and request bodies, property keys for scheduling the sync task, and status codes for whether
 * sync is configured. Every member is a static final String or int, so the class holds no state.
 * It extends the framework's SyncSettings class, so callers reach the inherited static members and
 * these through one class name.
 */
package com.me.dc.uac.core.aduserprovision;

import com.me.ems.framework.uac.aduserprovision.ADUserProvisionFWConstant;

public class ADUserSyncSettingsConstant extends ADUserProvisionFWConstant.SyncSettings {

    //API specific constants
    public static class Path {

        /**
         * Relative sub-paths, each with a leading slash. GROUP_SETTINGS_PRE_CHECK is
         * GROUP_SETTINGS plus "/preCheck", so changing one path means changing the other.
         */
        public static final String SETTINGS = "/settings";
        public static final String AUTOMATIC_AD_USERS_COUNT = "/automaticADUsersCount";
        public static final String IS_AD_USER_SYNC_CONFIGURED = "/isADUserSyncConfigured";
        public static final String GROUPS = "/groups";
        public static final String GROUP_SETTINGS = "/securityGroupSettings";
        public static final String SYNC = "/sync";
        public static final String USERS_APPROVE = "/users/approve";
        public static final String UNAPPROVED_USERS = "/users/unapproved";
        public static final String GROUP_SETTINGS_PRE_CHECK = "/securityGroupSettings/preCheck";
    }

    public static class Produces {

        /**
         * Each media type has the form application/<name>.v1+json, so the version is part of the
         * type string and a new version needs a new constant.
         */
        public static final String IS_ADUSER_SYNC_CONFIGURED_V_1_JSON = "application/isADUserSyncConfigured.v1+json";
        public static final String SYNC_SETTINGS_DETAILS = "application/adUserSyncSettings.v1+json";
        public static final String AUTOMATIC_AD_USERS_COUNT = "application/automaticADUsersCount.v1+json";
        /**
         * This is the same string as Consumes.SYNC_SETTINGS_ADD_OR_UPDATE, so one type names both
         * the request body and the response; editing only one splits them.
         */
        public static final String SYNC_SETTINGS_ADD_OR_UPDATE = "application/adUserSyncSettingsAddOrUpdate.v1+json";

        public static final String AD_SECURITY_GROUPS_LIST = "application/adSecurityGroupsList.v1+json";
        public static final String AD_SECURITY_GROUPS_SETTINGS_DETAILS = "application/adSecurityGroupsSettings.v1+json";
        /**
         * These two match the Consumes constants of the same names character for character.
         */
        public static final String AD_SECURITY_GROUPS_SETTINGS_ADD_OR_UPDATE = "application/adSecurityGroupsSettingsAddOrUpdate.v1+json";
        public static final String AD_SECURITY_GROUPS_SETTINGS_DELETE = "application/adSecurityGroupsSettingsDelete.v1+json";

        public static final String SYNC = "application/syncDetails.v1+json";

        public static final String UNAPPROVED_USERS = "application/unApprovedUsers.v1+json";
        /**
         * Same value as Consumes.APPROVE_USERS.
         */
        public static final String APPROVE_USERS = "application/approveUsers.v1+json";

        public static final String GROUPS_SYNC_STATUS = "application/groupsSyncStatus.v1+json";


    }

    public static class Consumes {

        /**
         * Matches Produces.SYNC_SETTINGS_ADD_OR_UPDATE; keep the two equal if either changes.
         */
        public static final String SYNC_SETTINGS_ADD_OR_UPDATE = "application/adUserSyncSettingsAddOrUpdate.v1+json";
        public static final String SYNC_SETTINGS_DISABLE = "application/adUserSyncSettingsDisable.v1+json";


        public static final String AD_SECURITY_GROUPS_ADDITION = "application/adSecurityGroupsAddition.v1+json";
        public static final String AD_SECURITY_GROUPS_DELETE = "application/adSecurityGroupsDelete.v1+json";
        public static final String AD_SECURITY_GROUPS_SETTINGS_ADD_OR_UPDATE = "application/adSecurityGroupsSettingsAddOrUpdate.v1+json";
        public static final String AD_SECURITY_GROUPS_SETTINGS_DELETE = "application/adSecurityGroupsSettingsDelete.v1+json";

        public static final String APPROVE_USERS = "application/approveUsers.v1+json";

        /**
         * Pairs with Path.GROUP_SETTINGS_PRE_CHECK.
         */
        public static final String AD_SECURITY_GROUPS_SETTINGS_PRE_CHECK = "application/adSecurityGroupsSettingsPreCheck.v1+json";
    }

    public static class Scheduler {

        /**
         * Property key names for the sync schedule. Spellings differ in style ("schType",
         * "skip_missed_schedule"), and keys only match by exact text, so copy them as written.
         */
        public static final String WORK_ENGINE_ID = "workEngineId";
        public static final String WORKFLOW_NAME = "workflowName";
        public static final String SCHEDULER_NAME = "schedulerName";
        public static final String TASK_NAME = "taskName";
        public static final String CLASS_NAME = "className";
        public static final String DESCRIPTION = "description";

        public static final String OWNER = "owner";
        public static final String SCHEDULE_TYPE = "schType";
        public static final String TIME = "time";
        public static final String SKIP_MISSED_SCHEDULE = "skip_missed_schedule";
        public static final String DATE = "date";
        public static final String START_DATE = "startDate";
        public static final String OPERATION_TYPE = "operationType";
        public static final String TIME_PERIOD = "timePeriod";
        /**
         * A fully qualified class name held as a plain string, so the compiler will not flag it if
         * that class is renamed or moved.
         */
        public static final String AD_USER_SYNC_TASK_CLASS_NAME = "com.adventnet.sym.server.admin.task.ADUserSyncTask";
        public static final String UNIT_OF_TIME = "unitOfTime";



    }


    /**
     * Same text as Path.IS_AD_USER_SYNC_CONFIGURED without the leading slash.
     */
    public final static String IS_AD_USER_SYNC_CONFIGURED = "isADUserSyncConfigured";

    public static final String AD_USER_SYNC_SCHEDULER = "ADUserSyncScheduler";
    public static final String AD_USER_SYNC_WORKFLOW = "ADUserSyncWorkflow";
    public static final String AD_USER_SYNC_TASK = "ADUserSyncTask";

    public static final String AD_SECURITY_GROUPS = "adSecurityGroups";

    /**
     * Three distinct status codes. Zero means configured, so an int left at its default of 0 reads
     * as configured rather than unset.
     */
    public static final int AD_USER_SYNC_CONFIGURED = 0;
    public static final int AD_USER_SYNC_NOT_CONFIGURED = 1;
    public static final int AD_USER_SYNC_NOT_APPLICABLE = 2;
}
