/*
 * Holds the string keys that ApiFactoryProvider passes to getImplClassInstance. Each value repeats
 * its field name, and it is the value, not the field name, that ProductClassLoader looks up and
 * that the INSTANCES cache is keyed by. Two fields with equal values would therefore share one
 * cached object. Changing a value detaches its getter from any settings written under the old key.
 */
package com.me.devicemanagement.framework.server.factory;

/**
 * The settings keys under which ApiFactoryProvider finds the implementation class of each framework API (see
 * product-implementations.properties). The value is the constant's own name.
 */
public class FactoryConstants {

    /**
     * Read by getFileAccessAPI, which returns null when the key is unset.
     */
    public static final String DM_FILE_ACCESS_API_CLASS = "DM_FILE_ACCESS_API_CLASS";

    public static final String DM_CACHE_ACCESS_API_CLASS = "DM_CACHE_ACCESS_API_CLASS";

    public static final String DM_UTIL_ACCESS_API_CLASS = "DM_UTIL_ACCESS_API_CLASS";

    public static final String DM_AUTH_UTIL_ACCESS_API_CLASS = "DM_AUTH_UTIL_ACCESS_API_CLASS";

    public static final String DM_SCHEDULER_API_CLASS = "DM_SCHEDULER_API_CLASS";

    /**
     * Read by getCryptoAPI; only the first class name configured for the key is built.
     */
    public static final String DM_CRYPTO_API_CLASS = "DM_CRYPTO_API_CLASS";

    public static final String DM_INTEGRATION_UTIL_API_CLASS = "DM_INTEGRATION_UTIL_API_CLASS";

    /**
     * Read by getIntegrationDMAPI, which casts the result to RestAPIOptionals.
     */
    public static final String DM_INTEGRATION_DM_API_CLASS = "DM_INTEGRATION_DM_API_CLASS";

    /**
     * Chosen by getApiKeyValidations(false). DM_INTEGRATION_API_KEY_VALIDATION_CLASS is the true
     * branch, and each key caches its own object.
     */
    public static final String DM_API_KEY_VALIDATION_CLASS = "DM_API_KEY_VALIDATION_CLASS";

    public static final String DM_EPM_PATCH_UTIL_API_CLASS = "DM_EPM_PATCH_UTIL_API_CLASS";

    public static final String DM_PATCH_DB_API_CLASS = "DM_PATCH_DB_API_CLASS";

    public static final String DM_INTEGRATION_API_KEY_VALIDATION_CLASS = "DM_INTEGRATION_API_KEY_VALIDATION_CLASS";

    public static final String DM_CLOUD_ZOHOONE_API_CLASS = "DM_CLOUD_ZOHOONE_API_CLASS";

    public static final String DM_USER_HANDLER_API_CLASS = "DM_USER_HANDLER_API_CLASS";

    public static final String DM_FILE_SERVE_AUTHORIZATION_API_CLASS = "DM_FILE_SERVE_AUTHORIZATION_API_CLASS";

    public static final String DM_MICS_CUSTOM_FEATURE_API_CLASS = "DM_MICS_CUSTOM_FEATURE_API_CLASS";

    public static final String DM_ROCKS_API_CLASS = "DM_ROCKS_API_CLASS";

    /**
     * Read by getModifyQueryAPI for the changes to the usage tracking queries.
     */
    public static final String DM_MODIFY_QUERY_API_CLASS = "DM_MODIFY_QUERY_API_CLASS";

    public static final String DM_STORAGE_API_CLASS = "DM_STORAGE_API_CLASS";

    public static final String DM_DEMO_UTIL_API_CLASS = "DM_DEMO_UTIL_API_CLASS";

    public static final String DM_SERVER_SETTINGS_API_CLASS = "DM_SERVER_SETTINGS_API_CLASS";

    public static final String DM_MAIL_SETTING_API_CLASS = "DM_MAIL_SETTING_API_CLASS";

    public static final String DM_ANALYTICS_PLUS_DELETION_HANDLING_API_CLASS = "DM_ANALYTICS_PLUS_DELETION_HANDLING_API_CLASS";

    public static final String DM_FOS_API_CLASS = "DM_FOS_API_CLASS";

    public static final String DM_MDM_DC_INTEGRATION_UTIL_API_CLASS = "DM_MDM_DC_INTEGRATION_UTIL_API_CLASS";

    public static final String DM_DC_SDP_REQUEST_API_CLASS = "DM_DC_SDP_REQUEST_API_CLASS";

    public static final String DM_CERTIFICATE_MANAGER_API_CLASS = "DM_CERTIFICATE_MANAGER_API_CLASS";

    public static final String DM_COMPONENT_PPM_API_CLASS = "DM_COMPONENT_PPM_API_CLASS";

    public static final String DM_AD_USER_PROVISIONING_API_CLASS = "DM_AD_USER_PROVISIONING_API_CLASS";

    public static final String DM_SUPPORT_TYPE_DETECTOR_API_CLASS = "DM_SUPPORT_TYPE_DETECTOR_API_CLASS";
    /**
     * Read by getSupportTabAPI; the key above feeds getSupportTypeDetectorAPI.
     */
    public static final String DM_SUPPORT_TAB_API_CLASS = "DM_SUPPORT_TAB_API_CLASS";

    public static final String DM_BUILD_VERSION_API_CLASS = "DM_BUILD_VERSION_API_CLASS";

    public static final String DM_GENERAL_LICENSE_API_CLASS = "DM_GENERAL_LICENSE_API_CLASS";

    public static final String DM_DC_LICENSE_API_CLASS = "DM_DC_LICENSE_API_CLASS";

    public static final String DM_MDM_LICENSE_API_CLASS = "DM_MDM_LICENSE_API_CLASS";

    public static final String DM_OSD_LICENSE_API_CLASS = "DM_OSD_LICENSE_API_CLASS";

    public static final String DM_SECURITY_SETTINGS_SERVICE_CLASS = "DM_SECURITY_SETTINGS_SERVICE_CLASS";

    public static final String DM_EVALUATOR_API_CLASS = "DM_EVALUATOR_API_CLASS";

    public static final String DM_PUSH_NOTIFICATION_API_CLASS = "DM_PUSH_NOTIFICATION_API_CLASS";

    /**
     * With this key unset, getAlertsInterface still returns an object, built from the interface's
     * default methods.
     */
    public static final String DM_ALERTS_INTERFACE_CLASS = "DM_ALERTS_INTERFACE_CLASS";

    public static final String DM_SERVER_METRACKING_ACTION_CLASS = "DM_SERVER_METRACKING_ACTION_CLASS";

    /**
     * An unset value here makes getEventLoggerAPI return null, unlike the defaulted keys further
     * down.
     */
    public static final String DM_EVENT_LOGGER_API_CLASS = "DM_EVENT_LOGGER_API_CLASS";

    public static final String DM_SECURITY_ADDON_LICENSE_API_CLASS = "DM_SECURITY_ADDON_LICENSE_API_CLASS";
    /**
     * This key and the next two, plus DM_IDPS_API_CLASS and
     * DM_SEARCH_PRODUCT_SPECIFIC_HANDLER_CLASS, are optional. The provider falls back to a
     * built-in object when they give null or an object of the wrong type.
     */
    public static final String DM_SEC_ONLINE_LOG_API_CLASS = "DM_SEC_ONLINE_LOG_API_CLASS";
    public static final String DM_COMMON_UPDATES_API_CLASS = "DM_COMMON_UPDATES_API_CLASS";
    public static final String DM_AUTH_KEY_HANDLER_API_CLASS = "DM_AUTH_KEY_HANDLER_API_CLASS";
    /**
     * Read by getBulkUserAPI. DM_BULK_USER_DELETION_QUEUE_API_CLASS below is a separate key, used
     * for the deletion of one queued user.
     */
    public static final String DM_BULK_USER_API_CLASS = "DM_BULK_USER_API_CLASS";

    public static final String DM_BULK_USER_DELETION_QUEUE_API_CLASS = "DM_BULK_USER_DELETION_QUEUE_API_CLASS";
    public static final String DM_PASSWORD_POLICY_UTIL_CLASS = "DM_PASSWORD_POLICY_UTIL_CLASS";
    public static final String DM_USER_ACCOUNT_POLICY_UTIL_CLASS = "DM_USER_ACCOUNT_POLICY_UTIL_CLASS";
    public static final String DM_USER_ACTION_UTIL_CLASS = "DM_USER_ACTION_UTIL_CLASS";
    /**
     * Without a usable class under this key, getIdPsAPI returns a lambda that answers null.
     */
    public static final String DM_IDPS_API_CLASS = "DM_IDPS_API_CLASS";
    public static final String DM_SEARCH_PRODUCT_SPECIFIC_HANDLER_CLASS = "DM_SEARCH_PRODUCT_SPECIFIC_HANDLER_CLASS";
    /**
     * The isSDP flag of getFetchOrAddAndFetchAPICredentials selects this key when false and the
     * next key when true.
     */
    public static final String DM_FETCH_API_CREDENTIALS_CLASS = "DM_FETCH_API_CREDENTIALS_CLASS";
    public static final String DM_SDP_FETCH_API_CREDENTIALS_CLASS = "DM_SDP_FETCH_API_CREDENTIALS_CLASS";
}
