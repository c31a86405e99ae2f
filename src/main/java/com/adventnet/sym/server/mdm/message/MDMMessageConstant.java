/*
 * Defines the string keys that name individual messages, each a public static final constant, so
 * handlers and callers share one spelling. Most values repeat the constant's name exactly; the two
 * DEP keys and APPLE_CONFIG_URL_UPDATED_CLOSABLE are the exceptions. The two central-license
 * handlers in this package pass UEM_CENTRAL_LICENSE_LIMIT_EXCEED and its warning variant to the
 * utility API. The class holds no state or logic of its own.
 */
package com.adventnet.sym.server.mdm.message;

public class MDMMessageConstant {

    /**
     * Every field here is a compile-time String constant, so Java copies its value into each class
     * that reads it; a changed value only reaches those classes once they are recompiled, and any
     * stored or external text using the old value stops matching.
     */
    public static final String APNS_NOT_UPLOADED_CLOSABLE = "APNS_NOT_UPLOADED_CLOSABLE";
    public static final String MDM_APP_SETTINGS = "MDM_APP_SETTINGS";
    
    public static final String APPLE_CONFIG_UPDATE = "APPLE_CONFIG_UPDATE";
    // VPP
    public static final String VPP_ABOUT_TO_EXPIRE = "VPP_ABOUT_TO_EXPIRE";
    /**
     * This key is distinct from VPP_ABOUT_TO_EXPIRE and VPP_EXPIRED, so matching either of those
     * never matches this combined key.
     */
    public static final String VPP_EXPIRED_OR_ABOUT_TO_EXPIRE = "VPP_EXPIRED_OR_ABOUT_TO_EXPIRE";
    public static final String VPP_EXPIRED = "VPP_EXPIRED";
    public static final String VPP_REVOKED = "VPP_REVOKED";
    public static final String VPP_USED_IN_OTHER_MDM = "VPP_USED_IN_OTHER_MDM";
    public static final String SILENT_INSTALL_APPS = "SILENT_INSTALL_APPS";
    public static final String SILENT_INSTALL_ME_MDM_APPS = "SILENT_INSTALL_ME_MDM_APPS";

    public static final String WP_APP_NOT_ADDED = "WP_APP_NOT_ADDED";
    public static final String WP_APP_NOT_PURCHASED = "WP_APP_NOT_PURCHASED";

    public static final String AET_ABOUT_TO_EXPIRE = "AET_ABOUT_TO_EXPIRE";
    /**
     * Passed by UEMCentralLicenseMessageHandler to showEndpointCentralLicenseMessageBox; the
     * warning key below is passed the same way by UEMCentralLicenseWarningMessageHandler.
     */
    public static final String UEM_CENTRAL_LICENSE_LIMIT_EXCEED = "UEM_CENTRAL_LICENSE_LIMIT_EXCEED";
    public static final String UEM_CENTRAL_LICENSE_LIMIT_EXCEED_WARNING = "UEM_CENTRAL_LICENSE_LIMIT_EXCEED_WARNING";
    /**
     * The _READ and _WRITE keys are separate strings from their base keys, and nothing in this
     * class ties a variant to its base, so each one is matched on its own.
     */
    public static final String AET_ABOUT_TO_EXPIRE_READ = "AET_ABOUT_TO_EXPIRE_READ";
    public static final String AET_ABOUT_TO_EXPIRE_WRITE = "AET_ABOUT_TO_EXPIRE_WRITE";
    public static final String CERT_ABOUT_TO_EXPIRE = "CERT_ABOUT_TO_EXPIRE";
    public static final String CERT_ABOUT_TO_EXPIRE_READ = "CERT_ABOUT_TO_EXPIRE_READ";
    public static final String CERT_ABOUT_TO_EXPIRE_WRITE = "CERT_ABOUT_TO_EXPIRE_WRITE";
    public static final String AET_EXPIRED = "AET_EXPIRED";
    public static final String AET_NOT_UPLOADED = "AET_NOT_UPLOADED";
    public static final String AET_NOT_UPLOADED_INV = "AET_NOT_UPLOADED_INV";
    public static final String CERT_EXPIRED = "CERT_EXPIRED";

    public static final String BUSINESS_STORE_NOT_CONFIGURED = "BUSINESS_STORE_NOT_CONFIGURED";
    public static final String WIN_APP_MGMT_NOT_CONFIGURED = "WIN_APP_MGMT_NOT_CONFIGURED";
    public static final String BUSINESS_STORE_PROMO = "BUSINESS_STORE_PROMO";

    public static final String NEW_WINDOWS_APP = "NEW_WINDOWS_APP";
    public static final String NEW_WINDOWS_APP_READ = "NEW_WINDOWS_APP_READ";
    public static final String NEW_WINDOWS_APP_WRITE = "NEW_WINDOWS_APP_WRITE";

    public static final String LICENSE_LIMIT_REACHED = "LICENSE_LIMIT_REACHED";
    public static final String LICENSE_LIMIT_REACHED_READ = "LICENSE_LIMIT_REACHED_READ";
    public static final String LICENSE_LIMIT_REACHED_READ_MSP = "LICENSE_LIMIT_REACHED_READ_MSP"; //for MSP partner
    public static final String LICENSE_LIMIT_REACHED_WRITE = "LICENSE_LIMIT_REACHED_WRITE";

    // KNOX LICENSE
    public static final String KNOX_LICENSE_EXPIRY = "KNOX_LICENSE_EXPIRY";
    public static final String KNOX_UPLOAD_LICENSE = "KNOX_UPLOAD_LICENSE";
    public static final String KNOX_LICENSE_EXPIRED = "KNOX_LICENSE_EXPIRED";
    public static final String KNOX_COUNT_EXHAUSTING = "KNOX_COUNT_EXHAUSTING";
    public static final String KNOX_COUNT_EXHAUSTED = "KNOX_COUNT_EXHAUSTED";

    public static final String MDM_ANDROID_KNOX_INTRO = "MDM_ANDROID_KNOX_INTRO";

    // DEP LICENSE
    public static final String DEP_ABOUT_TO_EXPIRE = "DEP_ABOUT_TO_EXPIRE_MSG";
    /**
     * Both DEP keys carry a _MSG suffix in their values that their names lack, so code comparing
     * raw strings must use DEP_ABOUT_TO_EXPIRE_MSG and DEP_EXPIRED_MSG.
     */
    public static final String DEP_EXPIRED = "DEP_EXPIRED_MSG";

    /**
     * The value omits the _CLOSABLE suffix of the name, so a lookup by literal text must use
     * APPLE_CONFIG_URL_UPDATED.
     */
    public static final String APPLE_CONFIG_URL_UPDATED_CLOSABLE = "APPLE_CONFIG_URL_UPDATED";

    public static final String APPLE_CONFIG_URL_MIGRATE = "APPLE_CONFIG_URL_MIGRATE";
    
    public static final String DOWNLOAD_PPKG_TOOL = "DOWNLOAD_PPKG_TOOL";
    public static final String DOWNLOAD_LAPTOP_TOOL = "DOWNLOAD_LAPTOP_TOOL";
    public static final String ASSIST_AUTH_FAILED = "ASSIST_AUTH_FAILED";
    public static final String UNABLE_TO_REACH_DOMAINS_MDM = "UNABLE_TO_REACH_DOMAINS_MDM";
    public static final String MDMP_FWS_NOT_REACHABLE_ENABLE = "MDMP_FWS_NOT_REACHABLE_ENABLE";
    public static final String BLACKLIST_FOR_GROUPS_AND_DEVICES = "BLACKLIST_FOR_GROUPS_AND_DEVICES";
    
    //MDM_PRIVACY_SETTINGS
    public static final String MDM_DEVICE_PRIVACY_DONT_COLLECT_LOCATION = "MDM_DEVICE_PRIVACY_DONT_COLLECT_LOCATION";
    public static final String MDM_DEVICE_PRIVACY_DONT_COLLECT_LOCATION_READ = "MDM_DEVICE_PRIVACY_DONT_COLLECT_LOCATION_READ";
    public static final String MDM_DEVICE_PRIVACY_DONT_COMPLETE_WIPE = "MDM_DEVICE_PRIVACY_DONT_COMPLETE_WIPE";
    public static final String MDM_DEVICE_PRIVACY_DONT_COMPLETE_WIPE_READ = "MDM_DEVICE_PRIVACY_DONT_COMPLETE_WIPE_READ";
    
    //MDM_MAILSERVER_CONFIGURED
    public static final String MDM_MAIL_SERVER_NOT_CONFIGURED_READ = "MDM_MAIL_SERVER_NOT_CONFIGURED_READ";
    public static final String MDM_MAIL_SERVER_NOT_CONFIGURED_WRITE = "MDM_MAIL_SERVER_NOT_CONFIGURED_WRITE";
    /**
     * The GEN_ keys differ from the MDM_MAIL_SERVER_NOT_CONFIGURED pair only by their prefix and
     * are separate values.
     */
    public static final String GEN_MDM_MAIL_SERVER_NOT_CONFIGURED_WRITE = "GEN_MDM_MAIL_SERVER_NOT_CONFIGURED_WRITE";
    public static final String GEN_MDM_MAIL_SERVER_NOT_CONFIGURED_READ = "GEN_MDM_MAIL_SERVER_NOT_CONFIGURED_READ";
    
    //USER_LICENSE_LIMIT_REACHED
    public static final String USER_LICENSE_LIMIT_REACHED = "USER_LICENSE_LIMIT_REACHED";
    
    //LANGUAGE_PACK_STATUS
    public static final String LANGUAGE_PACK_STATUS = "LANGUAGE_PACK_STATUS";
    
    //PASSWORD POLICY
    public static final String PASSWORD_POLCY = "PASSWORD_POLCY";
    
    //PROFILE_UPDATE_COUNT
    public static final String PROFILE_UPDATE_COUNT = "PROFILE_UPDATE_COUNT";
    
    //Lost device found msg
    public static final String LOST_DEVICE_FOUND_MSG = "LOST_DEVICE_FOUND_MSG";
    
    // Inactive Devices
    public static final String  INACTIVE_DEVICE_FOUND = "INACTIVE_DEVICE_FOUND";
    
    public static final String ELM_NOT_CONFIGURED = "ELM_NOT_CONFIGURED";

    public static final String MDM_DIGICERT_RESTART_REQUIRED = "MDM_DIGICERT_RESTART_REQUIRED";
    
    public static final String MDM_DEVICE_LICENSE_PERCENT_ALERT = "MDM_DEVICE_LICENSE_PERCENT_ALERT";

    public static final String MDM_DEVICE_LICENSE_PERCENT_ALERT_READ = "MDM_DEVICE_LICENSE_PERCENT_ALERT_READ";

    /**
     * Differs from MDM_DIGICERT_RESTART_REQUIRED only by the _NEW suffix; the two are separate
     * keys, so handling one leaves the other unmatched.
     */
    public static final String MDM_DIGICERT_RESTART_REQUIRED_NEW = "MDM_DIGICERT_RESTART_REQUIRED_NEW";
    
    public static final String ANTI_VIRUS_MESSAGE = "ANTI_VIRUS_MESSAGE";
    
    public static final String REENROLL_AUTH_TOKEN_DEVICE = "REENROLL_AUTH_TOKEN_DEVICE";

    public static final String FCM_PROJECT_KEYS_NOT_CONFIGURED = "FCM_PROJECT_KEYS_NOT_CONFIGURED";

    public static final String ANDROID_SECRETS_NOT_CONFIGURED = "ANDROID_SECRETS_NOT_CONFIGURED";
}
