/*
 * Holds numeric error codes, plus one error-domain string, as public static final fields that
 * other code compares against or returns; the class has no methods or state. Each field is a
 * constant initialised with a literal, so Java compiles its value into every class that reads it,
 * and changing a number here reaches those classes only after they are recompiled. Most codes are
 * int, but several groups are long, which limits how they can be used in switch statements and int
 * variables. A few numbers are given to more than one field; those are noted where they occur.
 */
package com.me.mdm.server.common;

public class MDMErrorCodeConstants {
    
    /**
     * The codes in this first block run from 12001 to 12016 but are not declared in numeric order:
     * 12014 sits between 12003 and 12004, and 12011, 12012, 12013, 12015 and 12016 are declared
     * further down.
     */
    public static final int USER_NOT_PRESENT = 12001;
    public static final int NO_PENDING_REQUEST = 12002;
    public static final int AD_VAL_FAILED = 12003;
    public static final int AD_AUTHORIZATION_FAILED = 12014;
    public static final int OTP_VAL_FAILED = 12004;
    public static final int SERVICE_NOT_AVAILABLE = 12005;
    public static final int ACCOUNT_MISSING = 12006;
    public static final int AUTHENTICATION_FAILED = 12007;
    public static final int INVALID_SENDER = 12008;
    public static final int PHONE_REGISTRATION_ERROR = 12009;
    public static final int OPT_EXPIRED = 12010;

    /**
     * These three criteria codes use 12505 to 12507, apart from the 120xx codes around them.
     */
    public static final int ENROLLMENT_OS_VERSION_CRITERIA_NOT_SATISFIED = 12505;
    public static final int SELF_ENROLLMENT_CRITERIA_NOT_SATISFIED = 12506;
    public static final int MANUFACTURERS_BLOCKED_CRITERIA_NOT_SATISFIED = 12507;

    public static final int GCM_NOT_REGISTERED = 12201;

    /**
     * Codes 12200 to 12207 are spread through the class: 12201 is just above, 12202 and 12203 sit
     * with the learn-more codes, and 12200 and 12205 to 12207 sit with the location codes.
     */
    public static final int DEVICE_ROOTED = 12204;
    public static final int OTP_INVALIDATED_REACHED_FAILED_ATTEMPTS = 12015;
    public static final int APPLE_USER_ENROLLMENT_ENABLED = 12016;

    public static final int ENROLLMENT_ID_VAL_FAILED = 12011;
    /**
     * Same value, 12013, as IOS_PROFILE_NOT_MANAGED_ERROR_CODE. Both are int constants, so a
     * switch cannot list both as case labels, and an equality test on 12013 matches either name.
     */
    public static final int WINDOWS_ENROLLMENT_IN_APP_BASED_MODE = 12013;

    public static final int INVALID_COMMAND_ERROR_CODE = 12100;
    
    //Error codes from MDM AFW AGENT.
    public static final int AFW_PLAYSTORE_UPDATE_FAILED = -1;
    /**
     * These two agent codes are -1 and -2. They are the only negative values in the class, so a
     * check that treats only positive numbers as errors would pass over them.
     */
    public static final int AFW_ACCOUNT_UNKNOWN_ERROR =  -2;
    public static final int AFW_NOT_PROFILE_DEVICE_OWNER_OLD = 74001;
    public static final int AFW_PLAYSTORE_NOT_AVAILABLE = 74002;
    public static final int AFW_PLAYSTORE_SIGNRATURE_MISMATCH = 74003;
    public static final int AFW_PLAYSERVICES_NOT_AVAILABLE = 74004;
    public static final int AFW_USER_INTERACTION_REQUIRED = 74005;
    public static final int AFW_ERROR_FROM_ACCOUNT_MANAGER = 74006;
    public static final int AFW_EXCEPTION_FROM_DPC = 74007;
    public static final int AFW_ACCOUNT_READY_TIMEOUT = 74008;
    public static final int AFW_ENROLLER_ACCOUNT_REMOVAL_FAILURE = 74009;
    /**
     * The agent codes use two ranges: 74001 to 74013, and 84008 to 84010. The three 84xxx codes
     * are declared in the middle of the 74xxx run.
     */
    public static final int AFW_NOT_PROFILE_DEVICE_OWNER = 84008;
    public static final int AFW_NOT_PROFILE_DEVICE_OWNER_SAMSUNG = 84009;
    public static final int AFW_ACCOUNT_EXPIRED = 84010;
    public static final int AFW_DEVICE_OWNER_PROVISIONING_INPROGRESS = 74010;
    public static final int AFW_ACCOUNT_GOOGLE_ACTIVATION_INPROGRESS = 74011;
    public static final int AFW_ACCOUNT_UNRECOGNISED_BY_GOOGLE = 74012;
    public static final int AFW_GSF_ID_NOT_AVAILABLE = 74013;
    
    public static final int APP_ALREADY_INSTALLED = 12042;
    public static final int APP_FAILED_TO_INSTALL = 12043;
    public static final int APP_SCHEDULED_FOR_RETRY = 12092;
    public static final int APP_DOWNLOAD_FAILED = 12060;

    /**
     * These two codes use small numbers, 418 and 507, outside the 12xxx ranges of the app codes
     * above.
     */
    public static final int WP_APP_ALREADY_INSTALLED = 418;
    public static final int WP_APP_ALREADY_REMOVED = 507;

    /**
     * SCAN_TIME_OUT is 9101, while the other scan and device-response codes lie between 10102 and
     * 10107.
     */
    public static final int SCAN_TIME_OUT =9101;
    public static final int SCAN_COMMMAND_INIT_FAILED =10102;
    public static final int SCAN_IN_PROGRESS_FAILED =10104;
    public static final int SCAN_DATA_PROCESS_FAILED =10105;
    public static final int DEVICE_NOT_RESPONDING = 10106;
    public static final int DEVICE_NOT_CHECKIN_FOR_SCAN = 10107;

    /**
     * 12140 is also the value of IOS_WAKEUP_FAILED_APNS_EXPIRED, which is a long. An int code
     * compared with either field gives the same result after widening.
     */
    public static final int CLEAR_PASSCODE_FAILED = 12140;
    public static final int RESET_PASSCODE_LESS_COMPLEX = 12141;
    public static final int IOS_DISABLE_LOST_MODE_STUCK = 12143;
    public static final int RESET_PASSCODE_UNKNOWN_ERROR =  12145;

    /**
     * The wakeup codes are long, so none of them can be a case label in a switch over an int.
     * Storing one in an int needs an explicit cast, while comparing an int with one using ==
     * widens the int and works.
     */
    public static final long ANDROID_WAKEUP_FAILED = 12132;
    public static final long IOS_WAKEUP_FAILED = 12133;
    public static final long IOS_WAKEUP_FAILED_RETRY = 12138;
    public static final long IOS_WAKEUP_FAILED_APNS_REVOKED = 12139;
    public static final long IOS_WAKEUP_FAILED_APNS_EXPIRED = 12140;

    public static final long WINDOWS_WAKEUP_FAILED = 12134;
    

    /**
     * Declared long like the wakeup codes, so the same switch and cast limits apply, even though
     * 12070 and 12115 fit in an int.
     */
    public static final long ERROR_INVENTORY_SCAN_FAILED = 12070;
    
    public static final long ERROR_INCOMPATIBLE_SDK_USED = 12115;

    public static final int ERROR_IN_AGENT_LEARN_MORE = 12202;
    public static final int ERROR_IN_AGENT_AND_SERVER_LEARN_MORE = 12203;
    /**
     * Enrollment Error Codes
     */
    public static final int ENROLL_INSUFFUCIENT_LICENSE = 14001;
    /**
     * The enrollment codes run from 14001 to 14013 in declaration order. The codes 14020 and 14021
     * further down continue the 140xx range.
     */
    public static final int ENROLL_INVALID_DOMAIN_NAME = 14002;
    public static final int ENROLL_INVALID_EMAIL = 14003;
    public static final int ENROLL_INVALID_PLATFORM_TYPE = 14004;
    public static final int ENROLL_INVALID_OWNED_BY = 14005;
    public static final int ENROLL_INVALID_GROUP_NAME = 14006;
    public static final int ENROLL_APNS_NOT_UPLOADED = 14007;
    public static final int ENROLL_GROUP_TYPE_MISMATCH = 14008;
    public static final int ENROLL_UDID_ALREADY_EXISTS = 14009;
    public static final int ENROLL_INVALID_USER_NAME = 14010;
    public static final int ENROLL_INVALID_TEMPLATE_TYPE = 14011;
    public static final int ENROLL_ACTIVE_REQUEST_AVAILABLE = 14012;
    public static final int ENROLL_USER_ASSIGNMENT_NOT_ALLOWED=14013;


    /**
     * 51019 is also the value of CSV_FILE_USE_FILEVAULT_IMPORT.
     */
    public static final int USER_AGENT_IS_NOT_SAFARI = 51019;
    public static final int INVALID_AD_EMAIL = 51015;
    public static final int SELF_ENROLL_DISABLED = 51011;
    public static final int APNS_NOT_CONFIGURED = 51012;
    public static final int INVALID_AD_USER = 51014;
    /**
     * LICENSE_LIMIT_REACHED is a 12xxx code declared among the 51xxx codes.
     */
    public static final int LICENSE_LIMIT_REACHED = 12012;
    /**
     * 51016 is shared with MDM_NOT_YET_ENROLLED_SUCCESSFULLY and DEP_EMAIL_MANDATORY, so mapping
     * the number back to a single field name cannot tell the three apart.
     */
    public static final int APNS_EXPIRED=51016;
    public static final int ALL_INPUTS_MANDATORY = 51200;
	public static final int APNS_5223_PORT_BLOCK = 51201;

    //Location service not enabled for device.
    public static final int LOCATION_SERVICE_DISABLED = 12121;
    /**
     * The iOS location codes are not contiguous: 12136, 12142, 12200 and 12205 to 12207.
     */
    public static final int IOS_LOCATION_SERVICE_DISABLED = 12136;
    public static final int IOS_LOCATION_SERVICE_DISABLED_FOR_APP = 12200;
    public static final int IOS_LOCATION_SERVICE_NOT_PRECISED = 12205;
    public static final int IOS_LOCATION_SERVICE_ALLOWED_WHILE_APP_OPEN = 12206;
    public static final int IOS_LOCATION_SERVICE_ALLOWED_ONCE = 12207;
    public static final int IOS_LOCATION_SERVICE_ONLY_WHEN_APP_OPEN = 12142;
	/**
	 * Same value, 51016, as APNS_EXPIRED.
	 */
	public static final int MDM_NOT_YET_ENROLLED_SUCCESSFULLY = 51016;
    
    /**
     * The app catalog codes are long: 15001 to 15003, then 15010.
     */
    public static final long APP_CATALOG_INVALID_REQUEST_TYPE = 15001;
    public static final long APP_CATALOG_INVALID_REQUEST_SYNTAX = 15002;
    public static final long APP_CATALOG_INVALID_DEVICE = 15003;
    public static final long APP_CATALOG_UNKNOWN_SERVER_ERROR = 15010;
    
    /**
     * This is the third field with the value 51016, after APNS_EXPIRED and
     * MDM_NOT_YET_ENROLLED_SUCCESSFULLY.
     */
    public static final int DEP_EMAIL_MANDATORY = 51016;
    public static final int NO_SUCH_USER = 12071;
    public static final int LOGGED_IN = 12072;
    public static final int USER_HAS_DATA_TO_SYNC = 12073;
    
    // for deplicate devices
    public static final int INVALID_IMEI_SERIALNUMBER = 14020;
    public static final int INVALID_DEVICE_IDENTIFIERS = 14021;
    
    //Admin Enroll
    public static final int INVALID_AUTH_FOR_ADMINENROLLMENT = 210001;
    public static final int INTERNAL_SERVER_ERROR = 210002;
    
    //Enterprise user Error Codes
    public static final int DEVICE_NAME_INVALID = 52000;
    public static final int INVALID_DATE_FORMAT = 52001;
    public static final int INVALID_DECIMAL_FORMAT_FOR_PRICE = 52002;
    public static final int INVALID_OWNED_BY = 52003;
    public static final int USER_WITH_PENDING_INVITATIONS = 52100;
    public static final int USER_MANAGING_DEVICES = 52101;
    public static final int USER_WITH_PENDING_INVITATIONS_AND_MANAGING_DEVICES = 52102;
    public static final int NEW_USERNAME_ALREADY_EXISTS = 52103;
    public static final int MODIFYING_SELF_INVITATION_REQ = 52104;
    public static final int MODIFYING_VERIFIED_USER = 52105;
    public static final int NEW_EMAIL_ALREADY_EXISTS = 52106;
    public static final int USER_EMAIL_DOES_NOT_MATCH_AD_EMAIL = 52110;
    public static final int EMAIL_NOT_OF_AD_USER = 52111;
    
    /**
     * 51017 and 51018 follow 51016. 51019 repeats the value of USER_AGENT_IS_NOT_SAFARI.
     */
    public static final int CSV_FILE_NO_DEVICE_IDENTIFIER = 51017;
    public static final int CSV_FILE_NO_GROUP_IDENTIFIER = 51018;
    public static final int CSV_FILE_USE_FILEVAULT_IMPORT = 51019;
    
    //IOS error codes
    public static final int IOS_APP_NOT_MANAGED_ERROR_CODE = 12029;
    /**
     * The VPP codes fill 888800 to 888807, the largest int values in the class.
     */
    public static final int IOS_VPP_TOKEN_UNKNOWN_ERROR = 888800;
    public static final int IOS_VPP_DIFFERENT_CLIENT_CONTEXT = 888801;
    public static final int IOS_VPP_COMMON_FAILURE_ERROR = 888802;
    public static final int IOS_VPP_APP_NOT_FOUND_ERROR = 888803;
    public static final int IOS_VPP_APP_INSUFFICIENT_LICENSES_ERROR = 888804;
    public static final int IOS_VPP_TOKEN_EXPIRED = 888805;
    public static final int IOS_VPP_TOKEN_REVOKED = 888806;
    public static final int IOS_CONTENT_META_ERROR = 888807;

    /**
     * 12013 repeats the value of WINDOWS_ENROLLMENT_IN_APP_BASED_MODE.
     */
    public static final int IOS_PROFILE_NOT_MANAGED_ERROR_CODE = 12013;
    public static final int IOS_PROFILE_NOT_INSTALLED_ERROR_CODE = 12075;
    /**
     * The SSL codes continue the 52xxx range right after INVALID_OWNED_BY at 52003.
     */
    public static final int SSL_ISSUE_HOST_NAME_MISMATCH = 52004;
    public static final int SSL_CERT_CHAIN_ISSUE = 52005;
    public static final int SSL_CERTIFICATE_EXPIRED = 52006;

    public static final int MANAGED_USER_IDENTIFIER_MUST_BE_PRESENT = 53000;
    public static final int MANAGED_USER_DOMAIN_ALREADY_IMPORTED = 53001;
	public static final int INVALID_NEW_EMAIL = 53007;
    
    /**
     * The Windows SCEP codes run from 30000 to 30006. The Windows codes 30007, 30008 and 30010
     * come later, with 30009 used by CSV_COUNT_LIMIT_REACHED.
     */
    public static final int WIN_SCEP_CONNECTION_HTTPS_URL_INVALID_CA = 30000;
    public static final int WIN_SCEP_INVALID_CHARS_IN_CERTIFICATE_NAMES = 30001;
    public static final int WIN_SCEP_TIME_MISMATCH_CERT_EXPIRED_ALREADY = 30002;
    public static final int WIN_SCEP_CONNECTION_NAME_NOT_RESOLVED = 30003;
    public static final int WIN_SCEP_CONNECTION_ABORT_SYNTAX_ERROR = 30004;
    public static final int WIN_SCEP_INVALID_CA_THUMBPRINT = 30005;
    public static final int WIN_SCEP_INVALID_CHALLENGE_PASSWORD = 30006;

    /**
     * These iOS codes span many ranges, from 3002 up to 48003, and are not in numeric order.
     */
    public static final int IOS_KIOSK_APP_CONFLICTING = 3002;
    public static final int IOS_APN_ALREADY_EXIST = 4018;
    public static final int IOS_MULTIPLE_KIOSK_PROFILE = 4019;
    public static final int IOS_COMMAND_FORMAT_ERROR = 9000;
    public static final int IOS_IDENTICAL_PROFILE_ALREADY_EXIST = 21005;
    public static final int IOS_PROFILE_WALLPAPER_INVALID = 21006;
    public static final int IOS_KIOSK_PROFILE_APP_INSTALL_FAILED = 21007;
    public static final int IOS_KIOSK_PROFILE_NO_APP_INSTALLED = 21008;
    public static final int IOS_APP_NOT_MANAGED_ERROR = 21009;
    public static final int IOS_SCEP_ERROR_CODE = 21010;
    public static final int MAC_AD_BIND_ERROR = 21011;
    public static final int IOS_ENTERPRISE_APP_EXPIRED = 21012;

    public static final int IOS_DEVICE_NOT_REGISTERED = 21013;

    public static final int IOS_UNSUPERVISED_DEVICE = 29000;
    public static final int IOS_KIOSK_APP_RESTRICTED = 48000;
    public static final int IOS_PASSCODE_RESTRICTION_ERROR = 48001;
    /**
     * IOS_NO_USER_ACCOUNT_ERROR is 12144, a 12xxx value declared among the 48xxx codes.
     */
    public static final int IOS_NO_USER_ACCOUNT_ERROR = 12144;
    public static final int IOS_MULTIPLE_HOME_SCREEN_FAILURE = 48002;
    public static final int IOS_PROFILE_INSTALLATION_ERROR = 48003;
    public static final int IOS_USER_LOGGED_IN_AVAILABLE_OS_UPDATE_ERROR = 12077;

    public static final int IOS_CANNOT_CLEAR_PASSCODE_ERROR = 35107;
    /**
     * This is the only String constant in the class. Another string should be compared with it
     * through equals, since == tests identity and not content.
     */
    public static final String IOS_MC_MDM_ERROR_DOMAIN = "MCMDMErrorDomain";

    /**
     * These codes use 51020 to 51023 and 51031 to 51033.
     */
    public static final int SELF_ENROLLED_DEVICE_COUNT_LIMIT_REACHED      =       51020;
    public static final int EMAIL_PHONE_EMPTY                             =       51021;
    public static final int EMAIL_INVALID                                 =       51022;
    public static final int PHONE_INVALID                                 =       51023;
    public static final int DEVICE_NOT_ENROLLED                           =       51031;
    public static final int MORE_THAN_ONE_DEVICE_PRESENT                  =       51032;
    public static final int DEVICE_NOT_IN_ENROLLED_STATUS                 =       51033;


    /**
     * 51035 and 51036 follow the 5103x codes above.
     */
    public static final int SEARCH_TEXT_DOESNOT_MATCH_SAFESTRING_REGEX = 51035;
    public static final int SEARCH_COLUMN_NAME_DOESNOT_MATCH_SAFESTRING_REGEX = 51036;

    public static final int WINDOWS_OS_EDITION_NOT_COMPATIBLE = 30007;
    public static final int WINDOWS_KIOSK_GENERIC_FAILURE = 30008;
    public static final int WINDOWS_PASSCODE_POLICY_ERROR = 30010;
    /**
     * CSV_COUNT_LIMIT_REACHED takes 30009, inside the Windows run from 30007 to 30010.
     * CSV_ROW_COUNT_EXCEEDS below uses 13007.
     */
    public static final int CSV_COUNT_LIMIT_REACHED = 30009;

    public static final int DEVICE_NOT_IN_KIOSK = 70000;
    public static final int MIGRATION_SERVICE_ERROR_CODE = 36001;

    public static final int CSV_ROW_COUNT_EXCEEDS = 13007;

    /**
     * The Android and Wi-Fi SSID codes use 35001 and 35101 to 35106.
     * IOS_CANNOT_CLEAR_PASSCODE_ERROR, declared earlier, takes the next number, 35107.
     */
    public static final int ANDROID_LOST_MODE_NOT_ENABLED_ERROR_CODE = 35001;
    public static final int WIFI_SSID_APP_NOT_INSTALLED = 35101;
    public static final int WIFI_SSID_NOTIFICATION_NOT_ENABLED = 35102;
    public static final int WIFI_SSID_LOCATION_TRACKING_NOT_ENABLED = 35103;
    public static final int WIFI_SSID_WIFI_NOT_CONNECTED = 35104;
    public static final int WIFI_SSID_APP_NOT_APPLICABLE = 35105;
    public static final int WIFI_SSID_PRIVACY_NOT_ENABLED = 35106;

    /**
     * The switch-work-mode codes fill 35201 to 35204.
     */
    public static final int SWITCH_WORK_MODE_NOT_APPLICABLE = 35201;
    public static final int SWITCH_WORK_MODE_TARGETED_MODE_ALREADY_APPLIED = 35202;
    public static final int SWITCH_WORK_MODE_TARGETED_MODE_IS_IN_PROGRESS = 35203;
    public static final int SWITCH_WORK_MODE_TARGETED_MODE_ID_INVALID = 35204;

    /**
     * The single sign-on codes are 11001 and 11002. The related inter-host code uses 54007.
     */
    public static final int IOS_EXTENSIBLE_SINGLE_SIGN_ON_ERROR = 11001;
    public static final int MAC_EXTENSIBLE_SINGLE_SIGN_ON_ERROR = 11002;

    public static final int EXTENSIBLE_SSO_INTER_HOST_CONFLICT_P_HOST = 54007;

    public static final int SYSTEM_EXTENSION_WITH_KERNAL_EXTENSION_SILICON = 75501;

    /**
     * The account-driven user enrollment codes are long: 100000, then 100002 to 100007. The same
     * switch and cast limits apply as for the wakeup codes.
     */
    public static final long ACCOUNT_DRIVEN_USER_ENROLLMENT_INVALID_RESPONSE_STATUS = 100000;
    public static final long ACCOUNT_DRIVEN_USER_ENROLLMENT_INVALID_CONTENT_TYPE = 100002;
    public static final long ACCOUNT_DRIVEN_USER_ENROLLMENT_INVALID_JSON_RESPONSE = 100003;
    public static final long ACCOUNT_DRIVEN_USER_ENROLLMENT_NAT_CONFIGURED = 100004;
    public static final long ACCOUNT_DRIVEN_USER_ENROLLMENT_UNKNOWN_HOST = 100005;
    public static final long ACCOUNT_DRIVEN_USER_ENROLLMENT_CONNECTION_TIMEOUT = 100006;
    public static final long ACCOUNT_DRIVEN_USER_ENROLLMENT_CONNECTION_ERROR = 100007;
    /**
     * The device state codes 60001 to 60006 are int, so they can share a switch with the other int
     * codes but not with the long codes just above.
     */
    public static final int DEVICE_UNMANAGED = 60001;
    public static final int DEVICE_STAGED = 60002;
    public static final int DEVICE_NOT_FOUND = 60003;
    public static final int DEVICE_REMOVED = 60004;
    public static final int DEVICE_RETIRED = 60005;
    public static final int DEVICE_ALREADY_IN_LIST = 60006;

}
