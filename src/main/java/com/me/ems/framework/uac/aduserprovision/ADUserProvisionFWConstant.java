/*
 * Collects the string keys and integer codes used by AD user provisioning into nested holder
 * classes, one per concern. These cover comparison results, alert ids, security-group map keys,
 * user-management parameter names, sync-setting fields and actions, group types, and the
 * sync-configured status. SyncStatus is the only type with behaviour: it maps stored integer ids
 * back to enum constants through a lookup table built lazily on first use.
 */
package com.me.ems.framework.uac.aduserprovision;

import java.util.HashMap;
import java.util.Map;

public class ADUserProvisionFWConstant {

    /**
     * Value that isFeatureApplicable matches against UserMgmtParams.PARAMS_NAME; renaming it
     * changes which stored row gates the feature.
     */
    public static final String IS_AD_USER_PROVISIONING_FEATURE_APPLICABLE = "isAdUserProvisioningFeatureApplicable";

    public static class Compare {

        /**
         * The codes are distinct integers, so a result can be matched against exactly one of them.
         */
        public static final int NOT_EQUAL = -1;
        public static final int EQUAL = 0;
        public static final int MODIFIED = 1;
        public static final int ADDED = 2;
        public static final int REMOVED = 3;
    }

    public static class UserAlert {

        /**
         * Stored as boxed Long objects outside the small cached range, so compare them with equals
         * rather than ==.
         */
        public static final Long AD_USER_PROVISION_SYNC_SUMMARY = 11140L;
        public static final Long LICENSE_LIMIT_ALERT = 11141L;
        public static final Long LICENSE_LIMIT_REACHED_ALERT = 11142L;
        public static final Long AD_USER_PROVISION_SYNC_SUMMARY_UPTO_DATE = 11143L;
    }

    public static class AdSecurityGroups {

        /**
         * The name, objectGUID and distinguishedName values equal the literal keys that
         * updateSecGroupChanges reads from group maps, so these must stay in step with those
         * literals.
         */
        public static final String NAME = "name";
        public static final String DOMAIN_NAME = "domainName";
        public static final String GUID = "objectGUID";
        public static final String DISTINGUISHED_NAME = "distinguishedName";
        public static final String ROLE_ID = "roleID";
        public static final String GROUP_ID = "groupID";
        public static final String LOGIN_USER_BELONG_TO_SAME_GROUP = "loggedInUserBelongsToSameGroup";
    }

    public static class UserMgmtParams {

        /**
         * Parameter names for user-management settings; changing a value changes which stored
         * entry is read or written.
         */
        public static final String AD_USER_PROVISION_SYNC_TASK_OPTIONS_KEY = "AdUserProvisionSyncTaskOptions";
        public static final String ADD_OR_REMOVE_USER_TASK_IN_PROGRESS = "AdUserProvisionAddOrRemoveUserInProgress";
        public static final String IS_AD_USER_SYNC_IN_PROGRESS = "isAdUserSyncInProgress";
        public static final String INITIATE_ADD_OR_REMOVE_USER_UPDATE_SYNC_STATUS = "AdUserProvisionAddOrRemoveUserAndUpdateSyncStatus";
        public static final String INITIATE_ADD_OR_REMOVE_USERS = "initiateAddOrRemoveUsers";
        public static final String UPDATE_ADD_OR_REMOVE_COMPLETION_STATUS = "updateAddOrRemoveCompletionStatus";
        public static final String INITIATE_IDPS_SYNC = "initiateIdpsSync";
    }

    public static class SyncSettings {

        public static final String ID = "id";
        public static final String TIME_ZONE = "timeZone";
        public static final String CURRENT_SYNC_STATUS = "currentSyncStatus";
        public static final String SYNC_START_TIME = "syncStartTime";
        public static final String SYNC_FREQUENCY = "syncFrequency";
        public static final String LAST_SYNC_TIME = "lastSyncTime";
        public static final String LAST_SYNC_TIME_STR = "lastSyncTimeStr";
        public static final String LAST_SUCCESSFULLY_SYNC_TIME = "lastSuccessfullySyncTime";
        public static final String LAST_SUCCESSFULLY_SYNC_TIME_STR = "lastSuccessfullySyncTimeStr";
        public static final String LAST_SYNC_STATUS = "lastSyncStatus";
        public static final String NEXT_SYNC_TIME = "nextSyncTime";
        public static final String NEXT_SYNC_TIME_STR = "nextSyncTimeStr";
        public static final String IS_SYNC_FROM_DB = "isSyncFromDb";
        public static final String USER_ADDITION_ACTION = "userAdditionAction";
        public static final String USER_DELETION_ACTION = "userDeletionAction";
        public static final String ADMIN_APPROVAL_NEEDED = "adminApprovalNeeded";
        public static final String ADDED_BY = "addedBy";
        public static final String SYNC_STATUS_MESSAGE = "syncStatusMessage";
        public static final String ADMIN_POOL = "adminPool";

        public static class UserAdditionAction {
            /**
             * In both the addition and the deletion action sets, 0 means the action is disabled.
             */
            public static final int DISABLED = 0;
            public static final int ADD_USER_AND_NOTIFY = 1;
            public static final int NOTIFY = 2;
        }

        public static class UserDeletionAction {
            public static final int DISABLED = 0;
            public static final int DELETE_AD_USER = 1;
            public static final int DISABLE_AD_USER = 2;
        }

        /**
         * The ids are not contiguous (ERROR is 5), so ordinal() cannot stand in for the id; the
         * conversion goes through getCurrentSyncStatus.
         */
        public enum SyncStatus {
            UNDEFINED(-1, "UNDEFINED"), YET_TO_START(0, "YET_TO_START"), IN_PROGRESS(1, "IN_PROGRESS"),
            COMPLETED(2, "COMPLETED"), ERROR(5, "ERROR");

            /**
             * Volatile, so a thread that sees a non-null map also sees it fully built.
             */
            private static volatile Map<Integer, SyncStatus> currentSyncStatusMap;
            private final int id;
            private final String value;

            SyncStatus(int id, String value) {
                this.id = id;
                this.value = value;
            }

            /**
             * Copies the field to a local variable, builds the map if it is null, then publishes
             * it. Concurrent first calls may each build a map, but every build holds the same
             * entries and none is changed after publishing, so the result is the same. For
             * example, 5 gives ERROR, while unknown ids such as 3 or 4 give UNDEFINED.
             */
            public static SyncStatus getCurrentSyncStatus(int id) {
                Map<Integer, SyncStatus> statusMap = currentSyncStatusMap;
                if (statusMap == null) {
                    statusMap = new HashMap<>();
                    for (SyncStatus syncStatus : SyncStatus.values()) {
                        statusMap.put(syncStatus.getId(), syncStatus);
                    }
                    currentSyncStatusMap = statusMap;
                }
                return statusMap.getOrDefault(id, SyncStatus.UNDEFINED);
            }

            public int getId() {
                return id;
            }

            public String getValue() {
                return value;
            }
        }
    }

    public static class GroupType {

        public static final int CUSTOM_GROUP = 1;
        public static final int MDM_GROUP = 2;
        public static final int NETWORK_DEVICE = 3;
    }

    public static class ADUserSyncSettings {
        public static final String IS_AD_USER_SYNC_CONFIGURED = "isADUserSyncConfigured";
        /**
         * The values isADUserSyncConfigured stores under IS_AD_USER_SYNC_CONFIGURED. CONFIGURED is
         * 0, so callers must not read 0 as "unset" or false.
         */
        public static final int AD_USER_SYNC_CONFIGURED = 0;
        public static final int AD_USER_SYNC_NOT_CONFIGURED = 1;
        public static final int AD_USER_SYNC_NOT_APPLICABLE = 2;
    }
}
