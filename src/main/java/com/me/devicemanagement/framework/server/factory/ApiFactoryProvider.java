/*
 * Resolves each framework API to one object per settings key. A getter passes its key to
 * getImplClassInstance, which looks in the shared INSTANCES cache and, on a miss, asks
 * ProductClassLoader for the configured class names and builds the first one by reflection under a
 * single lock. Built objects stay cached until resetImplClassInstance drops the key, so every
 * getter using the same key shares one object. A creation failure is logged and gives null without
 * being cached, so the next call tries again. A few getters instead return a new object per call,
 * a fixed field, or a framework default when the key gives nothing usable.
 */
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.api.AnalyticsPlusDeletionHandlingAPI;
import com.me.devicemanagement.framework.server.api.DCSDPRequestAPI;
import com.me.devicemanagement.framework.server.api.DemoUtilAPI;
import com.me.devicemanagement.framework.server.api.EvaluatorAPI;
import com.me.devicemanagement.framework.server.api.SecurityAddonLicenseAPI;
import com.me.devicemanagement.framework.server.api.MDMDCIntegrationUtilAPI;
import com.me.devicemanagement.framework.server.api.MailSettingAPI;
import com.me.devicemanagement.framework.server.api.ServerSettingsAPI;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.authentication.DCUserHandlerAPI;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.cache.RocksAPI;
import com.me.devicemanagement.framework.server.eventlog.EventLogAPI;
import com.me.devicemanagement.framework.server.customersupport.SupportTypeDetectorAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.general.UtilAccessAPI;
import com.me.devicemanagement.framework.server.integration.IntegrationUtilAPI;
import com.me.devicemanagement.framework.server.metrack.MICSCustomFeatureAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.security.CryptoAPI;
import com.me.devicemanagement.framework.server.security.FileServeAuthorizationAPI;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationAPI;
import com.me.devicemanagement.framework.server.storage.DMStorageApi;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.devicemanagement.framework.server.zohoone.DCCloudZohoOneAPI;
import com.me.ems.framework.common.core.BuildVersionAPI;
import com.me.ems.framework.common.factory.AlertsInterface;
import com.me.ems.framework.metracking.core.ServerMETrackingAction;
import com.me.devicemanagement.framework.webclient.search.SuggestSearchHandler;
import com.me.ems.framework.security.certificate.CertificateManagerAPI;
import com.me.ems.framework.server.api.ComponentPPMApi;
import com.me.ems.framework.server.api.FOSAPI;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionAPI;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out the implementations of the framework's API interfaces. Each getter names a settings key; the class
 * set for the key (see ProductClassLoader) is created once, on first use, and the same instance is handed out
 * after that. A key that is not set gives null.
 */
public class ApiFactoryProvider {

    private static final Logger LOGGER = Logger.getLogger(ApiFactoryProvider.class.getName());

    /**
     * Keyed by settings key. Only successful creations are stored, because ConcurrentHashMap
     * rejects null values, so a key with no class or a failing class is looked up again on every
     * call.
     */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    /**
     * The instance of the class set for the key: made through its static getInstance() where it has one, else
     * through its no-argument constructor.
     */
    public static Object getImplClassInstance(String settingsKey) {
        // ConcurrentHashMap would also reject a null key, so a null key is answered with null
        // before any lookup.
        if (settingsKey == null) {
            return null;
        }
        // Lock-free fast path: once a key is cached, callers never contend for the lock.
        Object instance = INSTANCES.get(settingsKey);
        if (instance != null) {
            return instance;
        }
        // Second check under the lock. Without it, two threads that both missed above would each
        // build an instance, and the later put would replace the first, leaving callers with
        // different objects. The lock is shared by all keys, so a slow constructor or getInstance
        // holds up first use of every other key. Java monitors are reentrant, so a constructor
        // that calls another getter on the same thread does not deadlock.
        synchronized (INSTANCES) {
            instance = INSTANCES.get(settingsKey);
            if (instance == null) {
                instance = createInstance(settingsKey);
                if (instance != null) {
                    INSTANCES.put(settingsKey, instance);
                }
            }
        }
        // Null here means either that nothing is configured or that creation failed; see
        // createInstance.
        return instance;
    }

    /** Forgets the instance made for the key, so the next getter makes a new one. */
    protected static void resetImplClassInstance(String settingsKey) {
        // Removal takes no lock. A thread that already read the old instance keeps using it, and
        // the next miss builds a fresh one through createInstance.
        INSTANCES.remove(settingsKey);
    }

    /**
     * Every failure here ends in null plus a log entry rather than an exception, so callers of the
     * getters must handle null.
     */
    private static Object createInstance(String settingsKey) {
        String[] classNames = ProductClassLoader.getMultiImplProductClass(settingsKey);
        // Example: a key absent from the settings gives null or an empty array here, logs a
        // WARNING naming the key, and makes the getter return null.
        if (classNames == null || classNames.length == 0) {
            LOGGER.log(Level.WARNING, "No implementation class is set for {0}", settingsKey);
            return null;
        }
        // Only the first configured name is used; any later names for the key are ignored.
        String className = classNames[0];
        try {
            Class<?> implClass = Class.forName(className);
            try {
                // getMethod finds only public methods, including inherited ones, and throws
                // NoSuchMethodException when none is public.
                Method getInstance = implClass.getMethod("getInstance");
                // The method must be declared by this very class, be static and take no
                // parameters. An inherited getInstance would hand back the superclass's object, so
                // it is passed over in favour of the constructor, as is an instance method of that
                // name.
                if (getInstance.getDeclaringClass() == implClass && Modifier.isStatic(getInstance.getModifiers()) && getInstance.getParameterCount() == 0) {
                    // Invoked with a null target because the method is static.
                    return getInstance.invoke(null);
                }
            } catch (NoSuchMethodException ex) {
                // no factory method: the constructor is used
            }
            // getDeclaredConstructor also finds non-public no-argument constructors, but
            // newInstance then fails with IllegalAccessException, which lands in the catch below.
            return implClass.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError ex) {
            // LinkageError covers a class whose dependencies are missing (NoClassDefFoundError) or
            // whose static initializer threw (ExceptionInInitializerError). Exceptions thrown by
            // getInstance or the constructor arrive wrapped as InvocationTargetException.
            LOGGER.log(Level.SEVERE, "Unable to create " + className + " for " + settingsKey, ex);
            return null;
        }
    }

    public static FileAccessAPI getFileAccessAPI() {
        // Plain-cast getters like this one return null when nothing is configured, and throw
        // ClassCastException when the configured class does not implement the interface. The
        // instanceof-based getters further down fall back to defaults instead.
        return (FileAccessAPI) getImplClassInstance(FactoryConstants.DM_FILE_ACCESS_API_CLASS);
    }

    /** A new backup writer (each remembers the file it last wrote). */
    public static com.me.devicemanagement.framework.server.util.BackUpUtil getBackUpUtil() {
        // Not cached: each call builds a new writer, so state one caller leaves in it is never
        // seen by another.
        return new com.me.devicemanagement.framework.server.util.BackUpUtil();
    }

    public static CacheAccessAPI getCacheAccessAPI() {
        return (CacheAccessAPI) getImplClassInstance(FactoryConstants.DM_CACHE_ACCESS_API_CLASS);
    }

    /** The API key validation for keys of integrations (true) or of users (false). */
    public static com.me.devicemanagement.framework.server.apikeymgmt.APIKeyValidationInterface getApiKeyValidations(boolean isIntegration) {
        // The two kinds use different keys, so each has its own cached instance. Even if both name
        // the same class, callers get two objects unless that class's getInstance returns one
        // shared object.
        return (com.me.devicemanagement.framework.server.apikeymgmt.APIKeyValidationInterface) getImplClassInstance(isIntegration
                ? FactoryConstants.DM_INTEGRATION_API_KEY_VALIDATION_CLASS : FactoryConstants.DM_API_KEY_VALIDATION_CLASS);
    }

    /** The server's patch settings. */
    public static com.me.devicemanagement.framework.server.api.EPMPatchUtilAPI getEPMPatchUtilAPI() {
        return (com.me.devicemanagement.framework.server.api.EPMPatchUtilAPI) getImplClassInstance(FactoryConstants.DM_EPM_PATCH_UTIL_API_CLASS);
    }

    /** The product's patch database. */
    public static com.me.devicemanagement.framework.server.api.PatchDBAPI getPatchDBAPI() {
        return (com.me.devicemanagement.framework.server.api.PatchDBAPI) getImplClassInstance(FactoryConstants.DM_PATCH_DB_API_CLASS);
    }

    /** The product's part of the REST API. */
    public static RestAPIOptionals getIntegrationDMAPI() {
        return (RestAPIOptionals) getImplClassInstance(FactoryConstants.DM_INTEGRATION_DM_API_CLASS);
    }

    /** Text values and hashes in the server's cache. */
    public static com.me.devicemanagement.framework.server.cache.RedisHashMap getRedisHashMap() {
        // Built per call rather than cached in INSTANCES.
        return new com.me.devicemanagement.framework.server.cache.RedisHashMap();
    }

    public static UtilAccessAPI getUtilAccessAPI() {
        return (UtilAccessAPI) getImplClassInstance(FactoryConstants.DM_UTIL_ACCESS_API_CLASS);
    }

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return (AuthUtilAccessAPI) getImplClassInstance(FactoryConstants.DM_AUTH_UTIL_ACCESS_API_CLASS);
    }

    public static SchedulerProviderInterface getSchedulerAPI() {
        return (SchedulerProviderInterface) getImplClassInstance(FactoryConstants.DM_SCHEDULER_API_CLASS);
    }

    public static CryptoAPI getCryptoAPI() {
        return (CryptoAPI) getImplClassInstance(FactoryConstants.DM_CRYPTO_API_CLASS);
    }

    public static IntegrationUtilAPI getIntegrationUtilAPI() {
        return (IntegrationUtilAPI) getImplClassInstance(FactoryConstants.DM_INTEGRATION_UTIL_API_CLASS);
    }

    public static DCCloudZohoOneAPI getDCCloudZohoOneAPI() {
        return (DCCloudZohoOneAPI) getImplClassInstance(FactoryConstants.DM_CLOUD_ZOHOONE_API_CLASS);
    }

    public static DCUserHandlerAPI getDCUserHandler() {
        return (DCUserHandlerAPI) getImplClassInstance(FactoryConstants.DM_USER_HANDLER_API_CLASS);
    }

    public static FileServeAuthorizationAPI getFileServeAuthorizationAPI() {
        return (FileServeAuthorizationAPI) getImplClassInstance(FactoryConstants.DM_FILE_SERVE_AUTHORIZATION_API_CLASS);
    }

    public static MICSCustomFeatureAPI getMicsCustomFeatureAPI() {
        return (MICSCustomFeatureAPI) getImplClassInstance(FactoryConstants.DM_MICS_CUSTOM_FEATURE_API_CLASS);
    }

    /** The product's changes to the usage tracking queries (none where no class is set). */
    public static com.me.devicemanagement.framework.server.metrack.DMQueryModifierAPI getModifyQueryAPI() {
        return (com.me.devicemanagement.framework.server.metrack.DMQueryModifierAPI) getImplClassInstance(FactoryConstants.DM_MODIFY_QUERY_API_CLASS);
    }

    public static RocksAPI getRocksAPI() {
        return (RocksAPI) getImplClassInstance(FactoryConstants.DM_ROCKS_API_CLASS);
    }

    public static DMStorageApi getStorageAPI() {
        return (DMStorageApi) getImplClassInstance(FactoryConstants.DM_STORAGE_API_CLASS);
    }

    public static DemoUtilAPI getDemoUtilAPI() {
        return (DemoUtilAPI) getImplClassInstance(FactoryConstants.DM_DEMO_UTIL_API_CLASS);
    }

    public static ServerSettingsAPI getServerSettingsAPI() {
        return (ServerSettingsAPI) getImplClassInstance(FactoryConstants.DM_SERVER_SETTINGS_API_CLASS);
    }

    public static MailSettingAPI getMailSettingAPI() {
        return (MailSettingAPI) getImplClassInstance(FactoryConstants.DM_MAIL_SETTING_API_CLASS);
    }

    public static AnalyticsPlusDeletionHandlingAPI getAnalyticsPlusDeletionHandlingAPI() {
        return (AnalyticsPlusDeletionHandlingAPI) getImplClassInstance(FactoryConstants.DM_ANALYTICS_PLUS_DELETION_HANDLING_API_CLASS);
    }

    public static FOSAPI getfosAPI() {
        return (FOSAPI) getImplClassInstance(FactoryConstants.DM_FOS_API_CLASS);
    }

    public static MDMDCIntegrationUtilAPI getMDMDCIntegrationUtilAPI() {
        return (MDMDCIntegrationUtilAPI) getImplClassInstance(FactoryConstants.DM_MDM_DC_INTEGRATION_UTIL_API_CLASS);
    }

    public static DCSDPRequestAPI getDCSDPRequestAPI() {
        return (DCSDPRequestAPI) getImplClassInstance(FactoryConstants.DM_DC_SDP_REQUEST_API_CLASS);
    }

    public static CertificateManagerAPI getCertificateManagerAPI() {
        return (CertificateManagerAPI) getImplClassInstance(FactoryConstants.DM_CERTIFICATE_MANAGER_API_CLASS);
    }

    public static ComponentPPMApi getComponentPPMApi() {
        return (ComponentPPMApi) getImplClassInstance(FactoryConstants.DM_COMPONENT_PPM_API_CLASS);
    }

    /** The server's access to Active Directory (DM_AD_ACCESS_API_CLASS). */
    public static com.me.devicemanagement.framework.winaccess.ADAccessAPI getADAccessAPI() {
        // The key is written here as a literal rather than a FactoryConstants field, and it must
        // match the settings key exactly.
        return (com.me.devicemanagement.framework.winaccess.ADAccessAPI) getImplClassInstance("DM_AD_ACCESS_API_CLASS");
    }

    public static ADUserProvisionAPI getAdUserProvisioningAPI() {
        return (ADUserProvisionAPI) getImplClassInstance(FactoryConstants.DM_AD_USER_PROVISIONING_API_CLASS);
    }

    public static SupportTypeDetectorAPI getSupportTypeDetectorAPI() {
        return (SupportTypeDetectorAPI) getImplClassInstance(FactoryConstants.DM_SUPPORT_TYPE_DETECTOR_API_CLASS);
    }

    public static com.me.devicemanagement.framework.server.api.SupportTabAPI getSupportTabAPI() {
        return (com.me.devicemanagement.framework.server.api.SupportTabAPI) getImplClassInstance(FactoryConstants.DM_SUPPORT_TAB_API_CLASS);
    }

    public static BuildVersionAPI getBuildVersionAPI() {
        return (BuildVersionAPI) getImplClassInstance(FactoryConstants.DM_BUILD_VERSION_API_CLASS);
    }

    public static EvaluatorAPI getEvaluatorAPI() {
        return (EvaluatorAPI) getImplClassInstance(FactoryConstants.DM_EVALUATOR_API_CLASS);
    }

    /** The push notification service; null when none is set. */
    public static PushNotificationAPI getNotificationService() {
        return (PushNotificationAPI) getImplClassInstance(FactoryConstants.DM_PUSH_NOTIFICATION_API_CLASS);
    }

    /** The product's alerts settings; where the product sets none, the interface's own answers. */
    public static AlertsInterface getAlertsInterface() {
        // Never null. A fresh anonymous implementation with no overrides is made on each call that
        // finds nothing configured. A configured class that is not an AlertsInterface still fails
        // the cast.
        AlertsInterface alerts = (AlertsInterface) getImplClassInstance(FactoryConstants.DM_ALERTS_INTERFACE_CLASS);
        return alerts != null ? alerts : new AlertsInterface() { };
    }

    public static ServerMETrackingAction getServerMETrackingAction() {
        return (ServerMETrackingAction) getImplClassInstance(FactoryConstants.DM_SERVER_METRACKING_ACTION_CLASS);
    }

    /**
     * Built once when this class is initialised and not read from the settings, so no key can
     * replace it.
     */
    private static final SuggestSearchHandler SUGGEST_SEARCH_HANDLER = new SuggestSearchHandler();

    public static SuggestSearchHandler getSuggestSearchHandler() {
        return SUGGEST_SEARCH_HANDLER;
    }

    /**
     * Returns null when DM_EVENT_LOGGER_API_CLASS is unset, unlike the defaulted getters further
     * down.
     */
    public static EventLogAPI getEventLoggerAPI() {
        return (EventLogAPI) getImplClassInstance(FactoryConstants.DM_EVENT_LOGGER_API_CLASS);
    }

    public static SecurityAddonLicenseAPI getSecurityAddonLicenseAPI() {
        return (SecurityAddonLicenseAPI) getImplClassInstance(FactoryConstants.DM_SECURITY_ADDON_LICENSE_API_CLASS);
    }

    /**
     * Created eagerly at class initialisation, so an exception from SecOnlineLogImpl's constructor
     * would make the whole provider class fail to load.
     */
    private static final com.me.devicemanagement.framework.server.logger.seconelinelogger.SecOnlineLogAPI DEFAULT_SEC_ONLINE_LOG =
            new com.me.devicemanagement.framework.server.logger.seconelinelogger.SecOnlineLogImpl();

    /** The product's SecOnlineLogAPI when one is configured, else the framework default (SecOnlineLogImpl). */
    public static com.me.devicemanagement.framework.server.logger.seconelinelogger.SecOnlineLogAPI getSecOnlineLogAPI() {
        Object impl = getImplClassInstance(FactoryConstants.DM_SEC_ONLINE_LOG_API_CLASS);
        // instanceof is false for both null and a configured object of the wrong type, so either
        // case gets the default. A wrong-typed object still stays cached under its key.
        return impl instanceof com.me.devicemanagement.framework.server.logger.seconelinelogger.SecOnlineLogAPI
                ? (com.me.devicemanagement.framework.server.logger.seconelinelogger.SecOnlineLogAPI) impl : DEFAULT_SEC_ONLINE_LOG;
    }

    private static final com.me.devicemanagement.framework.server.api.CommonUpdatesAPI DEFAULT_COMMON_UPDATES =
            new com.me.devicemanagement.framework.server.api.CommonUpdatesImpl();

    /** The product's CommonUpdatesAPI when one is configured, else the framework default (CommonUpdatesImpl). */
    public static com.me.devicemanagement.framework.server.api.CommonUpdatesAPI getCommonUpdatesAPI() {
        Object impl = getImplClassInstance(FactoryConstants.DM_COMMON_UPDATES_API_CLASS);
        // Same fallback rule as getSecOnlineLogAPI: a null or wrong-typed configured object yields
        // the one shared default instance.
        return impl instanceof com.me.devicemanagement.framework.server.api.CommonUpdatesAPI
                ? (com.me.devicemanagement.framework.server.api.CommonUpdatesAPI) impl : DEFAULT_COMMON_UPDATES;
    }

    private static final com.me.devicemanagement.framework.server.api.AuthenticationKeyHandlerAPI DEFAULT_AUTH_KEY_HANDLER =
            new com.me.devicemanagement.framework.server.admin.DMAuthenticationKeyHandler();

    /** The product's API key handler when one is configured, else the framework's (DMAuthenticationKeyHandler). */
    public static com.me.devicemanagement.framework.server.api.AuthenticationKeyHandlerAPI getAuthKeyHandlerAPI() {
        Object impl = getImplClassInstance(FactoryConstants.DM_AUTH_KEY_HANDLER_API_CLASS);
        // Example: with DM_AUTH_KEY_HANDLER_API_CLASS unset, createInstance returns null and
        // instanceof fails. Every caller then gets the one DMAuthenticationKeyHandler built at
        // class initialisation.
        return impl instanceof com.me.devicemanagement.framework.server.api.AuthenticationKeyHandlerAPI
                ? (com.me.devicemanagement.framework.server.api.AuthenticationKeyHandlerAPI) impl : DEFAULT_AUTH_KEY_HANDLER;
    }

    /** The deletion of one user queued by a bulk user deletion (DM_BULK_USER_DELETION_QUEUE_API_CLASS). */
    public static com.me.devicemanagement.framework.server.api.BulkUserDeletionQueueAPI getBulkUserDeletionQueueAPI() {
        // A null result means no class is set for the key; nothing substitutes a default here.
        return (com.me.devicemanagement.framework.server.api.BulkUserDeletionQueueAPI) getImplClassInstance(FactoryConstants.DM_BULK_USER_DELETION_QUEUE_API_CLASS);
    }

    /** The bulk user deletion of the edition (DM_BULK_USER_API_CLASS). */
    public static com.me.devicemanagement.framework.server.api.BulkUserDeletionAPI getBulkUserAPI() {
        return (com.me.devicemanagement.framework.server.api.BulkUserDeletionAPI) getImplClassInstance(FactoryConstants.DM_BULK_USER_API_CLASS);
    }

    /** The password policy handling of the edition (DM_PASSWORD_POLICY_UTIL_CLASS). */
    public static com.me.ems.framework.uac.api.v1.CorePasswordPolicyUtil getPasswordPolicyUtil() {
        return (com.me.ems.framework.uac.api.v1.CorePasswordPolicyUtil) getImplClassInstance(FactoryConstants.DM_PASSWORD_POLICY_UTIL_CLASS);
    }

    /** The user account (lockout and inactivity) policy handling of the edition (DM_USER_ACCOUNT_POLICY_UTIL_CLASS). */
    public static com.me.ems.framework.uac.api.v1.CoreUserAccountPolicyUtil getUserAccountPolicyUtil() {
        return (com.me.ems.framework.uac.api.v1.CoreUserAccountPolicyUtil) getImplClassInstance(FactoryConstants.DM_USER_ACCOUNT_POLICY_UTIL_CLASS);
    }

    /** The user actions (disable, reactivate, ...) of the edition (DM_USER_ACTION_UTIL_CLASS). */
    public static com.me.ems.framework.uac.api.v1.CoreUserActionUtil getUserActionUtil() {
        return (com.me.ems.framework.uac.api.v1.CoreUserActionUtil) getImplClassInstance(FactoryConstants.DM_USER_ACTION_UTIL_CLASS);
    }

    /** Offers no OAuth sign-in; used when the edition configures no identity provider handling. */
    private static final com.me.devicemanagement.framework.server.api.IdPsAPI NO_IDPS = (clientIP, userAgent) -> null;

    /** The edition's identity provider handling (DM_IDPS_API_CLASS); without one, no OAuth sign-in is offered. */
    public static com.me.devicemanagement.framework.server.api.IdPsAPI getIdPsAPI() {
        Object impl = getImplClassInstance(FactoryConstants.DM_IDPS_API_CLASS);
        // The fallback ignores both arguments and returns null on every call; it is one shared
        // lambda with no state.
        return impl instanceof com.me.devicemanagement.framework.server.api.IdPsAPI ? (com.me.devicemanagement.framework.server.api.IdPsAPI) impl : NO_IDPS;
    }

    private static final com.me.devicemanagement.framework.server.search.AdvSearchProductSpecificHandler DEFAULT_SEARCH_HANDLER =
            new com.me.devicemanagement.framework.server.search.AdvSearchProductSpecificHandler();

    /** The product's part of the advanced search when one is configured, else the framework's. */
    public static com.me.devicemanagement.framework.server.search.AdvSearchProductSpecificHandler getSearchProductSpecificHandler() {
        Object impl = getImplClassInstance(FactoryConstants.DM_SEARCH_PRODUCT_SPECIFIC_HANDLER_CLASS);
        // A product class here must extend AdvSearchProductSpecificHandler, not merely share its
        // methods, or the framework's default instance is used.
        return impl instanceof com.me.devicemanagement.framework.server.search.AdvSearchProductSpecificHandler
                ? (com.me.devicemanagement.framework.server.search.AdvSearchProductSpecificHandler) impl : DEFAULT_SEARCH_HANDLER;
    }

    /**
     * Gives a login's API key for a scope group, creating it when missing: the help desk integration's keys
     * (DM_SDP_FETCH_API_CREDENTIALS_CLASS) when isSDP, else the server's (DM_FETCH_API_CREDENTIALS_CLASS).
     */
    public static com.me.ems.framework.common.core.FetchOrAddAndFetchAPICredentialsInterface getFetchOrAddAndFetchAPICredentials(boolean isSDP) {
        // The flag picks between two keys, each cached separately. Example: a call with true reads
        // DM_SDP_FETCH_API_CREDENTIALS_CLASS and never touches the instance behind false.
        return (com.me.ems.framework.common.core.FetchOrAddAndFetchAPICredentialsInterface) getImplClassInstance(
                isSDP ? FactoryConstants.DM_SDP_FETCH_API_CREDENTIALS_CLASS : FactoryConstants.DM_FETCH_API_CREDENTIALS_CLASS);
    }
}
