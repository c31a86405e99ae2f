/*
 * Holds the string keys, plus one int, that name modules, pages, clicks, counters and setup steps
 * for usage tracking in MDM. The class has no methods or state, so its only contract is the
 * constant values themselves. Callers see only the string values, not the Java names. A constant
 * can be renamed in Java without changing the key it yields, but editing a value changes the key
 * itself. Most values are mixed-case words joined by underscores, while many page keys simply
 * repeat their upper-case constant name.
 */
package com.me.mdm.server.metracker;

public class MDMEvaluatorConstants {

	/**
	 * Module-level keys. Each pairs a functional area (enrollment, apps, EAS, inventory, remote)
	 * with the top-level MDM key.
	 */
	public static final String MDM_MODULE = "MDM_Module";
	public static final String ENROLLMENT_MODULE = "Enrollment_Module";
	public static final String APP_MANAGEMENT_MODULE = "App_Management_Module";
	public static final String EAS_MANAGEMENT_MODULE = "EAS_Management_Module";
	public static final String INV_MODULE = "Inv_Module";
	public static final String MDM_REMOTE_MODULE = "Remote_Module";

	public static final String MDM_GETTING_STARTED_PAGE = "MDM_Getting_Started_Page";

	public static final String MDM_HOME_PAGE = "MDM_Home_Page";

	/**
	 * The value is phrased as a yes/no question, unlike the surrounding page keys, so it names a
	 * flag rather than a page visit.
	 */
	public static final String IS_SERVER_RESTARTED_AFTER_NAT_CONFIG = "IS_Server_Restarted_After_NAT_Config";

	public static final String MDM_APNS_PAGE = "MDM_APNS_Page";
	public static final String MDM_CSR_DOWNLOAD_PAGE = "MDM_CSR_Download_Page";
	/**
	 * Total count of CSR upload failures. The four keys below split those failures by cause, with
	 * OTHERS covering any cause not listed.
	 */
	public static final String MDM_CSR_UPLOAD_FAILURE_COUNT = "MDM_CSR_Upload_Failure_Count";
	
	public static final String MDM_CSR_UPLOAD_FAILURE_CORRUPTED_FILE = "MDM_CSR_UPLOAD_FAILURE_CORRUPTED_FILE";
	public static final String MDM_CSR_UPLOAD_FAILURE_MISMATCH = "MDM_CSR_UPLOAD_FAILURE_MISMATCH";
	public static final String MDM_CSR_UPLOAD_FAILURE_OLD_CERTIFICATE = "MDM_CSR_UPLOAD_FAILURE_OLD_CERTIFICATE";
	public static final String MDM_CSR_UPLOAD_FAILURE_OTHERS = "MDM_CSR_UPLOAD_FAILURE_OTHERS";
	/**
	 * These two keys name the two ways a CSR can be signed, vendor or manual. Unlike most
	 * neighbours, their values are in upper case.
	 */
	public static final String MDM_CSR_VENDOR_SIGNED = "MDM_CSR_VENDOR_SIGNED";
	public static final String MDM_CSR_MANUALLY_SIGNED = "MDM_CSR_MANUALLY_SIGNED";

	/**
	 * The two ways the getting-started panel can be closed, automatically or by the user.
	 */
	public static final String MDM_GETTINGSTARTED_AUTOCLOSE = "MDM_GettingStarted_AutoClose";
	public static final String MDM_GETTINGSTARTED_USERCLOSE = "MDM_GettingStarted_UserClose";

	/**
	 * Keys for visits to the main console pages: groups, profiles, inventory, device groups,
	 * reports and admin.
	 */
	public static final String MDM_MANAGE_GROUPS_PAGE = "MDM_Manage_Groups_Page";
	public static final String MDM_MANAGE_PROFILES_PAGE = "MDM_Manage_Profiles_Page";
	public static final String MDM_INVENTORY_DEVICES_PAGE = "MDM_Inventory_Devices_Page";
	public static final String MDM_DEVICE_MGMT_GROUPS_PAGE = "MDM_Device_Mgmt_Groups_Page";
	public static final String MDM_REPORTS_PAGE = "MDM_Reports_Page";
	public static final String MDM_ADMIN_PAGE = "MDM_Admin_Page";

	public static final String WINDOWS_APP_SETTINGS_PAGE = "Windows_App_Settings_Page";

	/**
	 * The Java names here spell BUSSINESS, but every value spells Business. Search by the value
	 * string when tracing where a key is read.
	 */
	public static final String BUSSINESS_STORE_CONFIGURATION_GETTING_STARTED_PAGE = "Business_Store_Configuration_GettingStarted_Page";
	public static final String BUSSINESS_STORE_LOGIN_PAGE = "Business_Store_Configuration_Login_Page";
	public static final String BUSINESS_STORE_ACTIVATE_PAGE = "Business_Store_Configuration_Activate_Page";
	public static final String BUSINESS_STORE_ADD_APPS_PAGE = "Business_Store_Add_Apps_Page";
	public static final String BUSINESS_STORE_DETAILS = "Business_Store_Details_Page";

	public static final String MDM_ENROLLMENT_PAGE = "MDM_Enrollment_Page";
	public static final String MDM_NO_DEVICES_ENROLLMENT_PAGE ="MDM_No_Devices_Enrollment_Page";
	/**
	 * Per-platform counters for enrollment URL hits. Android, iOS and Windows each get their own
	 * key so counts are not mixed across platforms.
	 */
	public static final String ANDROID_ENROLLMENT_URL_ACCESS_COUNT = "Android_Enrollment_Url_Access_Count";
	public static final String IOS_ENROLLMENT_URL_ACCESS_COUNT = "iOS_Enrollment_Url_Access_Count";
	public static final String WINDOWS_ENROLLMENT_URL_ACCESS_COUNT = "Windows_Enrollment_Url_Access_Count";
	public static final String ANDROID_APP_AUTH_PAGE_COUNT = "Android_App_Auth_Page_Count";
	public static final String ANDROID_APP_ENROLLMENT_SETTINGS_FETCHED_COUNT = "Android_App_Enrollment_Settings_Fetched_Count";
	public static final String IOS_AUTH_PAGE_COUNT = "iOS_Auth_Page_Count";
	public static final String WINDOWS_APP_AUTH_PAGE_COUNT = "Windows_App_Auth_Page_Count";
	public static final String IOS_PROFILE_DOWNLOAD_COUNT = "iOS_Profile_Download_Count";

	/**
	 * Plain entries to the per-platform enrollment pages. The _FROM_QL keys below record the same
	 * pages reached through the QL route, so the two routes can be counted apart.
	 */
	public static final String ENROLL_IOS_DEVICE_PAGE = "Enroll_iOS_Device_Page";
	public static final String ENROLL_ANDROID_DEVICE_PAGE = "Enroll_Android_Device_Page";
	public static final String ENROLL_WINDOWS_DEVICE_PAGE = "Enroll_Windows_Device_Page";

	public static final String ENROLL_IOS_DEVICE_PAGE_FROM_QL = "ENROLL_IOS_DEVICE_PAGE_FROM_QL";
	public static final String ENROLL_ANDROID_DEVICE_PAGE_FROM_QL = "ENROLL_ANDROID_DEVICE_PAGE_FROM_QL";
	public static final String ENROLL_WINDOWS_DEVICE_PAGE_FROM_QL = "ENROLL_WINDOWS_DEVICE_PAGE_FROM_QL";

	// app management
	public static final String IOS_APP_STORE_PAGE = "IOS_APP_STORE_PAGE";
	public static final String IOS_APP_STORE_PAGE_FROM_QL = "IOS_APP_STORE_PAGE_FROM_QL";
	public static final String IOS_ENTERPRISE_APP_PAGE = "IOS_ENTERPRISE_APP_PAGE";
	public static final String IOS_ENTERPRISE_APP_PAGE_FROM_QL = "IOS_ENTERPRISE_APP_PAGE_FROM_QL";

	public static final String ANDROID_PLAY_STORE_APP_PAGE = "ANDROID_PLAY_STORE_APP_PAGE";
	public static final String ANDROID_PLAY_STORE_APP_PAGE_FROM_QL = "ANDROID_PLAY_STORE_APP_PAGE_FROM_QL";
	public static final String ANDROID_ENTERPRISE_APP_PAGE = "ANDROID_ENTERPRISE_APP_PAGE";
	public static final String ANDROID_ENTERPRISE_APP_PAGE_FROM_QL = "ANDROID_ENTERPRISE_APP_PAGE_FROM_QL";

	public static final String WINDOWS_ENTERPRISE_APP_PAGE = "WINDOWS_ENTERPRISE_APP_PAGE";
	public static final String WINDOWS_ENTERPRISE_APP_PAGE_FROM_QL = "WINDOWS_ENTERPRISE_APP_PAGE_FROM_QL";
	public static final String WINDOWS_STORE_APP_PAGE = "WINDOWS_STORE_APP_PAGE";
	public static final String WINDOWS_STORE_APP_PAGE_FROM_QL = "WINDOWS_STORE_APP_PAGE_FROM_QL";

	// Profile Management
	public static final String IOS_CREATE_PROFILE_PAGE = "IOS_CREATE_PROFILE_PAGE";
	public static final String IOS_CREATE_PROFILE_PAGE_FROM_QL = "IOS_CREATE_PROFILE_PAGE_FROM_QL";

	/**
	 * ANDRIOD is the spelling in both the names and the values. Keep it as it stands, or the key
	 * will no longer match existing data.
	 */
	public static final String ANDRIOD_CREATE_PROFILE_PAGE = "ANDRIOD_CREATE_PROFILE_PAGE";
	public static final String ANDRIOD_CREATE_PROFILE_PAGE_FROM_QL = "ANDRIOD_CREATE_PROFILE_PAGE_FROM_QL";

	public static final String WINDOWS_CREATE_PROFILE_PAGE = "WINDOWS_CREATE_PROFILE_PAGE";
	public static final String WINDOWS_CREATE_PROFILE_PAGE_FROM_QL = "WINDOWS_CREATE_PROFILE_PAGE_FROM_QL";

	// Group management
	public static final String IOS_CREATE_GROUP_PAGE = "IOS_CREATE_GROUP_PAGE";
	public static final String IOS_CREATE_GROUP_PAGE_FROM_QL = "IOS_CREATE_GROUP_PAGE_FROM_QL";

	public static final String ANDRIOD_CREATE_GROUP_PAGE = "ANDRIOD_CREATE_GROUP_PAGE";
	/**
	 * The value reads ANDRIOD_GROUP_PROFILE_PAGE_FROM_QL rather than repeating the constant's
	 * name, so any lookup must use that exact string.
	 */
	public static final String ANDRIOD_CREATE_GROUP_PAGE_FROM_QL = "ANDRIOD_GROUP_PROFILE_PAGE_FROM_QL";

	public static final String WINDOWS_CREATE_GROUP_PAGE = "WINDOWS_CREATE_GROUP_PAGE";
	public static final String WINDOWS_CREATE_GROUP_PAGE_FROM_QL = "WINDOWS_CREATE_GROUP_PAGE_FROM_QL";

	/**
	 * Chrome profile-page keys sit in the group block but follow the same page/_FROM_QL pairing as
	 * the profile keys above.
	 */
	public static final String CHROME_CREATE_PROFILE_PAGE = "CHROME_CREATE_PROFILE_PAGE";
	public static final String CHROME_CREATE_PROFILE_PAGE_FROM_QL = "CHROME_CREATE_PROFILE_PAGE_FROM_QL";

	public static final String SELF_ENROLLMENT_PAGE = "Self_Enroll_Page";
	public static final String ANDROID_SELF_ENROLL_URL_ACCESS_COUNT = "Android_Self_Enroll_Url_Access_Count";
	public static final String IOS_SELF_ENROLL_URL_ACCESS_COUNT = "iOS_Self_Enroll_Url_Access_Count";
	public static final String WINDOWS_SELF_ENROLL_URL_ACCESS_COUNT = "Windows_Self_Enroll_Url_Access_Count";

	public static final String DEP_PAGE = "DEP_Page";

	public static final String APPLE_CONFIGURATOR_PAGE = "Apple_Configurator_Page";

	/**
	 * Keys for per-platform enrollment methods: Android admin, WICD, laptop, Azure AD and QR, plus
	 * a DPC token click.
	 */
	public static final String ANDROID_ADMIN_ENROLLMENT_PAGE = "Android_Admin_Enrollment_Page";
	public static final String ANDROID_ADMIN_ENROLLMENT_DOWNLOAD_PAGE = "Android_Admin_Enrollment_Download_Page";
	public static final String ANDROID_ADMIN_ENROLLMENT_APP_DOWNLOAD_COUNT = "Android_Admin_Enrollment_App_Download_Count";
	public static final String WINDOWS_WICD_ENROLLMENT_PAGE = "Windows_WICD_Enrollment_Page";
	public static final String WINDOWS_LAPTOP_ENROLLMENT_PAGE="Windows_LAPTOP_Enrollment_Page";
	public static final String WINDOWS_AZURE_AD_ENROLLMENT_PAGE="Windows_AzureAD_Enrollment_Page";
	public static final String ANDROID_QR_ENROLLMENT_PAGE = "Android_QR_Enrollment_Page";
	public static final String QR_DPC_TOKEN_CLICKED = "QR_DPC_Token_Clicked";
	/**
	 * Unlike its neighbours, this is an int, not a string key. 0x65 is 101 in decimal.
	 */
	public static final int MDM_EVAL_ANDROID_ADMIN_ENROLLMENT_APP_DOWNLOAD_COUNT = 0x65;

	public static final String KNOX_ENROLLMENT_PAGE = "KNOX_Enrollment_Page";
	
	//Zero touch Enrollment
	public static final String ZERO_TOUCH_ENROLLMENT_PAGE = "ZT_Enrollment_Page";
	public static final String LOGIN_ZT_ACCOUNT_STEP = "Login_ZT_Account_Step";
	public static final String CREATE_ZT_CONFIG_STEP = "Create_ZT_Config_Step";
	public static final String ASSOCIATE_ZT_CONFIG_STEP = "Associate_ZT_Config_Step";

	public static final String CHROME_ENROLLMENT_PAGE = "Chrome_Enrollment_Page";
	
	//Device Count Method
	public static final String TOTAL_DEVICE_ADDED = "Total_Device_Added";
	public static final String TOTAL_ANDROID_DEVICE_ADDED = "Total_Android_Device_Added";
	public static final String TOTAL_IOS_DEVICE_ADDED = "Total_Ios_Device_Added";
	public static final String TOTAL_WINDOWS_DEVICE_ADDED = "Total_Windows_Device_Added";
	public static final String MDM_DEVICE_HISTORY_COUNT = "MDM_DEVICE_HISTORY_COUNT";
	/**
	 * These two values are single upper-case words with no underscores, unlike the rest of the
	 * file.
	 */
	public static final String FIRST_DEVICE_ENROLLMENT_TIME="FIRSTENROLLTIME";
	public static final String LATEST_DEVICE_ENROLLMENT_TIME="LATESTENROLLTIME";
	
	//EAS Management
	public static final String EAS_MGMT_CONFIGURE_SERVER_PAGE="EAS_Mgmt_Config_Server_Page";
	public static final String EAS_MGMT_CONFIGURE_POLICY_PAGE="EAS_Mgmt_Config_Policy_Page";
	public static final String EAS_MGMT_POLICY_DETAILS_PAGE="EAS_Mgmt_Policy_Details_Page";
	public static final String EAS_MGMT_GETTING_STARTED_PAGE="EAS_Mgmt_Getting_Started_Page";
	
	//AFW Management
	public static final String AFW_CONFIGURE_PAGE = "AFW_Config_Page";
	public static final String AFW_PLAYSTORE_LAYOUT_PAGE = "AFW_Playstore_Layout_Page";
	
	//VPP Management
	public static final String VPP_GETTING_STARTED_PAGE = "Vpp_Getting_Started_Page";
	public static final String VPP_TOKEN_UPLOAD_PAGE = "Vpp_Token_Upload_Page";
	
	//AD Add domain
	public static final String ADD_DOMAIN_PAGE = "Add_Domain";
	
	//Assist Unification
	public static final String ASSIST_INTEGRATION_PAGE = "Assist_Integration_Page";
	/**
	 * A counter for failed login attempts, not a page visit, kept beside the integration and
	 * signup page keys.
	 */
	public static final String ASSIST_INTEGRATION_LOGIN_FAILED_ATTEMPT = "Assist_Login_Failed_Attempt";
	public static final String ASSIST_INTEGRATION_SIGNUP_PAGE = "Assist_Signup_Page";
	
	//KNOX Enrollment
	public static final String SAMSUNG_ENROLLMENT_FROM_DROPDOWN = "Enrollment_for_Samsung_devices";
	public static final String NON_SAMSUNG_ENROLLMENT_FROM_DROPDOWN = "Enrollment_for_NonSamsung_devices";
	public static final String KNOX_ENROLLMENT_FROM_SAMSUNG_INVITE = "Knox_Enrollment_From_Samsung_Invite_Page";
	public static final String QR_ENROLLMENT_FROM_NONSAMSUNG_PAGE = "Qr_Enrollment_From_NonSamsung_Page";
	public static final String NFC_ENROLLMENT_FROM_NONSAMSUNG_PAGE = "Nfc_Enrollment_From_NonSamsung_Page";
	public static final String INVITE_ENROLLMENT_FROM_NONSAMSUNG_PAGE = "Invite_Enrollment_From_NonSamsung_Page";
	public static final String QR_ENROLLMENT_FROM_NONSAMSUNG_INVITE = "Qr_Enrollment_From_NonSamsung_Invite_Page";
	/**
	 * The info-box key records the box being opened; the two keys after it record the invite or
	 * support link clicked inside it.
	 */
	public static final String INFO_BOX_NONSAMSUNG_PAGE = "Info_box_From_NonSamsung_Page_Clicked";
	public static final String ANDROID_INFO_BOX_INVITE_CLICKED = "Invite_Clicked_from_Info_box_NonSamsung_Page";
	public static final String ANDROID_INFO_BOX_SUPPORT_CLICKED = "Support_Clicked_from_Info_box_Nonsamsung_Page";
	public static final String DEVICE_OWNER_ACTIVATION_CODE = "Device_Owner_Provisioning_Activation_Code";
	
	//Secure Gateway Server
	public static final String MDM_SECURE_GATEWAY_SERVER_PAGE ="MDM_Secure_Gateway_Server_Page";
	/**
	 * NAT settings reached from the secure gateway page, distinct from other ways of opening NAT
	 * settings.
	 */
	public static final String MDM_NAT_SETTINGS_PAGE_FROM_SECURE_GATEWAY_PAGE ="MDM_NAT_Config_Page_From_Secure_Gateway_Page";
	
	//Popular Feature Eavluator Page
	public static final String SAVE_PASSWORD_POLICY= "Save_Password_Policy_page";
	public static final String TWOFACTOR_AUTHENTICATION_PAGE = "Two_factor_Authentication_Page";
	public static final String DEVICE_COMPLIANCE_PAGE = "Device_Compliance_Page";
	/**
	 * The same AD settings page gets separate keys for entry from admin and from enrollment.
	 */
	public static final String AD_SETTINGS_PAGE_FROM_ADMIN = "AD_Settings_Page_From_Admin";
	public static final String AD_SETTINGS_PAGE_FROM_ENROLLMENT = "AD_Settings_Page_From_Enrollment";
	
}
