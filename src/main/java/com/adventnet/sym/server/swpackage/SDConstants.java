/*
 * Shared numeric codes and string keys for software deployment: package and platform kinds, filter
 * and action configurations that run before or after an install or uninstall, approval-ticket
 * states, package lifecycle states and self-service portal settings. Every member is an implicitly
 * public static final compile-time constant, so callers get the value inlined when they compile,
 * and changing a value needs every user recompiled. Several groups reuse the same small integers
 * for unrelated meanings, so a code only makes sense next to the field it was read from. Many
 * string keys come in pairs, a plain one and a _DB one, which sometimes match and sometimes
 * differ.
 */
package com.adventnet.sym.server.swpackage;

/**
 * Holds no state or behaviour; a class that implements it can use these names without qualifying
 * them.
 */
public interface SDConstants {

	/**
	 * Package-kind codes. They share 1, 2 and 3 with the platform codes below, so comparing a
	 * package kind against WINDOWS_PF or MAC_PF would compile and quietly match.
	 */
	public static final int MSI_PACKAGE = 1;
	public static final int EXE_PACKAGE = 2;
	public static final int MAC_PACKAGE = 3;
	
	/**
	 * Platform codes, kept apart from the package kinds: MSI_PACKAGE and WINDOWS_PF are both 1.
	 */
	public static final int WINDOWS_PF = 1;
	public static final int MAC_PF = 2;

	/**
	 * Each Linux distribution code has a single bit set (4, 8 and 32), so none of them collides
	 * with the package kinds 1 to 3 above.
	 */
	public static final int UBUNTU_PACKAGE = 4;
	public static final int DEBIAN_PACKAGE = 8;
	public static final int REDHAT_PACKAGE = 32;
	
	/**
	 * Starts at 0, unlike most groups here, which start at 1.
	 */
	public static final int INSTALL_TYPE = 0;
	public static final int UNINSTALL_TYPE = 1;
	public static final int DEPENDENCY_TYPE = 2;
	
	/**
	 * Numeric form of the architecture; the matching strings "x32" and "x64" are declared further
	 * down.
	 */
	public final static int X32_ARCHITECTURE = 1;
	public final static int X64_ARCHITECTURE = 2;
	
	/**
	 * BOTH_PATCH_AND_SD equals ONLY_FOR_PATCH | ONLY_FOR_SD (1 | 2 = 3), so the combined value
	 * also has both single-scope bits set.
	 */
	public final static int ONLY_FOR_PATCH = 1;
	public final static int ONLY_FOR_SD = 2;
	public final static int BOTH_PATCH_AND_SD = 3;
	
	/**
	 * Both names are 0, so a stored 0 can't tell which of the two was meant.
	 */
	public static final int SUPPORTED = 0;
	public static final int NOT_SUPERCEDED = 0;
	
	/**
	 * Same values, 1 to 4, as PRE_INSTALL_CONFIGS to POST_UNINSTALL_CONFIGS further down, so a
	 * value read under one name also matches the other.
	 */
	public static final int PRE_INSTALL_FILTERS = 1;
	public static final int POST_INSTALL_FILTERS = 2;
	public static final int PRE_UNINSTALL_FILTERS = 3;
	public static final int POST_UNINSTALL_FILTERS = 4;
	
	/**
	 * Numeric action codes from 1 to 5. The display labels further down are separate strings, and
	 * nothing here ties a label to a code.
	 */
	public static final int UNINSTALL_AND_PROCEED_INSTALLATION = 1;
	public static final int PROCEED_INSTALLATION = 2;
	public static final int SKIP_INSTALLATION = 3;
	public static final int KILL_AND_PROCEED_INSTALLATION = 4;
	public static final int WAIT_INSTALLATION = 5;
	
	public static final String UNINSTALL_DETAILS		=	"un_ins_details";

	/**
	 * Shared key names for a filter entry; the groups that follow add the keys for each kind of
	 * filter.
	 */
	public static final String ACTION 					= 		"action";
	public static final String INDEX 					= 		"index";
	public static final String TYPE 					= 		"filter_type";
	public static final String CONFIG_NAME 				= 		"CONFIG_NAME";
	public static final String CONFIG_ID 				= 		"config_id";
	public static final String ACTION_CONFIG_TYPE 		= 		"action_config_type";
	public static final String COMPARATOR 				= 		"comparator";

	/**
	 * Software-check keys. The plain and _DB forms of the version keys differ only in letter case
	 * ("sw_version" and "sw_Version"), so a case-sensitive map lookup finds only the exact form.
	 */
	public static final String SOFTWARE_FILTER 			= 		"software_filter";
	public static final String SW_NAME 					= 		"sw_name";
	public static final String SW_NAME_COMPARATOR 		= 		"sw_name_comp";
	public static final String SW_VERSION 				= 		"sw_version";
	public static final String SW_VER_COMPARATOR 		= 		"sw_version_comp";
	public static final String SW_VERSION_DB 			= 		"sw_Version";
	public static final String SW_VER_COMPARATOR_DB 	= 		"sw_Version_Comp";

	/**
	 * The registry key filter name is spelled "registry_exits_filter"; readers and writers must
	 * use this exact string for their keys to match.
	 */
	public static final String REGISTRY_KEY_FILTER 		= 		"registry_exits_filter";
	public static final String HEADER_KEY 				= 		"header_key";
	public static final String SUB_KEY 					= 		"sub_key";
	public static final String VALUE_NAME 				= 		"value_name";
	/**
	 * Each _DB key here has the same string as its plain counterpart, so either name addresses the
	 * same map entry.
	 */
	public static final String HEADER_KEY_DB 			= 		"header_key";
	public static final String SUB_KEY_DB 				= 		"sub_key";
	public static final String VALUE_NAME_DB 			= 		"value_name";

	public static final String REGISTRY_VALUE_FILTER 	= 		"registry_check_filter";
	public static final String DATA_TYPE 				= 		"data_type";
	public static final String VALUE_DATA 				= 		"value_data";
	public static final String REG_VALUE_TO_COMPARE 	= 		"reg_value_to_compare";
	public static final String DATA_TYPE_DB 			= 		"data_type";
	public static final String VALUE_DATA_DB 			= 		"value_data";
	public static final String REG_VALUE_TO_COMPARE_DB 	= 		"reg_value_to_compare";

	public static final String FF_FILTER 				= 		"ff_filter";
	public static final String PATH 					= 		"ff_path";
	public static final String FILE_FILTER_TYPE 		= 		"path_type";
	/**
	 * Unlike the registry keys, the two path-type keys differ: "path_type" versus "ff_type".
	 */
	public static final String FILE_FILTER_TYPE_DB 		= 		"ff_type";

	public static final String DISCSPACE_FILTER 		= 		"diskspace_check_filter";
	public static final String SPACE_SIZE 				= 		"required_space";
	public static final String DRIVE_LETTER 			= 		"disk_letter";
	/**
	 * Drive letter is "disk_letter" in the plain form but "drive_letter" in the _DB form.
	 */
	public static final String DRIVE_LETTER_DB 			= 		"drive_letter";

	public static final String PROCESS_FILTER 			= 		"process_check_filter";
	public static final String PROCESS_NAME 			= 		"process_name";
	public static final String PROCESS_ACTION 			= 		"killprocess_action";

	public static final String SCRIPT_FILTER 			= 		"script_filter";
	public static final String SCRIPT_NAME 				= 		"script_name";
	public static final String ARGUMENTS 				= 		"script_arguments";
	public static final String ENABLE_EXIT_CODE 		= 		"enabled_exit_code";
	public static final String EXIT_CODE 				= 		"exit_code";
	public static final String SCRIPT_NAME_DB			= 		"script_name";
	/**
	 * The argument and exit-code keys differ between forms. For example, ENABLE_EXIT_CODE is
	 * "enabled_exit_code" while ENABLE_EXIT_CODE_DB is "exit_Code_Enabled".
	 */
	public static final String ARGUMENTS_DB 			= 		"arguments";
	public static final String ENABLE_EXIT_CODE_DB 		= 		"exit_Code_Enabled";
	public static final String EXIT_CODE_DB 			= 		"exitCode";

	/**
	 * UNINS_SW_NAME and UNINS_SW_VERSION reuse the strings of SW_NAME and SW_VERSION, so one map
	 * can't hold both under separate entries.
	 */
	public static final String UNINS_SW_NAME 			= 		"sw_name";
	public static final String UNINS_SW_VERSION 		= 		"sw_version";
	public static final String UNINS_STRING 			= 		"un_ins_string";
	public static final String SILENT_SWITCH 			= 		"silent_switch";

	public static final String IGNORE_FAILURE 			= 		"ignore_failure";
	public static final String FILTER_CLASS 			= 		"filterClass";
	public static final String FILTER_VALUE 			= 		"filterValue";
	public static final String FILTER_PARAMS 			= 		"filter_params";
	/**
	 * Search-type values in camelCase. VERSION_SEARCH and NAME_SEARCH are "version" and "name",
	 * the same strings as PKG_VERSION and PKG_NAME below.
	 */
	public static final String SEARCHTYPE 				= 		"searchType";
	public static final String VERSION_SEARCH 			= 		"version";
	public static final String NAME_SEARCH 				= 		"name";
	public static final String UNINSTALL_STRING_SEARCH 	= 		"uninstallString";
	public static final String SILENTSWITCH_SEARCH 		= 		"silentSwitch";
	public static final String SOFTWARE_NAME_SEARCH 	= 		"softwareName";
	public static final String SOFTWARE_VERSION_SEARCH 	= 		"softwareVersion";

	public static final String COLUMN_ID				=		"col_id";
	public static final String SW_NAME_FOR_VERSION		=		"sw_name_for_version";
	public static final String SEARCH_CHAR				=		"search_char";
	public static final String SEARCH_TYPE				=		"search_type";
	public static final String UNINS_STRING_SEARCH		=		"unins_string";
	/**
	 * Same string as SILENT_SWITCH above.
	 */
	public static final String SILENT_SWITCH_SEARCH		=		"silent_switch";
	public static final String PORTAL_DIR				=		"portal";
	public static final String SWD_DIR					=		"swd";
	public static final String PUBLISH_XML_NAME			=		"windows_publisher.xml";

	/**
	 * Human-readable labels, compared or shown as written, including spaces and capitals.
	 */
	public static final String PROCEED_INSTALL			=		"Proceed Installation";
	public static final String SKIP_INSTALL				=		"Skip Installation";
	public static final String KILL_PROCEED_INSTALL		=		"Kill and Proceed Installation";
	public static final String WAIT_UNTIL_END			=		"Waiting for process to end";
	
	public static final String SOFTWARE_NAME			= "Software Name";
	public static final String REGISTRY_KEY				= "Registry Key/Value";
	public static final String REGISTRY_DATA_VALUE		= "Data on Registry Value";
	public static final String FILE_FOLDER				= "File Folder";
	/**
	 * License-type codes: 0 is unknown, 1 commercial and 2 free. The string forms appear later as
	 * FREE_LICENSE / COMMERCIAL_LICENSE and as the RESPONSE_* labels.
	 */
	public static final int FREE_LICENSE_TYPE_PACKAGE = 2;
	public static final int COMMERCIAL_LICENSE_TYPE_PACKAGE = 1;
	public static final int UNKNOWN_LICENSE_TYPE_PACKAGE = 0;
	
	/**
	 * 0 means success, so a caller that tests for a non-zero value is testing for failure.
	 */
	public static final int REQUEST_POST_SUCCESS = 0;
	public static final int REQUEST_POST_FAILED = 1;
	
	//USER REQUESTED ACTION FOR APPROVAL TICKETS
	public static final int SSP_APPROVAL_REQUEST_ACTION = 1; //USER CAN REQUEST FOR APPROVAL IN SSP AFTER SELECTING THE APPLICATION FOR DEPLOYMENT
	public static final int SSP_APPROVAL_RESEND_ACTION = 2; //USER CAN RE-REQUEST FOR APPROVAL IN SSP AFTER SELECTING THE APPLICATION FOR DEPLOYMENT
	public static final int SSP_APPROVAL_CANCEL_ACTION = 3; //USER CAN CANCEL WHILE APPROVAL PROCESS IS GOING ON.

	//POSSIBLE STATUS OF APPROVAL TICKET WITHIN THE APPROVAL SYSTEM
	public static final String PENDING_APPROVAL = "Pending Approval";
	public static final String APPROVED = "Approved";
	public static final String DENIED = "Denied";
	public static final String DELETED = "Deleted";
	public static final String CLOSEDWITHNOSTATUS = "ClosedWithNoStatus";
	
	/**
	 * Open/closed state in two forms: the lowercase strings and the integers 0 and 1.
	 */
	public static final String TICKET_OPEN = "open";
	public static final String TICKET_CLOSE = "closed";
	public static final int TICKET_OPENED = 0;
	public static final int TICKET_CLOSED = 1;
	
	/**
	 * The ticket status codes skip 2 and 3 (0, 1, 4, 5, 6, 7), so they aren't a contiguous range
	 * to use as array indexes.
	 */
	public static final int TICKET_REQUESTED = 0;
	public static final int TICKET_PENDING_APPROVAL = 1;
	public static final int TICKET_APPROVED = 4;
	public static final int TICKET_DENIED = 5;
	public static final int TICKET_DELETED = 6;
	public static final int TICKET_CLOSED_WITH_NOAPPROVALSTATUS = 7;
	
	
	/**
	 * Config phase numbers, with the same values as the *_FILTERS group above; the *_CONFIGS_STR
	 * names further down give the string key for each phase.
	 */
	public static final int PRE_INSTALL_CONFIGS = 1;
	public static final int POST_INSTALL_CONFIGS = 2;
	public static final int PRE_UNINSTALL_CONFIGS = 3;
	public static final int POST_UNINSTALL_CONFIGS = 4;
	
	public static final String DEPLOYMENT_TYPE			= 	"deployment_type";
	public static final String PROCESSING_ACTION 		= 	"processing_action";
	public static final String ACTION_TYPE 				= 	"action_type";
	/**
	 * Action-type codes 1 to 7: the first six are checks and 7 is an uninstall step.
	 * KILL_PROCESS_CONFIG and UNINSTALL_SOFTWARE_CONFIG are the matching config key strings.
	 */
	public static final int CHECK_SOFTWARE 				=	1;
	public static final int CHECK_REG_KEY 				=	2;
	public static final int CHECK_REG_DATA 				=	3;
	public static final int CHECK_FILE_FOLDER 			=   	4;
	public static final int CHECK_PROCESS 				= 	5;
	public static final int CHECK_DISK 					= 	6;
	public static final int UNINSTALL_SOFTWARE 			= 	7;
	
	public static final String KILL_PROCESS_CONFIG		=  "kill_process_config";
	public static final String UNINSTALL_SOFTWARE_CONFIG	=   "uninstall_software_config";
	
	/**
	 * 0 means nothing is pending and 1 means an update is still needed.
	 */
	public static final int UPTODATE			=	0;
	public static final int YETTOUPDATE			=	1;
	
	//Software column indices
	public static final int PACKAGE_ID_IDX			=	1;
	public static final int PACKAGE_NAME_IDX		=	0;
	public static final int PACKAGE_TYPE_IDX		=	2;		
	public static final int PACKAGE_APPROVAL_IDX	=	3;		

	public static final String INSTALL_ONLY			=	"install_only";
	public static final String UNINSTALL_ONLY		=	"uninstall_only";
	public static final String INSTALL_UNINSTALL	=	"install_uninstall";
	/**
	 * Lowercase keys for package and platform kinds. Their capitalized counterparts come next as
	 * RESPONSE_*.
	 */
	public static final String MSI					=	"msi";
	public static final String EXE					=	"exe";
	public static final String WINDOWS_PKG			=	"windows";
	public static final String MAC_PKG				=	"mac";
	public static final String LINUX_PKG			=   "linux";
	public static final String UBUNTU               =   "ubuntu";
	public static final String DEBIAN	            =     "debian";
	public static final String REDHAT	            =     "redhat";
	public static final String PACKAGEID			=	"packageID";
	
	/**
	 * Capitalized forms of the lowercase kind keys above, plus the two license labels.
	 */
	public static final String RESPONSE_MSI				=	"Msi";
	public static final String RESPONSE_EXE				=	"Exe";
	public static final String RESPONSE_WINDOWS_PKG		=	"Windows";
	public static final String RESPONSE_MAC_PKG			=	"Mac";
	public static final String RESPONSE_LINUX_PKG		=     "Linux";
	public static final String RESPONSE_UBUNTU              =   "Ubuntu";
	public static final String RESPONSE_DEBIAN	            =     "Debian";
	public static final String RESPONSE_FREE_LICENSE		=	"Non Commercial";
	public static final String RESPONSE_COMMERCIAL_LICENSE	=	"Commercial";
	/**
	 * Field names for a package's properties; exitCode is also the string of EXIT_CODE_DB and
	 * PKG_EXIT_CODE.
	 */
	public static final String PKG_NAME			=	"name";
	public static final String PKG_TYPE			=	"type";
	public static final String PKG_MANUFACTURER	=	"manufacturer";
	public static final String PKG_VERSION		=	"version";
	public static final String PKG_LANGUAGE		=	"language";
	public static final String PKG_DESC			=	"description";
	public static final String PKG_PLATFORM		=	"platform";
	public static final String PKG_LICENSE_TYPE	=	"licenseType";
	public static final String ISALL_CUSTOMER_PKG	=	"isAllCustomerPkg";
	public static final String IS_TEMPLATE_PACKAGE	=	"isCreatedFromTemplates";
	public static final String PKG_SOURCE		=	"sourceType";
	/**
	 * HTTP_UPLOAD and NETWORK_SHARE name the two source types; PACKAGE_PATH is the key for the
	 * location itself.
	 */
	public static final String HTTP_UPLOAD 			= 	"httpUpload";
	public static final String NETWORK_SHARE 		= 	"networkShare";
	public static final String PACKAGE_PATH = 		"packagePath";
	public static final String ENABLE_LOGGING 		= 	"enableLogging";
	public static final String DISABLE_ADDREMOVE 	= 	"msiDisableAddOrRemove";
	public static final String PKG_EXIT_CODE		= 	"exitCode";
	public static final String PKG_ARCHITECTURE		=	"architecture"; 
	
	/**
	 * Keys for install and uninstall command details and for uploaded file names.
	 */
	public static final String TIMEOUT			= 	"timeOut";
	public static final String ROOT_PATH		= 	"rootPath";
	public static final String MST_FILENAME		= 	"mstFileName";
	public static final String MSI_FILENAME		= 	"msiFileName";
	public static final String UPLOADEDFILE		= 	"uploadedFile";
	public static final String INSTALLATION_COMMAND			= 	"installationCommand";
	public static final String INSTALLATION_PROPERTIES		= 	"installationProperties";
	public static final String UNINSTALLATION_COMMAND		= 	"uninstallationCommand";
	public static final String UNINSTALLATION_PROPERTIES	= 	"uninstallationProperties";
	public static final String UNINSTALLATION_SCRIPTFILE	= 	"uninstallScriptFile";
	
	// package type names
	public static final String MSI_PROPERTIES 	=	"msiProperties";
	public static final String EXE_PROPERTIES	=	"exeProperties";
	public static final String MAC_PROPERTIES	=	"macProperties";
	
	//propertis type names
	public static final String PRE_INSTALL_CONFIGS_STR     =      "preInstallConfigs";
	public static final String POST_INSTALL_CONFIGS_STR    =      "postInstallConfigs";
	public static final String PRE_UNINSTALL_CONFIGS_STR   =      "preUninstallConfigs";
	public static final String POST_UNINSTALL_CONFIGS_STR  =      "postUninstallConfigs";
	public static final String ACTION_TO_PERFORM           =      "actionToPerform";
	public static final String CONFIGNAME                  =      "configName";
	public static final String CONFIG_DETAILS                  =      "details";
	public static final String FILE_ID					=		"fileID";
	public static final String FILE_NAME				=		"fileName";
	public static final String UPLOADED_FILE_NAMES      =      "uploadedFileNames";
	public static final String USER_CAN_DEL_MODIFY		=		"userCandeleteorModify";
		
	//License Types
	public static final String FREE_LICENSE = "nonCommercial";
	public static final String COMMERCIAL_LICENSE = "commercial";
	
	//Arch Types
	public static final String X64_ARCHITECTURE_STR 			= "x64";
	public static final String X32_ARCHITECTURE_STR				= "x32";
	
	
	//common properties
	public static final String ACTIONCONFIG_TYPE					= 			"actionConfigType";
	public static final String ACTIONTYPE							=			"actionType";
	
	//software check filter properties
	public static final String CHECK_SOFTWARE_FILTER				=			"softwareCheck";
	public static final String SOFTWARE_NAME_COMPARATOR				= 			"softwareNameComp";
	public static final String SOFTWARE_VER_COMPARATOR				= 			"softwareVersionComp";

	//registry key filter properties
	public static final String CHECK_REGISTRY_KEY_FILTER			=			"registryKeyCheck";
	public static final String HEADERKEY							=			"headerKey";
	public static final String SUBKEY								= 			"subKey";
	public static final String VALUENAME							=			"valueName";
	
	//registry value filter properites
	public static final String CHECK_REGISTRY_VALUE_FILTER			=			"registryValueCheck";
	public static final String DATATYPE								=			"dataType";
	public static final String VALUEDATA							= 			"valueData";
	public static final String REGVALUETOCOMPARE					= 			"regValueToCompare";
	
	//reg value data types
	public static final int REG_SZ                                  =   1;
	public static final int REG_EXPAND_SZ                           =   2;
	public static final int REG_DWORD                               =   4;
	/**
	 * String forms of the three registry data types above.
	 */
	public static final String REG_SZ_STR                             =  "regSZ";
	public static final String REG_EXPAND_SZ_STR						= "regExpandSZ";
	public static final String REG_DWORD_STR     					= "regDword";
	
	//file folder filter properties
	public static final String CHECK_FILEFOLDER_FILTER				=			"fileFolderCheck";
	public static final String FILEPATH								= 			"path";
	public static final String FILEFILTER_PATHTYPE					=			"pathType";
	
	//diskspace filter properties
	public static final String DISKSPACEFILTER						=			"diskSpaceCheck";
	public static final String REQ_SPACE							=			"requiredSpace";
	public static final String DISKDRIVE							=			"diskDrive";
	
	//killprocess properties
	public static final String KILLPROCESS_CONFIG					=			"killProcessConfig";
	public static final String PROCESSNAME							=    	 	"processName";
	public static final String PROCESSACTION						=			"killProcessAction";

	//uninstallsoftware properties
	public static final String UNINSTALLSOFTWARE_CONFIG				=			"uninstallSoftwareConfig";
	public static final String UNINSTALLDETAILS						=			"uninstallDetails";
	
	/**
	 * Names for the deployment module and two of its operations, compared as exact strings.
	 */
	public static final String SOFTWARE_DEPLOYMENT = "SWDeploy";
	public static final String PACKAGE_CLEANUP_SETTINGS = "Save_Package_Cleanup_Settings";
	public static final String RESTORE_ARCHIVED_PACKAGES = "Restore_Archived_Packages";
	
	/**
	 * Package lifecycle states: 0 is live, 1 archived and 2 deleted.
	 */
	public static final int ARCHIVED_PKG=1;
	public static final int DELETED_PACKAGE_STATE =2;
	public static final int LIVE_PACKAGE =0;
	public static final String  ISPKGCREATION_PRIVILEGE_ENABLED="isPkgCreationPrivilegeEnabled";

	//GROUP PERMISSIONS
	public static final String SWDEPLOY_ADMIN="SWDeploy_Admin";
	public static final String SWPACKAGE_CREATE="SW_PackageCreate";
	
	/**
	 * Groups, column numbers and filter numbers for the portal's app list; the column and filter
	 * values are fixed ids, not positions in this file.
	 */
	public static final int SSP_APPS_COLUMNS_GROUP = 1;
	public static final int SSP_APPS_FILTERS_GROUP = 2;
	public static final int SSP_APPS_ACTIONS_GROUP = 3;
	
	public static final int SSP_APPS_PUBLISHED_TIME_COLUMN = 8;
	public static final int SSP_APPS_LAST_ACTION_STATUS_COLUMN = 10;
	
	public static final int SSP_APPS_STATUS_FILTER = 101;
	public static final int SSP_APPS_PUBLISH_TIME_FILTER = 103;
	
	/**
	 * Where a portal branding save came from, numbered 0 to 3.
	 */
	public static final int SSP_REBRAND_SAVE_API = 0;
	public static final int SSP_REBRAND_SAVE_SD_PAGE = 1;
	public static final int SSP_REBRAND_SAVE_ADMIN_PAGE = 2 ;
    public static final int SSP_REBRAND_SAVE_PATCH_PAGE = 3 ;

	/**
	 * Default portal branding, with colors written in CSS rgb() notation.
	 */
	public static final String SSP_DEFAULT_PORTAL_HEADER_NAME = "Self Service Portal";
	public static final String SSP_DEFAULT_PORTAL_HEADER_FONT_COLOR = "rgb(0, 0, 0)";
	public static final String SSP_DEFAULT_PORTAL_HEADER_BACKGROUND_COLOR = "rgb(242, 245, 248)";
	public static final String SSP_DEFAULT_PORTAL_TABLE_HEADER_COLOR = "rgb(114, 134, 147)";
	public static final String SSP_DEFAULT_PORTAL_TABLE_ROW_COLOR = "rgb(248, 248, 248)";
	
	public static final String FEATURE_SSP_CUSTOMIZATION_NAME = "sspSettings";
	public static final String FEATURE_SSP_CUSTOMIZATION_UPGRADE_PARAM = "sspSettingsCustomization";
	/**
	 * Dotted keys for the feature title, message and route, resolved as exact strings.
	 */
	public static final String FEATURE_SSP_CUSTOMIZATION_TITLE = "dc.sd.new.feature.ssp_customization.name";
	public static final String FEATURE_SSP_CUSTOMIZATION_MESSAGE = "dc.sd.new.feature.ssp_customization.message";
	public static final String FEATURE_SSP_CUSTOMIZATION_ROUTE = "sd-app.ssp-settings.settings";
}
