/*
 * Declares the string keys that identify web-client messages, and a few other shared string
 * values, as public constants. Most values are the constant's own name, but several differ, so any
 * lookup must use the value and not the identifier. A message handler such as InvTempMsgHandler in
 * this package reads a message row's MSG_NAME and compares it case-insensitively against these
 * strings to decide how to build the content. Extending SoMMsgConstants lets callers reach the
 * inherited keys through this class as well.
 */
package com.adventnet.sym.webclient.message;

/**
 * Each field is a static final String set from a literal, which makes it a compile-time constant
 * that Java inlines into the classes that use it, so changing a value means recompiling those
 * callers too.
 */
public class CommonMsgConstants extends SoMMsgConstants {
	public static final String PROXY_NOT_CONFIGURED_PATCH_WRITE = "PROXY_NOT_CONFIGURED_PATCH_WRITE";

	public static final String RTE_HELP_CARD = "RTE_HELP_CARD";

	public static final String TRASH_DELETE_MSG = "TRASH_DELETE_MSG";
	public static final String PATCH_BIOS_MSG = "PATCH_BIOS_MSG";

	public static final String FEATURE_PACKS_WRITE = "FEATURE_PACKS_WRITE";

	public static final String SWD_SSP_SUPP_OS = "SWD_SSP_SUPP_OS";
	public static final String SWD_SSP_APPROVAL = "SWD_SSP_APPROVAL";
	public static final String SWD_REPO_CHANGED = "SWD_REPO_CHANGED";
	public static final String REPOSITORY_NOT_CONFIGURED = "REPOSITORY_NOT_CONFIGURED";
	public static final String HTTP_SWSTORE_CHANGE = "HTTP_SWSTORE_CHANGE";
	public static final String CLOSED_NETWORK_SD = "CLOSED_NETWORK_SD";

    /**
     * The SD pair keeps separate keys for a write-access notice and a read-access notice. Both
     * values must stay distinct or the two messages would collapse into one.
     */
    public static final String ADD_COMPUTERS_EVALUATION_CG_SD_WRITE = "ADD_COMPUTERS_EVALUATION_CG_SD_WRITE";
    public static final String ADD_COMPUTERS_EVALUATION_CG_SD_READ = "ADD_COMPUTERS_EVALUATION_CG_SD_READ";

	// patch Messages
	public static final String SUPERSEDED_PATCH_SUPPORT_EXTENSION_ENABLED = "SUPERSEDED_PATCH_SUPPORT_EXTENSION_ENABLED";
	public static final String PATCH_SCAN_OS_DETAILS = "PATCH_SCAN_OS_DETAILS";  
	public static final String PATCH_SCAN_DETAILS = "PATCH_SCAN_DETAILS";
	public static final String PATCH_REBOOT_REQUIRED = "PATCH_REBOOT_REQUIRED";
	public static final String PATCH_TUESDAY_MSG = "PATCH_TUESDAY_MSG";
	public static final String PROB_SYNC_PATCH_DB = "PROB_SYNC_PATCH_DB";
	public static final String VUL_DB_NOT_SCHEDULE = "VUL_DB_NOT_SCHEDULE";
	public static final String NO_EMAIL_VUL_DB = "NO_EMAIL_VUL_DB";
	public static final String NO_EMAIL_PATCH_DEPLOY = "NO_EMAIL_PATCH_DEPLOY";
	public static final String VUL_DB_NOT_UPTODATE = "VUL_DB_NOT_UPTODATE";
	public static final String SUPERSEDE_PATCH_SUPPORT_MSG = "SUPERSEDE_PATCH_SUPPORT_MSG";
	public static final String SSP_PATCH_MSG_DC = "SSP_PATCH_MSG_DC";
	public static final String SSP_PATCH_MSG_PMP = "SSP_PATCH_MSG_PMP";
	public static final String PATCH_DB_SYNC_NOW = "PATCH_DB_SYNC_NOW";
	public static final String UPDATE_NETWORK_SHARED_LOCATION = "UPDATE_NETWORK_SHARED_LOCATION";
	public static final String PATCH_DB_SQL_SYNC_FAILED = "PATCH_DB_SQL_SYNC_FAILED";
	public static final String PATCH_DB_ZIP_SYNC_FAILED = "PATCH_DB_ZIP_SYNC_FAILED";
	public static final String PATCH_DB_SQL_DUMB_FAILED = "PATCH_DB_SQL_DUMB_FAILED";
	public static final String SQL_DOWNLOAD_FAILED = "SQL_DOWNLOAD_FAILED";
	public static final String SYNC_DOWNLOAD_FAILED = "SYNC_DOWNLOAD_FAILED";
	public static final String ZIP_DOWNLOAD_FAILED = "ZIP_DOWNLOAD_FAILED";
	public static final String PATCH_DB_SYNC_CHECKSUM_MISMATCH = "PATCH_DB_SYNC_CHECKSUM_MISMATCH";
	public static final String CVE_DETAILS = "CVE_DETAILS";
	public static final String DECLINE_THREATS = "DECLINE_THREATS";
	public static final String VMP_ADMIN_ROLE_MSG = "VMP_ADMIN_ROLE_MSG";
	public static final String PATCH_DB_SYNC_DOWNLOAD_FAILED = "PATCH_DB_SYNC_DOWNLOAD_FAILED";
	
	public static final String ALERT_REDHAT_CERT_EXPIRED = "ALERT_REDHAT_CERT_EXPIRED"; 
	public static final String ALERT_REDHAT_SERVER_CERT_ABOUT_TO_EXPIRY = "ALERT_REDHAT_SERVER_CERT_ABOUT_TO_EXPIRY";
	public static final String ALERT_REDHAT_WS_CERT_ABOUT_TO_EXPIRY = "ALERT_REDHAT_WS_CERT_ABOUT_TO_EXPIRY";
	public static final String ALERT_REDHAT_DESKTOP_CERT_ABOUT_TO_EXPIRY = "ALERT_REDHAT_DESKTOP_CERT_ABOUT_TO_EXPIRY";
	public static final String ALERT_REDHAT_CERT_UPLOADED_AGENT_UNINSTALLED = "ALERT_REDHAT_CERT_UPLOADED_AGENT_UNINSTALLED";
	public static final String DEPLOY_REDHAT_PATCH = "DEPLOY_REDHAT_PATCH";
	
	public static final String PATCH_SCAN_FAILURE_DETAILS = "PATCH_SCAN_FAILURE_DETAILS";
	public static final String SUSE_PATCH_SCAN_MSG = "SUSE_PATCH_SCAN_MSG";
	public static final String SYNC_FAILED_BY_SPACE = "SYNC_FAILED_BY_SPACE";
	public static final String PATCH_DB_OLD_SYNC_NOW = "PATCH_DB_OLD_SYNC_NOW";
	public static final String VUL_DB_UPDATE_PROGRESS = "VUL_DB_UPDATE_PROGRESS";
	public static final String PATCH_APPROVAL_NOT_DONE = "PATCH_APPROVAL_NOT_DONE";
	public static final String EXCLUDE_PATCH_NOT_CONFIGURED = "EXCLUDE_PATCH_NOT_CONFIGURED";
	public static final String HEALTH_POLICY_NOT_CONFIGURED = "HEALTH_POLICY_NOT_CONFIGURED";
	public static final String PATCH_STORE_CHANGE = "PATCH_STORE_CHANGE";
	public static final String DEADLINE_FOR_DEPLOYMENT = "DEADLINE_FOR_DEPLOYMENT";
	public static final String MAC_PATCH_INTRO = "MAC_PATCH_INTRO"; 
	public static final String UNINSTALL_PATCH_INTRO = "UNINSTALL_PATCH_INTRO";
	public static final String COPY_OLD_SERVER_PATCHES = "COPY_OLD_SERVER_PATCHES";
	/**
	 * The stored key is UPLOAD_PATCH_INFO, with a singular PATCH, so it does not match the
	 * constant's name.
	 */
	public static final String UPLOAD_PATCHES_INFO = "UPLOAD_PATCH_INFO";
	
	/**
	 * The _WRITE and _READ keys in this group are separate messages; the handler in this package
	 * shows that a _READ variant can carry different text or be limited by the user's role.
	 */
	public static final String MAIL_SERVER_NOT_CONFIGURED_WRITE="MAIL_SERVER_NOT_CONFIGURED_WRITE";
	/**
	 * InvTempMsgHandler matches this value through its own string literal, not through this
	 * constant. It appends a link to the inventory configure-alerts page, so renaming the value
	 * here would stop that branch from firing.
	 */
	public static final String ENABLE_EMAIL_ALERTS_WRITE="ENABLE_EMAIL_ALERTS_WRITE";
	/**
	 * The handler builds this message's text without a link: edition-specific wording followed by
	 * a line asking the user to contact an administrator.
	 */
	public static final String ENABLE_EMAIL_ALERTS_READ="ENABLE_EMAIL_ALERTS_READ"; 
	/**
	 * The handler returns this message only when the inventory scan has not been done for the
	 * first customer in the list; otherwise it produces nothing.
	 */
	public static final String SCAN_NOT_DONE_WRITE="SCAN_NOT_DONE_WRITE";
	/**
	 * The value reverses the word order to SDP_ALERTS_DISABLE and drops the INV_ prefix that the
	 * name carries.
	 */
	public static final String INV_DISABLE_SDP_ALERTS="SDP_ALERTS_DISABLE"; 
	public static final String CLOSED_NETWORK_INV = "CLOSED_NETWORK_INV";
	
    /**
     * This is the inventory counterpart of the SD evaluation pair above. Its values differ only in
     * the INV segment, so both groups can coexist.
     */
    public static final String ADD_COMPUTERS_EVALUATION_CG_INV_WRITE = "ADD_COMPUTERS_EVALUATION_CG_INV_WRITE";
    public static final String ADD_COMPUTERS_EVALUATION_CG_INV_READ = "ADD_COMPUTERS_EVALUATION_CG_INV_READ";
	
	/**
	 * The value carries an INV_ prefix that the name lacks. This is the exact string
	 * InvTempMsgHandler matches, and it returns the message only to users without the Common_Write
	 * role.
	 */
	public static final String MAIL_SERVER_NOT_CONFIGURED_READ="INV_MAIL_SERVER_NOT_CONFIGURED_READ";
	/**
	 * This is the mirror of the line above: here the name has the INV_ prefix and the value does
	 * not, so the two are easy to swap by mistake.
	 */
	public static final String INV_MAIL_SERVER_NOT_CONFIGURED="MAIL_SERVER_NOT_CONFIGURED";
	
    public static final String HOTFIX_AVAILABLE_MSG = "HOTFIX_AVAILABLE_MSG";
    public static final String DC_FREE_EDITION_MSG="DC_FREE_EDITION_MSG";
    public static final String DC_FREE_EDITION_LIMIT_REACHED = "DC_FREE_EDITION_LIMIT_REACHED";
    
	public static final String APACHE_SHARE_ACCESS_UNREACHABLE = "APACHE_SHARE_ACCESS_UNREACHABLE";
	public static final String NO_PROXY_ALERT = "NO_PROXY_ALERT";
    public static final String DC_NS_NOT_ENABLED="DC_NS_NOT_ENABLED";
    
    public static final String HOME_PORT_BLOCKED = "HOME_PORT_BLOCKED";

    public static final String CLIENT_ROOT_CERT_REGEN_RESTART="CLIENT_ROOT_CERT_REGEN_RESTART";

    public static final String WS_SERVER_RESTART_NEEDED="WS_SERVER_RESTART_NEEDED";
    public static final String WS_PORT_IN_USE="WS_PORT_IN_USE";
    public static final String WS_PORT_BLOCK="WS_PORT_BLOCK";

    public static final String FT_TCP_PORT_REMOVAL = "FT_TCP_PORT_REMOVAL";
    public static final String ZIA_MESSAGE_BOX = "ZIA_MESSAGE_BOX";
    public static final String RAP_ADDON_EXPIRY = "RAP_ADDON_EXPIRY";
    /**
     * The value is mixed case, WOL_HomePage. A case-insensitive match such as equalsIgnoreCase
     * accepts other casings, but an exact comparison needs this spelling.
     */
    public static final String WOL_HOMEPAGE = "WOL_HomePage";
    public static final String RAP_NEW_FEATURE = "RAP_NEW_FEATURE";
    public static final String AV_DEF_MSG="AV_DEF_MSG";

    public static final String PAGE_CORRUPTION = "PAGE_CORRUPTION";
    
    public static final String CONFIGURE_MAINTENANCE_WINDOW_INDEX_CORRUPTION = "CONFIGURE_MAINTENANCE_WINDOW_INDEX_CORRUPTION";
    public static final String RUN_MAINTENANCE_WINDOW = "RUN_MAINTENANCE_WINDOW";

	public static final String UNDERSCORE_VERIFICATION = "UNDERSCORE_VERIFICATION";

	public static final String MSSQL_SERVER_VERSION_VERIFICATION = "MSSQL_SERVER_VERSION_VERIFICATION";
	public static final String VMP_LINUX_SUPPORT_MSG = "VMP_LINUX_SUPPORT_MSG";

	public static final String VUL_DB_NOT_SCHEDULE_PATCH_WRITE = "VUL_DB_NOT_SCHEDULE_PATCH_WRITE";

	public static final String PATCH_STORE_CHANGE_WRITE = "PATCH_STORE_CHANGE_WRITE";
	public static final String PATCH_DB_SETTINGS_WRITE = "PATCH_DB_SETTINGS_WRITE";
	
	public static final String SUSE_FEATURE_MSG = "SUSE_FEATURE_MSG";
	
    public static final String DC_SERVER_MINIMUM_REQUIREMENT="DC_SERVER_MINIMUM_REQUIREMENT";  
    public static final String MIGRATE_DC_TO_64_BIT="MIGRATE_DC_TO_64_BIT";
    
    public static final String CIS_COMPLIANCE = "CIS_COMPLIANCE";
    public static final String CIS_LINUX_COMPLIANCE = "CIS_LINUX_COMPLIANCE";

    public static final String QUARANTINE_COMPLIANCE = "QUARANTINE_COMPLIANCE"; 
	public static final String CIS_DB_NOT_UPTODATE = "CIS_DB_NOT_UPTODATE";
    public static final String CIS_DB_SYNC_FAILED = "CIS_DB_SYNC_FAILED";
    
    public static final String HIDDEN_SDP_USERS_MSG = "HIDDEN_SDP_USERS_MSG";
    public static final String NO_TFA_FOR_SDP_USERS_MSG = "NO_TFA_FOR_SDP_USERS_MSG";

	public static final String NETWORKDEVICE_MGMT_MODULE = "NETWORKDEVICE_MGMT_MODULE";
	
	public static final String ORACLE_FEATURE_MSG = "ORACLE_FEATURE_MSG";
	public static final String PARDUS_FEATURE_MSG = "PARDUS_FEATURE_MSG";

	public static final String MAC_AD_MSG = "MAC_AD_MSG";

	public static final String SECURITY_ADDON_LIMITED_LICENSE_PURCHASED="SECURITY_ADDON_LIMITED_LICENSE_PURCHASED";

	public static final String SCREEN_REC_STORAGE = "SCREEN_REC_STORAGE";
	
	public static final String LICENSE_SHORTFALL_MESSAGE = "LICENSE_SHORTFALL_MESSAGE";
	public static final String LICENSE_OVERFLOW_MESSAGE = "LICENSE_OVERFLOW_MESSAGE";
	/**
	 * Unlike the upper-case message keys, this value and the next are camel-case strings.
	 * BRANCH_NAME holds remoteOfficeName, so neither string can be derived from its constant's
	 * name.
	 */
	public static final String DEFAULT_RO_DETAILS="defaultRODetails";	
	public static final String BRANCH_NAME="remoteOfficeName";
	public static final String DEFAULT_REMOTE_OFFICE_MSP_AZURE = "DEFAULT_REMOTE_OFFICE_MSP_AZURE";
	public static final String DEFAULT_REMOTE_OFFICE_MSP_ABM = "DEFAULT_REMOTE_OFFICE_MSP_ABM";

	public static final String  SERVER_LICENSE_LIMIT_EXCEEDED = "SERVER_LICENSE_LIMIT_EXCEEDED";
	public static final String  VULN_DETAILED_VIEW = "VULN_DETAILED_VIEW";
	public static final String  DETAILED_VIEWS = "DETAILED_VIEWS";

	public static final String  PATCH_MDM_PROFILE_PREREQUISITES_NOT_CONFIGURED = "PATCH_MDM_PROFILE_PREREQUISITES_NOT_CONFIGURED";

	public static final String	ABM_ENROLLMENT_NOT_CONFIGURED = "ABM_ENROLLMENT_NOT_CONFIGURED";

	public static final String	SEAMLESS_PATCHING_PENDING_MACHINES = "SEAMLESS_PATCHING_PENDING_MACHINES";

	public static final String  MC_DETAILED_VIEW = "MC_DETAILED_VIEW";

	public static final String  SOFTWARE_VULN_DETAILED_VIEW = "SOFTWARE_VULN_DETAILED_VIEW";

	public static final String  CENTOS_STREAM_FEATURE_MSG = "CENTOS_STREAM_FEATURE_MSG";

	public static final String MC_COLLECTION_FLOW = "MC_COLLECTION_FLOW";

	public static final String OLD_MC_COLLECTION = "OLD_MC_COLLECTION";

    public static final String PATCH_DEPLOYMENT_TROUBLESHOOTING_MSG = "PATCH_DEPLOYMENT_TROUBLESHOOTING_MSG";

	public static final String SOM_NOT_DEFINED_MSP_WRITE= "SOM_NOT_DEFINED_MSP_WRITE";

    public static final String QUERYREPORTS_WITH_CPS_TABLE_MSG = "QUERYREPORTS_WITH_CPS_TABLE_MSG";

	public static final String OFFLINE_META_DOWNLOAD_FAILED = "OFFLINE_META_DOWNLOAD_FAILED";

	public static final String AGENT_SERVER_TRUSTEDCOMMUNICATION_FAILURE="AGENT_SERVER_TRUSTEDCOMMUNICATION_FAILURE";

	public static final String EOS_LEGACY_DEVICES = "EOS_LEGACY_DEVICES";

	/**
	 * These three values are short numeric strings rather than message keys. They are compared as
	 * text, so the int 0 or a padded " 0" would not match. They must stay distinct from one
	 * another.
	 */
	public static final String INVALID_SHARED_PATH_ADDRESS="0";
	public static final String HOSTNAME_DOES_NOT_MATCH="1";
	public static final String NO_SHARE_FOUND="2";
    public static final String SECURITY_ADV_REM= "SECURITY_ADV_REM";
    public static final String ANTIVIRUS_AND_FIREWALL_REPORTS= "ANTIVIRUS_AND_FIREWALL_REPORTS";
}
