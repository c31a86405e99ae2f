/*
 * Apart from filling one map, nothing here runs logic. The class supplies shared values for patch
 * management. These include integer codes for actions, platforms, Linux flavours and many
 * download, sync and task states, plus string keys and status texts and a flavour-to-name map.
 * Other code compares and stores these values, so each value, not its field name, is what must
 * stay stable. Primitive and String fields that are static final are compile-time constants and
 * get copied into any class that uses them, so changing one means recompiling those classes. The
 * boxed, array, map and non-final fields are read at run time instead.
 */
package com.adventnet.sym.server.patch.util;

import java.util.HashMap;

public class PatchConstants {
	/**
	 * Action codes run from 1 through 12 with no gaps or repeats, so each int names exactly one
	 * action; DOWNLOAD_FILE (12) breaks the naming style but continues the same numbering.
	 */
	public static final int EXTRACT_ACTION=1;
	public static final int DOWNLOAD_ACTION=2;
	public static final int RUN_ACTION=3;
	public static final int ZIP_ACTION=4;
	public static final int UPDATEXML_ACTION=5;
	public static final int DELETEDIR_ACTION=6;
	public static final int CREATEDIR_ACTION=7;
	public static final int DELETEFILE_ACTION=8;
	public static final int STOREFILE_ACTION=9;
	public static final int CHECKSUM_ACTION=10;
	public static final int UPDATELANG_ACTION=11;
	public static final int DOWNLOAD_FILE = 12;


	/**
	 * These error codes, 5102 and 5104 to 5106, sit far above the other int codes here, so they do
	 * not collide with them; 5103 is not assigned in this class.
	 */
	public static final int NW_PROVIDER_ERROR=5102;
	public static final int TIMEOUT_ERROR = 5104;
	public static final int LOCK_ERROR = 5105;
	public static final int OS_ERROR = 5106;

	/**
	 * Each of these strings equals its own field name, including the PACTH spelling, so renaming
	 * the text would stop it matching anything already keyed on the old value.
	 */
	public static final String 	PACTH_DOWNLOAD_STARTTIME="PACTH_DOWNLOAD_STARTTIME";
	public static final String 	LINUX_DEP_DOWNLOAD_STARTTIME="LINUX_DEP_DOWNLOAD_STARTTIME";
	public static final String 	REDHAT_DEP_DOWNLOAD_STARTTIME="REDHAT_DEP_DOWNLOAD_STARTTIME";
	public static final String PATCH_PRODUCT_ZIP_CREATED_TIME = "PATCH_PRODUCT_ZIP_CREATED_TIME";
	public static final String 	NATIVE_MESSAGE_DOWNLOAD_STARTTIME="NATIVE_MESSAGE_DOWNLOAD_STARTTIME";
	public static final String	PATCH_STATUS_DECLINED="Declined";

	/**
	 * These values drop the ING of their field names, for example CONNECTING_TO_SERVER holds
	 * CONNECT_TO_SERVER, so code that matches text must use the value, not the name.
	 */
	public static final String CONNECTING_TO_SERVER="CONNECT_TO_SERVER";
	public static final String DOWNLOADING_ALL_REQUIRED_FILES="DOWNLOADING_ALL_REQUIRED_FILES";
	public static final String FAILED_TO_DOWNLOAD_FILES="FAILED_TO_DOWNLOAD_FILES";
	public static final String CHECKING_FOR_UPDATES="CHECK_FOR_UPDATES";
	public static final String CHECKING_FOR_MAC_UPDATES="CHECK_FOR_MAC_UPDATES";
	public static final String CHECKING_FOR_LINUX_UPDATES="CHECK_FOR_LINUX_UPDATES";

	public static final String DOWNLOADING_SQLS="DOWNLOAD_SQLS";
	public static final String DOWNLOADING_MAC_SQLS="DOWNLOAD_MAC_SQLS";
	public static final String DOWNLOADING_LINUX_SQLS="DOWNLOAD_LINUX_SQLS";
	/**
	 * This value keeps the DOWNLOADING_ prefix while its neighbours use DOWNLOAD_, so a startsWith
	 * check for DOWNLOAD_ misses it: the character after DOWNLOAD here is I, not an underscore.
	 */
	public static final String DOWNLOADING_NETWORKDEVICE_SQLS = "DOWNLOADING_NETWORKDEVICE_SQLS";

	public static final String DOWNLOADING_DEBIAN_SQLS="DOWNLOAD_DEBIAN_SQLS";

	public static final String DOWNLOADING_SCAN_DATA="DOWNLOAD_SCAN_DATA";
	public static final String DOWNLOADING_MAC_SCAN_DATA="DOWNLOAD_MAC_SCAN_DATA";
	public static final String DOWNLOADING_LINUX_SCAN_DATA="DOWNLOAD_LINUX_SCAN_DATA";
	public static final String DOWNLOADING_DEBIAN_SCAN_DATA="DOWNLOAD_DEBIAN_SCAN_DATA";
	public static final String DOWNLOADING_VULNERABLE_SCAN_DATA="DOWNLOAD_VULNERABLE_SCAN_DATA";	
	public static final String DOWNLOADING_NETWORKDEVICE_SCAN_DATA ="DOWNLOAD_NETWORKDEVICE_SCAN_DATA";
	public static final String DOWNLOADING_COMPLIANCE_SCAN_DATA = "DOWNLOAD_COMPLIANCE_SCAN_DATA";
	public static final String DOWNLOADING_LINUX_COMPLIANCE_SCAN_DATA = "DOWNLOAD_LINUX_COMPLIANCE_SCAN_DATA";
	
	/**
	 * Like DOWNLOADING_NETWORKDEVICE_SQLS, this value starts with DOWNLOADING_ rather than the
	 * DOWNLOAD_ used by the other scan-data values above.
	 */
	public static final String DOWNLOADING_LINUX_VULNERABLE_SCAN_DATA="DOWNLOADING_LINUX_VULNERABLE_SCAN_DATA";	

	public static final String DOWNLOAD_SYNC_WINDOWS_DATA = "DOWNLOAD_SYNC_WINDOWS_DATA";
	public static final String DOWNLOAD_SYNC_MAC_DATA = "DOWNLOAD_SYNC_MAC_DATA";
	public static final String DOWNLOAD_SYNC_LINUX_DATA ="DOWNLOAD_SYNC_LINUX_DATA";
	public static final String DOWNLOAD_SYNC_NETWORKDEVICE_DATA = "DOWNLOAD_SYNC_NETWORKDEVICE_DATA";
	public static final String DOWNLOAD_SYNC_DEBIAN_DATA ="DOWNLOAD_SYNC_DEBIAN_DATA";

	public static final String SYNCING_SECURE_UPDATE="SYNC_SECURE_UPDATE";
	public static final String SYNCING_NON_SECURE_UPDATE="SYNC_NON_SECURE_UPDATE";
	public static final String SYNCING_TU="SYNC_TU";
	public static final String SYNCING_DEF_UPDATE="SYNC_DEF_UPDATE";
	public static final String SYNCING_MAC_UPDATE="SYNC_MAC_UPDATE";
	public static final String SYNCING_SP_UPDATE="SYNC_SP_UPDATE";
	public static final String SYNCING_LINUX_UPDATE="SYNC_LINUX_UPDATE";
	public static final String SYNCING_DEBIAN_UPDATE= "SYNC_DEBIAN_UPDATE";

	public static final String PREPAREING_PATCH_SCAN="PREPARE_PATCH_SCAN";

	/**
	 * Status texts carry spaces and mixed case, and String.equals is exact, so "In Progress" would
	 * not equal INPROGRESS_STATUS.
	 */
	public static final String UPDATE_DB_STATUS="Sync Status";
	public static final String COMPLETE_STATUS="Completed";
	public static final String INPROGRESS_STATUS="In progress";
	
	/**
	 * Capitalises Progress, unlike INPROGRESS_STATUS, so a case-sensitive search for "In progress"
	 * does not find it.
	 */
	public static final String RETRY_INPROGRESS = "Retry In Progress";
	
	public static final String FAIL_STATUS="Failed";

	/**
	 * Platform codes 1 to 4, one per platform, no repeats.
	 */
	public static final int WINDOWS_PLATFORM=1;
	public static final int MAC_PLATFORM=2;
	public static final int LINUX_PLATFORM=3;
	public static final int NETWORKDEVICE_PLATFORM=4;

	public static final String TOTAL_SYSTEM="TOTAL_SYSTEM";
	public static final String SCANNED_SYSTEM="SCANNED_SYSTEM";
	public static final String MISSING_SYSTEM="MISSING_SYSTEM";
	public static final String INSTALLED_SYSTEM="INSTALLED_SYSTEM";
	public static final String FAILED_SYSTEM="FAILED_SYSTEM";
	/**
	 * The display words for states; their numeric forms are INSTALLED_ID to UNKNOWN_ID (201 to
	 * 204) below, in the same order.
	 */
	public static final String INSTALLED="Installed";
	public static final String MISSING="Missing";
	public static final String PARTIAL="Partial";
	public static final String UNKNOWN="Unknown";

	public static final String ENABLE_DIFF_SCAN = "ENABLE_DIFF_SCAN";
	public static final String ENABLE_ONE_TIME_FULL_SCAN = "ENABLE_ONE_TIME_FULL_SCAN";
	public static final String FULL_SCAN_UPDATED_TIME = "FULL_SCAN_UPDATED_TIME";

	public static final String LAST_TECH_SUMMARY_TASK_TIME = "LAST_TECH_SUMMARY_TASK_TIME";

	public static final String IS_FULL_SUMMARY_REQUIRED = "IS_FULL_SUMMARY_REQUIRED";

	public static final String WIN10_FEATURE_PACK_LIST="windows10_feature_packs";

	public static final String CHECKSUM_GENERATION_FAILED_COUNT="ChecksumGenerationFailedCount";

	/**
	 * Report kinds 11 to 13 share values with other groups, for example TECH_FULL_REPORTS and
	 * DOWNLOAD_RUNNING are both 13, so an int alone does not tell which group it came from.
	 */
	public static final int TECH_PATCH_REPORTS = 11;
	public static final int TECH_SYSTEM_REPORTS = 12;
	public static final int TECH_FULL_REPORTS = 13;

	public static final int INSTALLED_ID=201;
	public static final int MISSING_ID=202;
	public static final int PARTIAL_ID=203;
	public static final int UNKNOWN_ID=204;
	public static final int UNSUPPORTED_OS_ERROR=301;
	public static final int DB_SYNC_FAILURE=302;

	/**
	 * Health levels rise with severity, from 0 for no data through 1 healthy to 3 highly
	 * vulnerable, so a larger value is worse and the maximum over several systems is the worst
	 * state among them.
	 */
	public static final int HIGHLY_VULNERABLE = 3;
	public static final int VULNERABLE = 2;
	public static final int HEALTHY = 1;
	public static final int HEALTH_UNAVAILABLE = 0;
	public static final int MAX_LIMIT =999;
	
	public static final int MIN_LIMIT =0;

	/**
	 * Lower-case severity names; "Critical" with a capital would not equal CRITICAL under equals.
	 */
	public static final String CRITICAL = "critical";
	public static final String IMPORTANT = "important";
	public static final String MODERATE = "moderate";
	public static final String LOW = "low";

	public static final String CONSIDER_ONLY_APPROVED_PATCHES = "considerOnlyApprovedPatches";
	public static final String IGNORE_TP_APPLICATIONS = "ignoreTPApplications";
	public static final String IS_INCLUDE_TP_CONFIGURED = "isIncludeTPConfigured";
	
	public static final String IGNORE_BIOS_APPLICATIONS = "ignoreBIOSApplications";

	public static final String EXCLUDE_PATCH_BASED_ON = "excludePatchBasedOn";
	public static final String EXCLUDE_PATCH_FOR_LAST_X_DAYS = "excludePatchForLast";

	public static final int BASED_ON_RELEASE = 1;

	public static final String ADV_SYSTEM_HEALTH_SETTINGS_CACHE_MAP = "advSystemHealthCacheMap";

	/**
	 * Generation kinds are 1, 2 and 3; PATCH_MGMT is declared between them but is a String and not
	 * part of that numbering.
	 */
	public static final int PUBLIC_GENERATION = 1;
	public static final int PRIVATE_GENERATION = 2;
	public static final String PATCH_MGMT="PatchMgmt";
	public static final int LOCAL_GENERATION = 3;
	/**
	 * A two-state flag: 0 for not superseded, 1 for superseded.
	 */
	public static final int NOT_SUPERSEDED = 0;
	public static final int SUPERCEDED_PATCH = 1;

	public static final String PATCH_CLEANUP_MODULE_FOR_PUSH_NOTIFICATION = "PatchStoreCleanup_PushNotification";

	public static final int GET_PATCH_STORE_DIR_SIZE = 1;
	public static final int PATCH_DB_SETTINGS_UPDATE = 2;
	
	public static final String PATCH_DB_UPDATE="Patch Vulnerability Database Report";
	public static final String PATCH_DB_SYNC_MODULE_FOR_PUSH_NOTIFICATION = "AutoUpdateDBTask";

	/**
	 * Download states 13 to 15 and 17 leave 16 unused in this class; the 105 to 116 and 216 to 226
	 * codes below are separate ranges.
	 */
	public static final int DOWNLOAD_RUNNING =13;
	public static final int DOWNLOAD_SUCCESS =14;
	public static final int DOWNLOAD_FAILED =15;
	public static final int REBOOT_PENDING =17;
	public static final int PATCH_DLOAD_SUCCESS =105;
	public static final int PATCH_DLOAD_FAILURE =106;
	public static final int PATCH_DOWNLOAD_AVAILABLE =107;
	/**
	 * This and PATCH_DLOAD_REQUETSED both hold 116, while PATCH_DOWNLOAD_REQUESTED, spelt with ES,
	 * holds 246, so names differing by two swapped letters give different codes.
	 */
	public static final int PATCH_DOWNLOAD_REQUETSED =116;
	
	/**
	 * Same value as PATCH_DLOAD_INPROGRESS (220); since the ints are equal, a switch cannot carry
	 * case labels for both, and a stored 220 does not say which name set it.
	 */
	public static final int PATCH_DOWNLOAD_INPROGRESS =220;

	/**
	 * Equal to PATCH_DOWNLOAD_REQUETSED (116), so the two names are interchangeable in any
	 * comparison.
	 */
	public static final int PATCH_DLOAD_REQUETSED =116;
	public static final int PATCH_DLOAD_NOT_STARTED =216;

	public static final int PATCH_DLOADING_FAILED =217;

	public static final int PATCH_DLOADED =218;
	public static final int PATCH_DLOAD_NO_MISSING_PATCH =219;

	public static final int PATCH_DLOAD_AVAILABLE =221;
	/**
	 * FAILED is 223 and SUCCESS 222, the reverse of their declaration order, so do not infer a
	 * value from its position.
	 */
	public static final int PATCH_DOWNLOAD_FAILED =223;
	public static final int PATCH_DOWNLOAD_SUCCESS =222;
	public static final int PATCH_DLOAD_INPROGRESS =220;

	/**
	 * These continue the range at 224 to 226, right after the 220 to 223 codes above.
	 */
	public static final int PATCH_DOWNLOAD_YETTODOWNLOAD=224;
	public static final int PATCH_DOWNLOAD_REDOWNLOAD=225;
	public static final int PATCH_SUPERSEDE_DLOAD_FAIL=226;

	/**
	 * Automated-deployment task and skip states run consecutively from 236 to 245, and
	 * PATCH_DOWNLOAD_REQUESTED takes 246, so none repeat within this block.
	 */
	public static final int APD_TASK_STATUS_DLOAD_INIT = 236;
	public static final int APD_TASK_STATUS_DLOAD_FAIL = 237;
	public static final int APD_TASK_STATUS_AWAIT_DEPLOY = 238;
	public static final int APD_TASK_STATUS_DEPLOY_INIT = 239;
	public static final int APD_TASK_STATUS_COMPLETED = 240;
	public static final int APD_TARGET_RESOURCE_EMPTY = 241;
	public static final int APD_NO_MISSING_PATCH_GIV_SEVERITY = 242;
	public static final int APD_MISSING_PATCH_NOT_APPROVED = 243;
	public static final int APD_MISSING_PATCH_NOT_MEETING_TIME_CRIT = 244;
	public static final int DELAY_WHEN_DEPLOY_PATCH = 245;
	/**
	 * Holds 246, not the 116 of the REQUETSED spellings above.
	 */
	public static final int PATCH_DOWNLOAD_REQUESTED = 246;

	/**
	 * Windows and Mac OS and third-party types use 1 to 4; INV_TYPE 11 and MDM_TYPE 21 below are
	 * outside that range.
	 */
	public static final int WIN_OS_TYPE=1;
	public static final int WIN_TP_TYPE=2;
	public static final int MAC_OS_TYPE=3;
	public static final int MAC_TP_TYPE=4;

	public static final int INV_TYPE=11;
	public static final int MDM_TYPE=21;

	/**
	 * SUCCESS is 1 and FAILED 2, the reverse of declaration order; PROGRESS 3 and READY 4 follow.
	 */
	public static final int DOMAIN_ACCESS_FAILED=2;
	public static final int DOMAIN_ACCESS_SUCCESS=1;
	public static final int DOMAIN_ACCESS_PROGRESS=3;
	public static final int DOMAIN_ACCESS_READY=4;

	public static final int COMMON_FLAVOR = 3;

	/**
	 * From UBUNTU up, flavour codes are distinct powers of two, 4 to 2048, so several can be OR-ed
	 * into one int and each tested by mask: UBUNTU | REDHAT is 36, and 36 & REDHAT is 32,
	 * non-zero. COMMON_FLAVOR (3) and NETWORKDEVICE (5) are not powers of two and fall outside
	 * that scheme; 5 & UBUNTU is 4, non-zero.
	 */
	public static final int UNKNOWN_FLAVOUR = 0;
	public static final int UBUNTU = 4;
	public static final int DEBIAN = 8;
	public static final int CENTOS = 16;
	public static final int REDHAT = 32;
	public static final int OPENSUSE = 64;
	public static final int SUSE = 128;
	/**
	 * ROCKY and AMAZON are declared before PARDUS and ORACLE but hold the larger values 1024 and
	 * 2048.
	 */
	public static final int ROCKY = 1024;
	public static final int AMAZON = 2048;
	public static final int PARDUS = 256;
	public static final int ORACLE = 512;
	public static final int NETWORKDEVICE = 5;

	public static final int COMMON_LANGUAGE_ID = 0;

	/**
	 * Nine flavour values in ascending order; OPENSUSE (64) is not among them, nor in
	 * FLAVOR_NAMES. The array reference is final but its elements can be reassigned, which would
	 * change the list for every reader.
	 */
	public static final Integer[] LINUX_FLAVORS = {4, 8, 16, 32, 128, 256, 512,1024,2048};	

	/**
	 * Elements are boxed Long values above 127, so comparing one with another Long by == can be
	 * false; equals, or Arrays.asList(...).contains, which uses equals, compares the numbers.
	 */
	public static final Long[] VIEWS_WITH_NO_APPROVESTATUS_FILTER = {17251L,17252L,17253L,17262L,17261L,15015L,15016L};

	/**
	 * Scan types 0 and 11 to 13; 11 equals INV_TYPE as well, so the int is only meaningful with
	 * its context.
	 */
	public static final int COMMON_SCAN_TYPE = 0;
	public static final int WINDOWS_OS_SCAN_TYPE = 11;
	public static final int WINDOWS_TP_SCAN_TYPE = 12;	
	public static final int WINDOWS_AV_SCAN_TYPE = 13;
	public static final int TOP_5_VULNERABLE_PATCHES = 35;
	public static final int SEVERITY_COUNTS = 34;
	public static final int SYSTEM_HEALTH_GRAPH = 5;
	public static final int PATCH_STATUS_NETWORK = 6;
	/**
	 * A boxed Long of 1202, outside the Long cache of -128 to 127, so == against another boxed
	 * 1202L may be false; use equals or unbox to long.
	 */
	public static final Long PATCH_HOMEPAGE = 1202L;

	public static final String DS_DIRECT_DOWNLOAD = "DirectDownloadEnabled";

	public static final String PATCH_DIRECT_DOWNLOAD_DC = "Patch_Direct_Download_DC";

	public static final String RO_SUMMARY_ENABLED = "RoSummaryEnabled";

	public static final String BUILD_SPECIFIC_RO_SUMMARY_STATUS = "BuildSpecificROSummaryStatus";
	public static final String NEW_GZIP_FLOW = "NewGZipFlow";

	public static final String CUSTOMER_RO_SUMMARY_STAUTS = "CustomerRoSummaryValue";

	public static final String ENABLE_ONE_TIME_ROSUMMARY = "EnableOneTimeROSummary";
	public static final String DISABLE_DS_LOG_SWITCH = "DisableDSLogSwitch";
	public static final String BIOSPasswordProtectionSettings = "BIOSPasswordProtectionSettings";

	public static final String PATCH_DBSYNC_TIME_INTERVAL = "PatchDBSync_Time_Interval";

	/**
	 * A numeric code held as a String, so it matches only the text "102" under equals, never the
	 * int 102.
	 */
	public static final String GENERATE_CPS_XML = "102";

	/**
	 * Lower-case edition names; equals is case-sensitive, so "Server" would not match.
	 */
	public static final String REDHAT_SERVER = "server";
	public static final String REDHAT_CLIENT = "client";
	public static final String REDHAT_WORKSTATION = "workstation";

	/**
	 * Sync states use 2, 3, 6 and 7, not consecutive numbers: yet-to-sync 2, in progress 3,
	 * success 6, failure 7.
	 */
	public static final int REDHAT_SYNC_YETTOSYNC = 2;
	public static final int REDHAT_SYNC_SUCCESS = 6;
	public static final int REDHAT_SYNC_INPROGRESS = 3;
	public static final int REDHAT_SYNC_FAILURE = 7;

	/**
	 * Subscription outcomes run from 0 to 8 with no gaps, each value naming one state.
	 */
	public static final int REDHAT_SUBS_FAILURE = 0;
	public static final int REDHAT_SUBS_SUCCESS = 1;
	public static final int REDHAT_RHUI_SUBSCRIBED = 2;
	public static final int REDHAT_SATELLITE_SUBSCRIBED = 3;
	public static final int REDHAT_PRIVATE_MIRROR = 4;
	public static final int REDHAT_SUBS_VALID_INPROGRESS = 5;
	public static final int REDHAT_SUBS_VALID_TIMEOUT = 6;
	public static final int REDHAT_AGENT_NOT_REACHABLE = 7;
	public static final int REDHAT_AGENT_VERSION_INCOMPATIBLE = 8;

	public static final String PATCH_ROADMAP_HOME_PAGE = "home";
	public static final String PATCH_ROADMAP_PATCH_PAGE = "patch";

	/**
	 * These are complements: for a threshold t every x meets exactly one of x > t and x <= t, so
	 * the pair splits all values with none missed or counted twice.
	 */
	public static final String GREATER_THAN = ">";
	public static final String LESS_EQUAL = "<=";

	/**
	 * Edition codes 1 to 6, one per name, no repeats.
	 */
	public static final int DCEE = 1;
	public static final int PMP = 2;
	public static final int VMP = 3;
	public static final int VMPOD = 4;
	public static final int DCODEE = 5;
	public static final int PMPODEE = 6;

	public static final String LOWCOUNTS ="LOWCOUNTS";
	public static final String MODERATECOUNTS ="MODERATECOUNTS";
	public static final String IMPORTANTCOUNTS ="IMPORTANTCOUNTS";
	public static final String CRITICALCOUNTS = "CRITICALCOUNTS";

	/**
	 * Boxed Integer values; 0 to 3 fall inside the Integer cache, so autoboxed equal values share
	 * one object, but equals is the comparison that holds for any value.
	 */
	public static final Integer HEALTH_BY_PATCH = 0;
	public static final Integer HEALTH_BY_VULN = 1;

	public static final Integer CRITICAL_THREATS_BY_PATCH = 1 ;
	public static final Integer CRITICAL_THREATS_BY_VULN = 2;
	public static final Integer CRITICAL_THREATS_BY_MISCONFIGID = 3;

	public static final Integer PRODUCT_SCAN_MS = 1;
	public static final Integer PRODUCT_SCAN_OFFICE_DOTNET = 2;
	public static final Integer PRODUCT_SCAN_CUMULATIVE = 3;
	public static final Integer PRODUCT_SCAN_WEB_SERVER = 4;
	public static final Integer PRODUCT_SCAN_DB_SERVER = 5;
	public static final Integer PRODUCT_SCAN_P2P = 6;
	public static final Integer PRODUCT_SCAN_RDS = 7;

	/**
	 * The combined choice DC_AND_VMP is 2, between the single products 1 and 3, so it is not their
	 * bitwise OR (1 | 3 is 3).
	 */
	public static final Integer PRODUCT_FOR_DC = 1;
	public static final Integer PRODUCT_FOR_VMP = 3;
	public static final Integer PRODUCT_FOR_DC_AND_VMP = 2;

	public static final Integer VUL_SUPERSEDED_ADV = 1;
	public static final Integer VUL_CUMULATIVE_ADV = 2;

	public static final String COMPONENTS_ENABLED_KEY = "ComponentsEnabled";
	/**
	 * Flags stored as the strings "0" and "1"; an int or char 1 never equals them, so compare with
	 * equals on a String.
	 */
	public static final String COMPONENENT_DISABLED = "0";
	public static final String COMPONENENT_ENABLED = "1";
	public static final String VULNERABILITY_MODULE = "vulnerability";

	public static final String DISPLAY_COMBINED_PATCH_LIST = "DISPLAY_COMBINED_PATCH_LIST";
	
	public static final String SHOW_PRE_POST_INFO_DIALOG = "SHOW_PRE_POST_INFO_DIALOG";
	
	public static final String DISABLE_ROADMAP = "disableRoadMap";
	
	/**
	 * Three update failure codes, 7110 to 7112, consecutive and distinct.
	 */
	public static final int UPDATE_DB_FAILURE_NO_INTERNET_ERROR_CODE = 7110;
	public static final int UPDATE_DB_FAILURE_SSL_FAILED_ERROR_CODE = 7111;
	public static final int UPDATE_DB_FAILURE_DB_CORRUPTED = 7112;
	
	public static final String STATIC_FILE_SERVER_BASE_URL = "STATIC_FILE_SERVER_BASE_URL";

	public static final String HIDE_SECURITY_FEEDS = "Hide_Security_Feeds";

	public static final String DOWNLOAD_WINDOW_ENABLED = "DOWNLOAD_WINDOW_ENABLED";
	public static final String DOWNLOAD_APPROVED_MISSING_PATCHES = "DOWNLOAD_APPROVED_MISSING_PATCHES";
	public static final String DOWNLOAD_ALL_MISSING_PATCHES = "DOWNLOAD_ALL_MISSING_PATCHES";
	public static final String PATCH_NOW_MINI_WINDOW = "PatchNowMiniWindow";
	public static final String ADVANCE_POSTPONE_OPTION = "AdvancePostponeOption";
	public static final String CN_SUPPORT_SERVER = "CNSupportServer";
	public static final String RH_SATELLITE_SUBSCRIPTION = "RHSatelliteSubscription";
	public static final String DISABLE_RHUI_DIRECT_DOWNLOAD = "DisableRHUIDirectDownload";
	
	public static final String IS_PATCH_DATA_FOLDER_PRESENT = "IS_PATCH_DATA_FOLDER_PRESENT";
	public static final String PATCH_DATA_FOLDER_CHECK = "PATCH_DATA_FOLDER_CHECK";
	
	/**
	 * A final reference to a mutable array holding 0, 1, 3, 5 and 7; assigning any element changes
	 * it for all users.
	 */
	public static final int SERVER_ACTION[] = { 0, 1, 3, 5, 7 };
	
	public static final String OFFICE_CTR_PPM_PROMPT = "Office_CTR_PPM_Prompt";
	public static final String MICROSOFT_CDN = "microsoftCDN";

	/**
	 * Office handling choices 0 to 2, each distinct.
	 */
	public static final Integer ASK_PERMISSION_FROM_USER = 0;
	public static final Integer FORCE_CLOSE_OFFICE_APP = 1;
	public static final Integer SKIP_INSTALLATION = 2;
	public static final int CG_DELETED =18; 
	public static final int CG_MODIFIED =19; 
	public static final int CG_MODIFIED_FOR_COMP_DELETED =20; 
	/**
	 * Consecutive ids 41014 to 41016, one per subquery form.
	 */
	public static final int SYSTEM_COMPLIANCE_REPORT_VIEW_STATIC_SUBQUERY=41014;
	public static final int SYSTEM_COMPLIANCE_REPORT_VIEW_DYNAMIC_PATCH_SUBQUERY=41015;
	public static final int SYSTEM_COMPLIANCE_REPORT_VIEW_DYNAMIC_PRODUCT_SUBQUERY=41016;
	
	
	/**
	 * Double-brace initialisation: an anonymous HashMap subclass whose instance initialiser runs
	 * these puts once, when the class initialises. The field is final but the map is mutable, so a
	 * put or remove changes it for everyone. get for a key not put here, such as OPENSUSE,
	 * COMMON_FLAVOR or NETWORKDEVICE, returns null.
	 */
	public static final HashMap<Integer,String> FLAVOR_NAMES
	= new HashMap<Integer,String>(){{ put(UBUNTU, "ubuntu");
							put(DEBIAN, "debian");
							put(CENTOS, "centos");
							put(REDHAT, "redhat");
							put(SUSE, "suse");
							put(PARDUS, "pardus");
							put(ORACLE, "oracle");
							put(ROCKY, "rocky");
	                        put(AMAZON, "amazon");

							}}
			;

	/**
	 * Starts with a hyphen, so appending it to FLAVOR_NAMES.get(REDHAT) gives redhat-dependencies.
	 */
	public static final String DEPENDENCIES="-dependencies";

	/**
	 * 3L equals 1L | 2L, so the combined option is the OR of the two single options.
	 */
	public static final Long UPDATE_SUPPORT_FOR_PATCH_ALONE = 1L;
	public static final Long UPDATE_SUPPORT_FOR_SOFTWARE_ALONE = 2L;
	public static final Long UPDATE_SUPPORT_FOR_PATCH_AND_SOFTWARE = 3L;
	public static final String ACCEPT_PATCH_FROM_STORE ="AccpetPatchFromStore";
	public static final String RESTRICT_COPY_PASTE_PATCH = "RestrictCopyPastePatch";

	/**
	 * DEPLOY_ONLY is 0 and PUBLISH_ONLY 1, the reverse of declaration order; DEPLOY_AND_PUBLISH is
	 * 2, not 0 | 1.
	 */
	public static final int PUBLISH_ONLY = 1;
	public static final int DEPLOY_ONLY = 0;
	public static final int DEPLOY_AND_PUBLISH = 2;

	/**
	 * Category names with spaces and capitals; matches must be exact under equals.
	 */
	public static final String OPERATING_SYSTEM = "Operating System";
	public static final String MICROSOFT_APPLICATIONS = "Microsoft Applications";
	public static final String BIOS = "BIOS";
	public static final String DRIVER = "DRIVER";
	public static final String THIRD_PARTY_APPLICATIONS = "Third Party Applications";

	public static final String VM_FILE_NAME = "vmware-names.conf";
	public static final String AV_FILE_NAME = "antivirus_list.conf";
	public static final String VM_FILE_PATH_PARAM = "VM_Ware_Filepath";
	public static final String AV_FILE_PATH_PARAM = "AV_List_Filepath";
	public static final String VM_FILE_LAST_MODIFIED_PARAM = "VM_Ware_File_Last_Modified";
	public static final String AV_FILE_LAST_MODIFIED_PARAM = "AV_File_Last_Modified";
	/**
	 * Not final, so not a compile-time constant: callers read it at run time, and any assignment
	 * changes it for all of them.
	 */
	public static int SCOPEAFFPATCHSTATUS_SQL_ID = 50048;

	public static final Integer scheduleOSUpdateResponse =0;
	public static final Integer osUpdateResponse =1;

	/**
	 * The values 0, 2 and 4 leave 1 and 3 unassigned in this class.
	 */
	public static final Integer NOT_ENROLLED_BY_ABM = 0;
	public static final Integer ENROLLED_NO_SEC_POLICY_CONFIGURED = 2;
	public static final Integer ENROLLED_WITH_DIFF_DOMAIN_VENDOR = 4;
	
	public static final String OFFLINE_META_DOWNLOAD_FREQUENCY = "OFFLINE_META_DOWNLOAD_FREQUENCY";
	
	/**
	 * 0 means available and each non-zero value names one reason it is not, so testing
	 * availability is a comparison with 0.
	 */
	public static final int OFFLINE_META_AVAILABLE = 0;
	public static final int OFFLINE_META_NOT_AVAILABLE_SERVER = 1;
	public static final int OFFLINE_META_NOT_AVAILABLE_DS = 2;
	public static final int OFFLINE_META_NOT_AVAILABLE_INVALID_AGENT_CERTIFICATE = 3;
	public static final int OFFLINE_META_NOT_AVAILABLE_EDITION_UNMANAGED = 4;
	
	public static final String REPORT_READ = "Report_Read";

	public static final String APD_TARGET_UPDATE_POST_AD_SYNC = "APD_TARGET_UPDATE_POST_AD_SYNC";
	/**
	 * The two update triggers are 1 and 2, distinct.
	 */
	public static final int AD_SYNC_APD_TARGET_UPDATE = 1;
	public static final int CUSTOMER_DB_SYNC_APD_TARGET_UPDATE = 2;

	public static final String IS_MANUAL_APPROVAL_ENABLED_FOR_CUSTOMER = "IS_MANUAL_APPROVAL_ENABLED_FOR_CUSTOMER";
	public static final int EC_MANAGED_COMPUTERS = 61;
	
	public static final String IS_SCOPE_BASED_APPROVAL_ENABLED = "isScopeBasedApprovalEnabled";
	
	/**
	 * These five String fields are not final, so each is read at run time and can be reassigned
	 * for every user of the class.
	 */
	public static String DLOAD_STATUS_WITH_SYSTEM_USER_PROXY = "DLOAD_STATUS_WITH_SYSTEM_USER_PROXY";
	public static String SET_PROXY_STATUS = "SetProxyStatus";
	public static String RESET_PROXY_STATUS = "ResetProxyStatus";
	public static String SYSTEM_USER_PROXY_ALREADY_SET = "SYSTEM_USER_Proxy_Already_Set";
	public static String DLOAD_CMD_EXECUTION_STATUS = "DloadCmdExecutionStatus";
	
	public static final String APD_TARGETS_LAST_POPULATION_TIME = "APD_TARGETS_LAST_POPULATION_TIME";
	/**
	 * The value lacks the _IN_HRS of the field name, so the key text is
	 * APD_TARGETS_CUSTOM_FREQUENCY.
	 */
	public static final String APD_TARGETS_CUSTOM_FREQUENCY_IN_HRS = "APD_TARGETS_CUSTOM_FREQUENCY";
	
	public static final String PATCH_FULL_SCAN_DIFF_DO_PARAM = "PATCH_FULL_SCAN_DIFF_DO_PARAM";

}
