/*
 * Shared names for the offline metadata feature: table and column names, parameter keys, map keys
 * for status responses, and schedule type values.
 */
package com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.constants;

public class LinuxPackageManagerConstants {
    public static final String OFFLINE_META_PARAMS_TABLE = "OfflineMetaParams";
    public static final String OFFLINE_META_PARAMS_PARAM_NAME_COL = "PARAM_NAME";
    public static final String OFFLINE_META_PARAMS_PARAM_VALUE_COL = "PARAM_VALUE";
    public static final String IS_LINUX_PLATFORM_EXIST = "IS_LINUX_PLATFORM_EXIST";
    public static final String FLAVORS_IN_NETWORK = "FLAVORS_IN_NETWORK";
    public static final String GPG_VERIFICATION_APPLICABLE_FLAVORS = "GPG_VERIFICATION_APPLICABLE_FLAVORS";
    public static final String GPG_VERIFICATION_KEYSERVER_URL = "GPG_VERIFICATION_KEYSERVER_URL";

    /**
     * Numeric download status codes, one distinct value per state, so code should compare against
     * these constants rather than literals.
     */
    public static final int YET_TO_DOWNLOAD = 224;
    public static final int IN_PROGRESS = 220;
    public static final int FAILED = 223;
    public static final int SUCCESS = 222;

    /**
     * Keys for the entries of a download status map, such as who started the sync, the start time,
     * the overall status and the per-flavor status.
     */
    public static final String SYNC_INITIATED_BY = "syncInitiatedBy";
    public static final String DOWNLOAD_START_TIME = "offlinemetaDownloadStartTime";
    public static final String DOWNLOAD_STATUS = "offlineMetaDownloadStatus";
    public static final String LAST_SUCCESSFUL_UPDATE = "lastSuccessfulUpdate";
    public static final String LAST_UPDATE_TIME = "lastOfflinMetaUpdateTime";
    public static final String FLAVOR_WISE_STATUS = "flavorWiseStatus";

    public static final String IN_PROGRESS_STRING = "inProgress";

    /**
     * SCHEDULE_TYPE is the key, and the two values after it tell an on-demand download from a
     * scheduled one.
     */
    public static final String SCHEDULE_TYPE = "SCHEDULE_TYPE";
    public static final String ON_DEMAND_DOWNLOAD = "ON_DEMAND_DOWNLOAD";
    public static final String SCHEDULED_DOWNLOAD = "SCHEDULED_DOWNLOAD";
}
