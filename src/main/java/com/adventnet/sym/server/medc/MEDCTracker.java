/*
 * Defines a shared set of fixed names with no methods: mostly String keys and labels, plus a few
 * int and Integer codes and one JSON text. As interface fields, every member is implicitly public
 * static final. Any class that implements or names MEDCTracker reads the same values, and through
 * the extends clause it also reaches whatever MEDMTracker and MEDCCoreTracker declare. Constants
 * sit in blocks of related names, and within a block the values tend to share a prefix, a suffix
 * or a leading number. Nothing here holds mutable state or needs a call order. The String and int
 * members are compile-time constants, so their text is copied into each class that uses them when
 * that class is compiled.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.sym.server.metracker.MEDCCoreTracker;
import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;

/**
 * Because this interface extends two others, a constant declared here hides any same-named one
 * from MEDMTracker or MEDCCoreTracker when it is read as MEDCTracker.NAME. If both parents
 * declared one name and this interface did not, an unqualified use through MEDCTracker would fail
 * to compile as ambiguous. Adding a constant here can therefore change which value an existing
 * reference resolves to once the referencing class is recompiled.
 */
public interface MEDCTracker extends MEDMTracker, MEDCCoreTracker {

	/**
	 * Values are matched as exact, case-sensitive text and often differ from the constant's own
	 * name; ACTIVE_USER holding "TotUser" is one case. Code that reads or writes these entries
	 * should go through the constant rather than retype the string. A changed value no longer
	 * equals text produced under the old value, and classes compiled earlier keep the old text
	 * until they are rebuilt.
	 */
	String MDM_SETTINGS = "MDM_Settings";
	String DC_USER_DETAILS = "DCUser_Details";
	String ACTIVE_USER = "TotUser";
	String LOCAL_AUTH_USER_COUNT = "LocalUser";
	String AD_AUTH_USER_COUNT = "ADUser";
	String INACTIVE_USER_COUNT = "InactiveUser";
	String DISABLED_USER_COUNT = "DisabledUser";
	String NOTIFICATION_POLICY_MAIL = "NotificationPolicyMail";
	String NOTIFICATION_POLICY_MOBILE = "NotificationPolicyMobile";
	/**
	 * These two values start in lower case while their neighbours start in upper case. String
	 * equality is case-sensitive, so "expiredInvite" and "ExpiredInvite" are different keys, and
	 * the casing must be kept exactly wherever a matching entry is built.
	 */
	String EXPIRED_INVITE_COUNT = "expiredInvite";
	String EXPIRED_FORGET_PASSWORD_COUNT = "expiredForgetPassword";
	String AD_SYNC_USERS_COUNT = "UsersCountAddedViaADSync";
	String SDP_USER_COUNT = "SDPUser";
	String SDP_AD_USER_COUNT = "SDPADUser";
	String USER_CREATE_ROLE = "User_Create_Role";
	String DEFAULT_ROLE_MAPPED_USERS = "DefaultRoleMappedUsers";
	String CUSTOM_ROLE_MAPPED_USERS = "CustomRoleMappedUsers";
	String DOMAIN_NAME_LISTING_DISABLED = "DomainNameListingDisabled";
	String HELPDESK_SETTING = "Helpdesk_Setting";
	String SPICEWORKS_SETTING = "SPW_Setting";
	String SESSION_EXPIRY_TIME = "Session_Expiry_Time";
	String TFA_PERMANENT_DISABLE_REASON = "TfaPermanentDisableReason";
	/**
	 * SDP_SETTINGS holds "SDP_Settings", while SDP_SETTING further down holds "SDP_Setting". The
	 * single trailing "s" makes them two distinct keys, so picking the wrong constant reaches a
	 * different entry.
	 */
	String SDP_SETTINGS = "SDP_Settings";
	String CG_MAPPED_USER_COUNT = "CGMappedUser";
	String RO_MAPPED_USER_COUNT = "ROMappedUser";
	String USER_MANAGED_COMP_COUNT = "AllMgdCompUser";
	String SESSION_INVALIDATOR = "Session_Invalidation_Details";
	String KILL_ALL_SESSION = "KillAllSession";
	String KILL_SPECIFIED_SESSION = "KillSpecifiedSession";
	String PROFILE_PICTURE_USAGE = "ProfilePictureUsageDetails";
    String PROFILE_PICTURE_USED_COUNT = "ProfilePictureUsedCount";
	String PROFILE_PICTURE_TECH_USED_COUNT = "NoOfTechniciansUsedProfilePicture";
	String PROFILE_PICTURE_CLICKS = "ProfilePictureClicks";
	/**
	 * Patch counters start here. The values mix conventions: most use Upper_Snake text such as
	 * "Patch_Config_Count", but some use joined words, such as DEPLOYED_MAC_OS_PATCHES_COUNT with
	 * "DeployedMacOSPatch". The text of a key therefore cannot be predicted from its constant
	 * name.
	 */
	String PATCH_CONFIG_COUNT = "Patch_Config_Count";
	String SP_CONFIG_COUNT = "SP_Config_Count";
	String MCAFEE_INSTALLED_RESOURCE_COUNT = "Mcafee_Installed_Resource_Count";
    String MCAFEE_FAILED_RESOURCE_COUNT = "Mcafee_Failed_Resource_Count";
    String DECLINE_DETAILS = "Decline_Details";
    String APPROVE_FEATURE = "Approve_Feature";
	/**
	 * SCOPE_BASED_APPROVE is written wholly in lower case ("scope_based_approve"), although
	 * APPROVE_FEATURE above it is mixed case, so any comparison must use this exact text.
	 */
	String SCOPE_BASED_APPROVE = "scope_based_approve";
    String DIRECT_DOWNLOAD_ENABLED = "DirectDownloadEnabled_Feature";
	String NON_ENG_LANG_COUNT = "Non_English_Languages";
	String NON_ENG_COMP_COUNT = "Non_English_Computers";
	String WINDOWS_2000_COMPS = "Windows_2000_Computers";
	String MAC_PATCH_CONFIG_COUNT = "Mac_Patch_Config_Count";
	String WINDOWS_XP_COMPS = "Windows_XP_Computers";
	String PATCH_ADMIN_COUNT = "Patch_Admin_Tech_Count";
	String PATCH_WRITE_COUNT = "Patch_Write_Tech_Count";
	String PATCH_READ_COUNT = "Patch_Read_Tech_Count";
	String FAILED_PATCHES_COUNT = "Failed_Patches_Count";
	String SYSTEM_HEALTH_SETTINGS = "System_Health_Settings";
	String PATCH_APPLICATIONS_DETAILS = "Patch_Applications_Details";
	String DEPLOYED_MAC_OS_PATCHES_COUNT = "DeployedMacOSPatch";
	String DEPLOYED_MAC_TP_PATCHES_COUNT = "DeployedMacTPPatch";
	String UNINSTALL_PATCH_CONFIG_COUNT = "Uninstall_Patch_Config_Count";
	String PATCH_DB_SCHEDULER = "Patch_DB_Scheduler";
	String INSTALLED_PATCHES_COUNT = "Installed_Patches_Count";
	String MISSING_PATCHES_COUNT = "Missing_Patches_Count";
	String APPLICABLE_PATCHES_COUNT = "Applicable_Patches_Count";
	/**
	 * The value spells Linux as "Lux", as do most Linux keys below, such as "DeployedLuxOSPatch"
	 * and "LuxMissingPatchCount". Searching the values for the word used in the constant names
	 * will not find these entries.
	 */
	String LINUX_PATCH_CONFIG_COUNT = "LuxPatchConfigCount";
	
	/**
	 * TOTAL_TEST_GROUP_COUNT sits with per-platform counters for Windows, Mac and Linux and an
	 * approve-enabled counter. Nothing here makes the total equal the sum of the three platform
	 * keys, so any such relation is kept by the code that fills them.
	 */
	String TOTAL_TEST_GROUP_COUNT = "TotalTestGroupCount";
	String WIN_TEST_GROUP_COUNT = "WinTestGroupCount";
	String MAC_TEST_GROUP_COUNT = "MacTestGroupCount";
	String LINUX_TEST_GROUP_COUNT = "LinuxTestGroupCount";
	String APPROVE_ENABLED_TEST_GROUP_COUNT = "ApproveEnabledTestGroupCount";
	
	String ROLLUP_UPDATES_INSTALLED_COUNT = "RollupUpdatesInstalledCount";
	String OPTIONAL_UPDATES_INSTALLED_COUNT = "OptionalUpdatesInstalledCount";
	String FEATURE_PACKS_INSTALLED_COUNT = "FeaturePacksInstalledCount";
	
	/**
	 * The three Linux deployment keys split OS, TP and unique patch counts ("DeployedLuxOSPatch",
	 * "DeployedLuxTPPatch", "DeployedLuxUniqPatch"). The DEPLOYED_DEBIAN_* block below repeats the
	 * same three-way split with "Debian" in place of "Lux".
	 */
	String DEPLOYED_LINUX_OS_PATCHES_COUNT = "DeployedLuxOSPatch";
	String DEPLOYED_LINUX_TP_PATCHES_COUNT = "DeployedLuxTPPatch";
	String DEPLOYED_LINUX_PATCHES_COUNT = "DeployedLuxUniqPatch";
	/**
	 * Scan state comes in triples (scanned, scan failed, scan not done) for eight groups: Linux as
	 * a whole, then seven distributions named in the constants. The Linux triple uses its own text
	 * pattern ("ScannedLuxCompCount", "ScanFailedLuxCompCount"). The seven later triples share the
	 * pattern <Prefix>ScanCount, <Prefix>ScanFailCount and <Prefix>ScanNotDoneCount, so one loop
	 * over prefixes covers those seven but not the Linux triple.
	 */
	String SCANNED_LINUX_COMPUTERS_COUNT = "ScannedLuxCompCount";
	String SCAN_FAILED_LINUX_COMPUTERS_COUNT = "ScanFailedLuxCompCount";
	String SCAN_NOT_DONE_LINUX_COMPUTERS_COUNT = "ScanNotDoneLuxCompCount";
	String SCANNED_REDHAT_COMPUTERS_COUNT = "RHScanCount";
	String SCAN_FAILED_REDHAT_COMPUTERS_COUNT = "RHScanFailCount";
	String SCAN_NOT_DONE_REDHAT_COMPUTERS_COUNT = "RHScanNotDoneCount";
	String SCANNED_PARDUS_COMPUTERS_COUNT = "PardusScanCount";
	String SCAN_FAILED_PARDUS_COMPUTERS_COUNT = "PardusScanFailCount";
	String SCAN_NOT_DONE_PARDUS_COMPUTERS_COUNT = "PardusScanNotDoneCount";
	String SCANNED_ORACLE_COMPUTERS_COUNT = "OracleScanCount";
	String SCAN_FAILED_ORACLE_COMPUTERS_COUNT = "OracleScanFailCount";
	String SCAN_NOT_DONE_ORACLE_COMPUTERS_COUNT = "OracleScanNotDoneCount";
	String SCANNED_CENTOS_COMPUTERS_COUNT = "CentScanCount";
	String SCAN_FAILED_CENTOS_COMPUTERS_COUNT = "CentScanFailCount";
	String SCAN_NOT_DONE_CENTOS_COMPUTERS_COUNT = "CentScanNotDoneCount";
	String SCANNED_ROCKY_COMPUTERS_COUNT = "RockyScanCount";
	String SCAN_FAILED_ROCKY_COMPUTERS_COUNT = "RockyScanFailCount";
	String SCAN_NOT_DONE_ROCKY_COMPUTERS_COUNT = "RockyScanNotDoneCount";
	String SCANNED_AMAZON_COMPUTERS_COUNT = "AmazonScanCount";
	String SCAN_FAILED_AMAZON_COMPUTERS_COUNT = "AmazonScanFailCount";
	String SCAN_NOT_DONE_AMAZON_COMPUTERS_COUNT = "AmazonScanNotDoneCount";
	String SCANNED_SUSE_COMPUTERS_COUNT = "SuseScanCount";
	String SCAN_FAILED_SUSE_COMPUTERS_COUNT = "SuseScanFailCount";
	String SCAN_NOT_DONE_SUSE_COMPUTERS_COUNT = "SuseScanNotDoneCount";
	/**
	 * The 30-day span appears only in the value text and not in the constant name. Nothing here
	 * computes or enforces that window; the code filling the count decides it.
	 */
	String SCAN_TIME_MISMATCH_COUNT = "ScanTimeMismatch30Days";
	
	String LINUX_MISSING_PATCHES_COUNT = "LuxMissingPatchCount";
	String LINUX_INSTALLED_PATCHES_COUNT = "LuxInstalledPatchCount";
	
	/**
	 * The four Lux error counters are mirrored by the DEBIAN_*_ERR_PATCHES_COUNT keys further
	 * down, which replace "Lux" with "Debian" and keep the rest of the text. For example,
	 * "LuxFatalErrPatchCount" pairs with "DebianFatalErrPatchCount".
	 */
	String LINUX_FATAL_ERR_PATCHES_COUNT = "LuxFatalErrPatchCount";
	String LINUX_APT_CORRUPT_ERR_PATCHES_COUNT = "LuxAPTCorruptErrPatchCount";
	String LINUX_MISSING_DEP_ERR_PATCHES_COUNT = "LuxMissingDepErrPatchCount";
	String LINUX_MISSING_MAIN_ERR_PATCHES_COUNT = "LuxMissingMainErrPatchCount";
	
	String LINUX_APT_CORRUPT_SYSTEMS_COUNT = "LuxAPTCorruptSysCount";
	String LINUX_IMPROPER_META_SYSTEMS_COUNT = "LuxImprMetaSysCount";
	
	/**
	 * Of the four error kinds counted above, only fatal and missing-main have a *_PATCH_LIST key.
	 * The Debian list keys follow the same two kinds, so APT-corrupt and missing-dependency errors
	 * exist here only as counts.
	 */
	String LINUX_FATAL_ERR_PATCH_LIST = "LuxFatalErrPatchList";
	String LINUX_MISSING_MAIN_ERR_PATCH_LIST = "LuxMissingMainErrPatchList";
	/**
	 * PATCHES_COUNT holds "Patch_Details". Its text follows the *_Details form of group keys such
	 * as PATCH_SCAN_DETAILS rather than the *_Count form its name suggests, so the name is no
	 * guide to the stored text.
	 */
	String PATCHES_COUNT = "Patch_Details";
    String PATCH_ERROR_DETAILS = "Patch_Error_Details";
    String FAILED_PATCH_LIST = "FailedPatchList";
	String DEPLOYED_DEBIAN_OS_PATCHES_COUNT = "DeployedDebianOSPatch";
	String DEPLOYED_DEBIAN_TP_PATCHES_COUNT = "DeployedDebianTPPatch";
	String DEPLOYED_DEBIAN_PATCHES_COUNT = "DeployedDebianUniqPatch";
	
	/**
	 * Per-distribution deployment counts come in pairs of Config and TG keys:
	 * <Prefix>ConfigInstallPatchCount and <Prefix>TGInstallPatchCount. The AMAZON block is the
	 * only one with a third key, AMAZON_APD_DEPLOYED_PATCH_COUNT, so code walking over
	 * distributions cannot assume two keys for each.
	 */
	String REDHAT_CONFIG_DEPLOYED_PATCH_COUNT = "RHConfigInstallPatchCount";
	String REDHAT_TG_DEPLOYED_PATCH_COUNT = "RHTGInstallPatchCount";
	
	String PARDUS_CONFIG_DEPLOYED_PATCH_COUNT = "PardusConfigInstallPatchCount";
	String PARDUS_TG_DEPLOYED_PATCH_COUNT = "PardusTGInstallPatchCount";
	
	String ORACLE_CONFIG_DEPLOYED_PATCH_COUNT = "OracleConfigInstallPatchCount";
	String ORACLE_TG_DEPLOYED_PATCH_COUNT = "OracleTGInstallPatchCount";
	
	String CENTOS_CONFIG_DEPLOYED_PATCH_COUNT = "CentConfigInstallPatchCount";
	String CENTOS_TG_DEPLOYED_PATCH_COUNT = "CentTGInstallPatchCount";
	
	String ROCKY_CONFIG_DEPLOYED_PATCH_COUNT = "RockyConfigInstallPatchCount";
	String ROCKY_TG_DEPLOYED_PATCH_COUNT = "RockyTGInstallPatchCount";
	
	String AMAZON_CONFIG_DEPLOYED_PATCH_COUNT = "AmazonConfigInstallPatchCount";
	String AMAZON_APD_DEPLOYED_PATCH_COUNT = "AmazonAPDInstallPatchCount";
	String AMAZON_TG_DEPLOYED_PATCH_COUNT = "AmazonTGInstallPatchCount";
	
	String SUSE_CONFIG_DEPLOYED_PATCH_COUNT = "SuseConfigInstallPatchCount";
	String SUSE_TG_DEPLOYED_PATCH_COUNT = "SuseTGInstallPatchCount";
	
	/**
	 * Missing and installed counts come in pairs per distribution. The REDHAT_ pair spells the
	 * prefix in full ("RedhatMissingPatchCount"), while the REDHAT_ scan and deployment keys above
	 * use a two-letter "RH", so one prefix string cannot match every REDHAT_ entry.
	 */
	String DEBIAN_MISSING_PATCHES_COUNT = "DebianMissingPatchCount";
	String DEBIAN_INSTALLED_PATCHES_COUNT = "DebianInstalledPatchCount";
	
	String CENTOS_MISSING_PATCHES_COUNT = "CentMissingPatchCount";
	String CENTOS_INSTALLED_PATCHES_COUNT = "CentInstalledPatchCount";
	
	String ROCKY_MISSING_PATCHES_COUNT = "RockyMissingPatchCount";
	String ROCKY_INSTALLED_PATCHES_COUNT = "RockyInstalledPatchCount";
	
	String AMAZON_MISSING_PATCHES_COUNT = "AmazonMissingPatchCount";
	String AMAZON_INSTALLED_PATCHES_COUNT = "AmazonInstalledPatchCount";
	
	String REDHAT_MISSING_PATCHES_COUNT = "RedhatMissingPatchCount";
	String REDHAT_INSTALLED_PATCHES_COUNT = "RedhatInstalledPatchCount";
	
	String PARDUS_MISSING_PATCHES_COUNT = "PardusMissingPatchCount";
	String PARDUS_INSTALLED_PATCHES_COUNT = "PardusInstalledPatchCount";
	
	String ORACLE_MISSING_PATCHES_COUNT = "OracleMissingPatchCount";
	String ORACLE_INSTALLED_PATCHES_COUNT = "OracleInstalledPatchCount";
	
	String SUSE_MISSING_PATCHES_COUNT = "SuseMissingPatchCount";
	String SUSE_INSTALLED_PATCHES_COUNT = "SuseInstalledPatchCount";
	
	
	String DEBIAN_FATAL_ERR_PATCHES_COUNT = "DebianFatalErrPatchCount";
	String DEBIAN_APT_CORRUPT_ERR_PATCHES_COUNT = "DebianAPTCorruptErrPatchCount";
	String DEBIAN_MISSING_DEP_ERR_PATCHES_COUNT = "DebianMissingDepErrPatchCount";
	String DEBIAN_MISSING_MAIN_ERR_PATCHES_COUNT = "DebianMissingMainErrPatchCount";
	
	String DEBIAN_FATAL_ERR_PATCH_LIST = "DebianFatalErrPatchList";
	String DEBIAN_MISSING_MAIN_ERR_PATCH_LIST = "DebianMissingMainErrPatchList";
	
	/**
	 * SUSE_CONFIGURED holds "SuseConfig", which is shorter than the "...Configured" form of
	 * REDHAT_CONFIGURED. The two keys are not built from one pattern.
	 */
	String REDHAT_CONFIGURED = "RHConfigured";
	String REDHAT_NOMINATED = "RHNominated";
	
	String SUSE_CONFIGURED = "SuseConfig";
	
	/**
	 * These six download-window and deadline keys keep the constant's words in the text, differing
	 * only in letter case. That makes them easier to match than many keys above, but the matching
	 * is still case-sensitive.
	 */
	String MULTI_DOWNLOAD_WINDOW_CONFIGURED = "Multi_Download_Window_Configured";
	String DOWNLOAD_WINDOW_ENABLED = "Download_Window_Enabled";
	String DOWNLOAD_APPROVED_MISSING_PATCHES_CONFIGURED = "Download_Approved_Missing_Patches_Configured";
	String DOWNLOAD_ALL_MISSING_PATCHES_CONFIGURED = "Download_All_Missing_Patches_Configured";
	String CONFIG_ENABLED_PATCH_DEADLINE = "Config_Enabled_Patch_Deadline";
	String CONFIG_PATCH_DEADLINE_FORCE_REBOOT_OUT_OF_WINDOW_ENABLED = "Config_Patch_Deadline_Force_Reboot_Out_Of_Window_Enabled";
	/**
	 * All six group keys here end in "_Details". SEC_FEED_NOTIFICATION_DETAILS spells its value in
	 * full words ("Security_Feed_Notification_Details"), so the shortened form in its constant
	 * name does not appear in the text.
	 */
	String PATCH_SCAN_DETAILS = "Patch_Scan_Details";
	String PATCH_DB_DETAILS = "Patch_DB_Details";
	String DOWNLOAD_DETAILS = "Download_Details";
	String PATCH_CONFIG_DETAILS = "Patch_Config_Details";
	String PATCH_GENERIC_DETAILS = "Patch_Generic_Details";
	String SEC_FEED_NOTIFICATION_DETAILS = "Security_Feed_Notification_Details";
	
	String SEC_FEED_EMAIL_NOTIFICATION_USER_COUNT = "SecurityFeedEmailNotificationUserCount";
	String SEC_FEED_MOBILE_NOTIFICATION_USER_COUNT = "SecurityFeedMobileNotificationUserCount";
    /**
     * The feature and its extension each have their own key. Both values begin
     * "Superseded_Patches_Feature_", so a prefix match on that text returns both entries.
     */
    String SUPERSEDED_PATCHES_FEATURE_ENABLED = "Superseded_Patches_Feature_Enabled";
	String SUPERSEDED_PATCHES_FEATURE_EXTENSION_ENABLED = "Superseded_Patches_Feature_Extension_Enabled";
	/**
	 * Driver and BIOS counters come in parallel pairs: collections, test groups, deployed
	 * resources, deploy successes and deploy failures. "Driver" or "BIOS" begins each value.
	 */
	String DRIVER_COLLECTIONS_COUNT = "DriverCollectionsCount";
	String BIOS_COLLECTIONS_COUNT = "BIOSCollectionsCount";
	String DRIVER_TEST_GROUP_COUNT = "DriverTestGroupCount";
	String BIOS_TEST_GROUP_COUNT = "BIOSTestGroupCount";
	String DRIVER_DEPLOYED_RESOURCE_COUNT = "DriverDeployedResourceCount";
	String BIOS_DEPLOYED_RESOURCE_COUNT = "BIOSDeployedResourceCount";
	String DRIVER_PATCH_DEPLOY_SUCCESS_COUNT = "DriverPatchDeploySuccessCount";
	String DRIVER_PATCH_DEPLOY_FAIL_COUNT = "DriverPatchDeployFailCount";
	String BIOS_PATCH_DEPLOY_SUCCESS_COUNT = "BIOSPatchDeploySuccessCount";
	String BIOS_PATCH_DEPLOY_FAIL_COUNT = "BIOSPatchDeployFailCount";

	String TP_INTEGRATION_DETAILS = "Third_Party_Integration_Details";
	String LANDED_IN_TP_VULN_INTEGRATION_PAGE = "LandedInTPVulnIntegrationPage";
	/**
	 * TP_INTEGRATION_CONFIGURED and VULN_INTEGRATION_ENABLED further down both hold
	 * "vulnIntegrationEnabled". As equal strings they name one key, so code comparing or looking
	 * up by value cannot tell which constant produced it.
	 */
	String TP_INTEGRATION_CONFIGURED = "vulnIntegrationEnabled";
	String INTEGRATED_PRODUCT_ID = "integratedProductId";
	String TP_THREATS_CLICK_COUNT = "TPThreatsPageClickCount";
	String ASSET_TRANSFER_ENABLED = "assetTransferFromDC";
	String UNMANAGED_ASSETS_COUNT = "UnmanagedAssetsCount";
	String TP_VUL_WO_PATCHES_COUNT = "TPVulWithoutPatchesCount";
	/**
	 * Both ID keys pair with a *_COUNT key. UNRESOLVED_TP_VULS_IDS holds "UnresolvedTPThreatIds",
	 * whose wording differs from its count partner "UnresolvedTPVulsCount".
	 */
	String TP_VUL_WO_PATCHES_IDS = "TPVulWithoutPatchesIds";
	String UNRESOLVED_TP_VULS_COUNT = "UnresolvedTPVulsCount";
	String UNRESOLVED_TP_VULS_IDS = "UnresolvedTPThreatIds";
	String TP_THREATS_DEPLOYMENT_COUNT = "TPThreatsDeploymentCount";
	String TP_LAST_SYNC_STATUS = "threatScannerSyncStatus";
	String TP_THREATS_SYNC_STATUS_CODE = "tenableIOSyncErrorCode";
	/**
	 * No unit or format for these time values is fixed here; the constants only supply the key
	 * text.
	 */
	String FIRST_SYNC_TOTAL_TIME = "firstSyncTotalTime";
	String LAST_SYNC_TOTAL_TIME = "lastSyncTotalTime";
	String VULN_INTEGRATION_ENABLED = "vulnIntegrationEnabled";
	String TOTAL_ASSETS_COUNT = "totalAssetsCount";
	String MAPPED_VULNS_COUNT = "MappedVulnsCount";
	String FIRST_THREATSCAN_INTEG_TIME = "firstThreatScanIntegTime";
	String IS_TPTHREATSCANNER_CONIFG_ATTEMPTED = "isThreatScannerConfigAttempted";

	String REDHAT_DOWNLOAD_FAILED_PACKAGES = "redhatDownloadFailedPackages";
	String CHECKSUM_GENERATION_FAILURE_COUNT = "ChecksumGenerationFailureCount";
	String CN_REDHAT_SUPPORT_SERVER_ENABLED = "CNRedhatSupportServerEnabled";
	
	/**
	 * Package counts are split by source (template or manual) and by format (MSI, EXE, Mac),
	 * giving six *_PKG_COUNT keys. HTTP_MANUAL_PACKAGE and NW_MANUAL_PACKAGE sit beside them with
	 * no "Count" in their text.
	 */
	String PKG_TYPE_DEAILS = "PKG_Type_Details";
	String HTTP_MANUAL_PACKAGE = "HTTP_Manual_PKG";
	String NW_MANUAL_PACKAGE = "NW_Manual_PKG";
	String MSI_TEMPLATE_PKG_COUNT = "MSI_Template_PKG_Count";
	String EXE_TEMPLATE_PKG_COUNT = "EXE_Template_PKG_Count";
	String MAC_TEMPLATE_PKG_COUNT = "Mac_Template_PKG_Count";
	String MSI_MANUAL_PKG_COUNT = "MSI_Manual_PKG_Count";
	String EXE_MANUAL_PKG_COUNT = "EXE_Manual_PKG_Count";
	String MAC_MANUAL_PKG_COUNT = "Mac_Manual_PKG_Count";
	String NW_SHARE_DETAIL = "Nw_Share_Detail";
	
	/**
	 * The clone keys form a two-by-two set: Windows or Mac by template or manual. Their values end
	 * in "_Pkg", while the package-count keys above use "_PKG", so case-sensitive matching treats
	 * the two families as different text.
	 */
	String HTTP_REPOSITORY_DETAILS = "Http_Repository_Details";
	String CLONE_PKG_DETAILS = "Clone_Pkg_Details";
	String WIN_CLONE_TEMPLATE_PKG = "Win_Clone_Template_Pkg";
	String WIN_CLONE_MANUAL_PKG = "Win_Clone_Manual_Pkg";
	String MAC_CLONE_TEMPLATE_PKG = "Mac_Clone_Template_Pkg";
	String MAC_CLONE_MANUAL_PKG = "Mac_Clone_Manual_Pkg";
	/**
	 * The failure keys' text ("Auto_Update_FailedSw_Count") differs in shape from the constant
	 * name (..._ENABLED_SW_FAILURE). The Mac pair repeats the Windows pair with a "Mac_" prefix.
	 */
	String AUTO_UPDATE_ENABLED_SW_COUNT = "Auto_Update_Enabled_SW_Count";
	String AUTO_UPDATE_ENABLED_SW_FAILURE = "Auto_Update_FailedSw_Count";
	String MAC_AUTO_UPDATE_ENABLED_SW_COUNT = "Mac_Auto_Update_Enabled_SW_Count";
	String MAC_AUTO_UPDATE_ENABLED_SW_FAILURE = "Mac_Auto_Update_FailedSw_Count";
	
	/**
	 * PKG_PROP_DETAILS holds "Windows_PKG_Prop_Details", so the platform appears only in the
	 * value. ADD_REMOVE_PROGRAM_COUNT's text carries an "MSI_Enabled_" qualifier that its name
	 * lacks.
	 */
	String PKG_PROP_DETAILS = "Windows_PKG_Prop_Details";
	String ADD_REMOVE_PROGRAM_COUNT = "MSI_Enabled_AddRemove_Program";
	String MANUAL_PKG_ARCH64_COUNT = "PKG_Arch64_Count";
	String PKG_TIMELIMT_CHANGED_COUNT = "PKG_TimeLimt_Changed_Count";
	String EXE_CONFIGURED_EXITCODE_COUNT = "EXE_Configured_Exitcode_Count";
	
	/**
	 * SD_WINDOWS_CONFIG_DETAILS holds "Windows_Config_Details", whereas WINDOWS_CONFIG_DETAILS
	 * further down holds "Win_Config_Details". Despite the similar names they are two different
	 * keys, so swapping one constant for the other changes which entry is reached.
	 */
	String SD_WINDOWS_CONFIG_DETAILS = "Windows_Config_Details";
	String PUBLISH_PKG_DEAILS = "Publish_Pkg_Details";
	String MAC_PUBLISH_PKG_DEAILS = "Mac_Publish_Pkg_Details";
	String COMPUTER_PUBLISH_PKG_COUNT = "WinCompPublishPkg";
	String USER_PUBLISH_PKG_COUNT = "WinUserPublishPkg";
	String PUBLISH_STATIC_GROUP_COUNT = "StaticCGCountPublishPkg";
	String PUBLISH_DYNAMIC_GROUP_COUNT = "DynamicCGCountPublishPkg";
	String PUBLISHED_PACKAGES_COUNT = "TotalPkgPublishedCount";
	String PACKAGES_IN_ALLCOMPUTERS_COUNT = "AllCompUserCountPublishPkg";
	/**
	 * The "MIN2" in these two values and the "LessThan4" in the next key are bounds written into
	 * the key text only. Whichever code fills the counts decides whether each bound is inclusive.
	 */
	String PUBLISHED_GROUP_COUNT_WITHMIN_2PKG = "GroupCountWithMIN2PublishPkg";
	String PUBLISHED_GROUP_COUNT_WITHMIN_2MEMBERS = "GroupCountWithMIN2Members";
	String RESOURCE_COUNT_WITHDOTNET_LESSTHAN_4 = "ResCountWithDotNetLessThan4";
	String PUBLISH_PKG_FORAPPROVAL_COUNT = "PkgPublishedWithApproval";
	String PKG_REQUESTED_FORAPPROVAL_COUNT = "PkgRequestedForApproval";
	
	String AUTOMATION_FOR_FREESW_ENABLED = "AutomationSettingForFree";
	String AUTOMATION_FOR_COMMERCIALSW_ENABLED = "AutomationSettingForCommercial";
		
	/**
	 * These five Mac publish keys are twins of Windows ones. The text is formed by replacing "Win"
	 * with "Mac" ("WinCompPublishPkg" to "MacCompPublishPkg") or, where no platform word is
	 * present, by prepending "Mac" ("TotalPkgPublishedCount" to "MacTotalPkgPublishedCount").
	 */
	String MAC_COMPUTER_PUBLISH_PKG_COUNT = "MacCompPublishPkg";
	String MAC_USER_PUBLISH_PKG_COUNT = "MacUserPublishPkg";
	String MAC_PUBLISHED_PACKAGES_COUNT = "MacTotalPkgPublishedCount";
	String MAC_PACKAGES_IN_ALLCOMPUTERS_COUNT = "MacAllCompUserCountPublishPkg";
	String MAC_PUBLISHED_GROUP_COUNT_WITHMIN_2PKG = "MacGroupCountWithMIN2PublishPkg";
	
	/**
	 * The Windows software-deployment keys share the leading text "124_". MSI install, advertise
	 * and remove and EXE install and uninstall each have their own key, plus keys for
	 * multi-package configs and the maximum package count. The number is part of the key text and
	 * carries no arithmetic meaning here.
	 */
	String WINDOWS_MSI_INSTALL_COUNT = "124_MSIInstall";
	String WINDOWS_MSI_ADVERTISE_COUNT = "124_MSIAdvertise";
	String WINDOWS_MSI_REMOVE_COUNT = "124_MSIRemove";
	String WINDOWS_EXE_INSTALL_COUNT = "124_EXEInstall";
	String WINDOWS_EXE_UNINSTALL_COUNT = "124_EXEUninstall";
	String WINDOWS_MULTI_PKG_CONFIG_COUNT = "124_MultiplePKG";
	String WINDOWS_MAX_PKG_COUNT_CONFIG = "124_MaxPKG";
	
	/**
	 * Within "124_", the WINDOWS_COMPUTER_* keys use "124_1_" and the WINDOWS_USER_* keys use
	 * "124_2_". The digit after the first underscore is what keeps "124_1_TotalConfig" and
	 * "124_2_TotalConfig" apart. The user RunAs text is "124_2_Runas" with a lower-case "as",
	 * unlike "124_1_RunAs".
	 */
	String WINDOWS_COMPUTER_SD_COLLECTION_COUNT = "124_1_TotalConfig";
	String WINDOWS_COMPUTER_SYSTEM_USER_COUNT = "124_1_SystemUser";
	String WINDOWS_COMPUTER_RUNAS_COUNT = "124_1_RunAs";
	String WINDOWS_COMPUTER_ALLOW_USER_INTRACT_COUNT = "124_1_Allow_User_Intract";
	
	String WINDOWS_USER_SD_COLLECTION_COUNT = "124_2_TotalConfig";
	String WINDOWS_USER_SYSTEM_USER_COUNT = "124_2_SystemUser";
	String WINDOWS_USER_RUNAS_COUNT = "124_2_Runas";
	String WINDOWS_USER_TARGET_USER_COUNT = "124_2_TargetUser";
	
	/**
	 * SD_MAC_CONFIG_DETAILS holds the same text as MAC_CONFIG_DETAILS further down
	 * ("Mac_Config_Details"), and SD_LINUX_CONFIG_DETAILS equals LINUX_CONFIG_DETAILS. For string
	 * equality, each pair is one key.
	 */
	String SD_MAC_CONFIG_DETAILS = "Mac_Config_Details";
	
	/**
	 * The Mac keys lead with "451_" and the Linux keys with "803_". Their suffixes parallel the
	 * Windows set: Install, Uninstall, MultiplePKG, MaxPKG and a "_1_TotalConfig" entry.
	 */
	String MAC_INSTALL_COUNT = "451_Install";
	String MAC_UNINSTALL_COUNT = "451_Uninstall";
	String MAC_MULTI_PKG_CONFIG_COUNT = "451_MultiplePKG";
	String MAC_MAX_PKG_COUNT_CONFIG = "451_MaxPKG";
	String MAC_COMPUTER_SD_COLLECTION_COUNT = "451_1_TotalConfig";
	
	String SD_LINUX_CONFIG_DETAILS = "Linux_Config_Details";
	
	String LINUX_INSTALL_COUNT = "803_Install";
	String LINUX_UNINSTALL_COUNT = "803_Uninstall";
	String LINUX_MULTI_PKG_CONFIG_COUNT = "803_MultiplePKG";
	String LINUX_MAX_PKG_COUNT_CONFIG = "803_MaxPKG";
	String LINUX_COMPUTER_SD_COLLECTION_COUNT = "803_1_TotalConfig";
	
	/**
	 * These four values differ only in the digit, 1 to 4, and each ends with an underscore.
	 * Appending the same text to two of them therefore still yields distinct keys, such as
	 * "Win_1_107" versus "Win_2_107".
	 */
	String PRE_INS = "Win_1_";
	String POST_INS = "Win_2_";
	String PRE_UNINS = "Win_3_";
	String POST_UNINS = "Win_4_";
	/**
	 * From SOFTWARE down to CUSTOM_SCRIPT, several constants hold digits as Strings. Text read at
	 * runtime must be compared with equals, not against int values. CHK_FILE_FOLDER and
	 * CUSTOM_REGISTRY both hold "110", so a check against that text cannot tell which of the two
	 * was meant.
	 */
	String SOFTWARE = "107";
	String REGISTRY_KEY = "40";
	String REGISTRY_VALUE = "41";
	String DRIVE_SPACE = "112";
	String CHK_FILE_FOLDER = "110";
	/**
	 * PROCESS maps to "ActionConfig_2" and UNINSTALL to "ActionConfig_1", so the digits run
	 * opposite to declaration order. SKIP and PROCEED use word suffixes, while CONFIGPROCEED holds
	 * "Config_Proceed" without the ActionConfig part.
	 */
	String PROCESS = "ActionConfig_2";
	String UNINSTALL = "ActionConfig_1";
	String SKIP = "ActionConfig_Skip";
	String CONFIGPROCEED = "Config_Proceed";
	String PROCEED = "ActionConfig_Proceed";
	String PATH = "104";
	String ENVIRONMENT_VARIABLE = "105";
	String SHORTCUT = "114";
	String CUSTOM_REGISTRY = "110";
	String SERVICE = "123";
	String FILE_FOLDER = "130";
	String CUSTOM_SCRIPT = "121";
	/**
	 * These two are int compile-time constants, 1 for skip and 0 for proceed, inlined into
	 * callers. They are numbers rather than the "ActionConfig_Skip" and "ActionConfig_Proceed"
	 * strings above, so the two forms cannot be compared directly.
	 */
	int SKIP_INSTALLATION = 1;
	int PROCEED_INSTALLATION = 0;
	/**
	 * The four *_DA keys spell out the platform, pre or post, and install or uninstall in full
	 * text. The two uninstall values write "UnInstall" with a capital I, which equality checks
	 * must match.
	 */
	String INSTALL_PRE_DA = "Windows_Pre_Install_DA";
	String INSTALL_POST_DA = "Windows_Post_Install_DA";
	String UNINSTALL_PRE_DA = "Windows_Pre_UnInstall_DA";
	String UNINSTALL_POST_DA = "Windows_Post_UnInstall_DA";
	
	/**
	 * These tech counters mirror PATCH_ADMIN_COUNT, PATCH_WRITE_COUNT and PATCH_READ_COUNT, with
	 * the "Patch" prefix of the text changed to "SD".
	 */
	String SD_ADMIN_COUNT = "SD_Admin_Tech_Count";
	String SD_WRITE_COUNT = "SD_Write_Tech_Count";
	String SD_READ_COUNT = "SD_Read_Tech_Count";
	
	/**
	 * The option-specific policy counts below are separate keys; nothing here ties them to
	 * TOTAL_POLICY_COUNT or makes them add up to it.
	 */
	String AUTO_UPDATE_POLICY_DETAILS = "AutoUpdate_Policy_Details";
	String TOTAL_POLICY_COUNT = "Total_Policy_Count";
	String CONFIG_ENABLED_POLICY_COUNT = "Configuration_Enabled_Policy_Count";
	String CONFIG_UDT_ENABLED_POLICY_COUNT = "Configuration_UDT_Enabled_Policy_Count";
	String PUBLISH_ENABLED_POLICY_COUNT = "SSP_Publish_Enabled_Policy_Count";
	String PREPOST_RETAIN_POLICY_COUNT = "Prepost_Retain_Enabled_Policy_Count";
	String PKG_DESCRIPTION_RETAIN_POLICY_COUNT = "Pkg_Description_Retain_Enabled_Policy_Count";
	String NOTIFICATION_ENABLED_POLICY_COUNT = "Notification_Enabled_Policy_Count";
	
	/**
	 * SSP_APPS_COLUMNS_SETTINGS ("ACS_") and SSP_APPS_ACTIONS_SETTINGS ("AAS_") end in an
	 * underscore. SSP_APPS_FILTERS_SETTINGS is a whole camelCase word ("appsFiltersSetting"), so
	 * the three are not built the same way.
	 */
	String SSP_SETTINGS_DATA = "SSP_settings";
	String SSP_APPS_COLUMNS_SETTINGS = "ACS_";
	String SSP_APPS_FILTERS_SETTINGS = "appsFiltersSetting";
	String SSP_APPS_ACTIONS_SETTINGS = "AAS_";
	/**
	 * The portal header colour constants use "PH_" keys and the table colour constants use "PT_"
	 * keys. The rebrand keys after them switch to camelCase.
	 */
	String SSP_PORTAL_HEADER_FONT_COLOR = "PH_FontColor";
	String SSP_PORTAL_HEADER_BACKGROUND_COLOR = "PH_BackgroundColor";
	String SSP_PORTAL_TABLE_HEADER_COLOR = "PT_HeaderBackgroundColor";
	String SSP_PORTAL_TABLE_ROW_COLOR = "PT_RowBackgroundColor";
	String SSP_PORTAL_NAME = "portalName";
	String SSP_REBRAND_SAVE_SD_PAGE = "savedFromSDPage";
	String SSP_REBRAND_SAVE_ADMIN_PAGE = "savedFromAdminPage";
	String SSP_REBRAND_SAVE_PATCH_PAGE = "savedFromPatchPage";
	String SSP_REBRAND_SAVED_BY_ADMIN = "savedByAdminUser";
	
	String PACKAGE_CLEANUP_SETTING_DETAILS = "Package_Cleanup_Details";
    String SW_TEMPLATE_NOTIFY_ENABLED = "SWTemplateNotifyEnabled";
    String SW_AUTO_UPDATE_ENABLED = "SWAutoUpdateEnabled";
    
    /**
     * RDS_SCREEN_REC holds "Screen_Recording", with no RDS marker in its text. The Is_*_Enabled
     * keys keep their constant's words in the value.
     */
    String RDS_SCREEN_REC = "Screen_Recording";
    String PERMANENT_PROMPT = "Permanent_Prompt";
    String CURRENT_GATEWAY_SETTING = "CurrentGatewaySetting";
    String DISABLE_WALLPAPER = "Disable_Wallpaper";
    String REMOTE_CONTROL_COUNT = "Remote_Control_Count";
    String IS_AGENT_WINDOW_STATUS_ENABLED = "Is_Agent_Window_Status_Enabled";
    String IS_REASON_BOX_ENABLED = "Is_Reason_Box_Enabled";
    String IS_BLACKEN_MONITOR_ENABLED = "Is_Blacken_Monitor_Enabled";
    String IS_KEYBOARD_MOUSE_LOCK_ENABLED = "Is_Keyboard_Mouse_Lock_Enabled";
    String IS_VIEW_ONLY_MODE_ENABLED = "Is_View_Only_Mode_Enabled";
    String IS_IDLE_SESSION_SETTINGS_ENABLED = "Is_Idle_Session_Settings_Enabled";
    String IDLE_TIMEOUT_ACTION = "Idle_Timeout_Action";
    String DISCONNECT_REMOTE_CONTROL = "Disconnect_Remote_Control";
    String DISCONNECT_AND_LOCK = "Disconnect_and_Lock";
    /**
     * The viewer-action counters begin "Rds_VA_", except RDS_LINUX_VIEWER_ALT_TAB_COUNT
     * ("Rds_Linux_AltTab") and RDS_EXCLUDE_COMPUTERS_COUNT ("Rds_Exclude_Comp"). A prefix match on
     * "Rds_VA_" leaves those two out.
     */
    String RDS_VIEWER_FILE_TRANSFER_INIT_COUNT = "Rds_VA_FTInit";
    String RDS_VIEWER_BLANK_SCREEN_COUNT = "Rds_VA_Blank_Scr";
    String RDS_VIEWER_KEYBOARD_MOUSE_LOCK_COUNT = "Rds_VA_KeyMouse_Lock";
    String RDS_VIEWER_CTRL_ALT_DEL_COUNT = "Rds_VA_CAD";
    String RDS_VIEWER_ALT_TAB_COUNT = "Rds_VA_AltTab";
    String RDS_LINUX_VIEWER_ALT_TAB_COUNT = "Rds_Linux_AltTab";
    String RDS_VIEWER_REQUEST_CTRL_COUNT = "Rds_VA_ReqCtrl";
    String RDS_FILE_TRANSFER_COUNT = "Rds_VA_TotFT";
    String RDS_VIEWER_CHAT_INITIATED = "Rds_VA_ChatInit";
    String RDS_EXCLUDE_COMPUTERS_COUNT = "Rds_Exclude_Comp";
    
    /**
     * The three OS codes are the Strings "1", "2" and "3", not ints.
     * String.valueOf(2).equals(RDS_MAC_INIT) is true, but Integer.valueOf(2).equals(RDS_MAC_INIT)
     * is false, so a numeric code must be turned into text before comparing.
     */
    String RDS_WINDOWS_INIT = "1";
    String RDS_MAC_INIT = "2";
    String RDS_LINUX_INIT = "3";
    String RDS_SERVER_OS_INIT = "RDS_ServerOS_Init";
    String RDS_INIT_COUNTS = "Rds_Init_Counts";
    String RDS_VIEWER_ACTIONS = "Rds_Viewer_Actions";
    String RDS_HIPPA_PARAMS = "Rds_Hippa_Params";
    String RDS_RTC_COUNTS = "Rds_Rtc_Counts";
    String SHADOW_USER_SESSION_COUNT = "Shadow_User_Session";
    String RDS_HTML_QUICKLAUNCH = "Rds_Html5_QuickLaunch";
    String RDS_LINUX_HTML_QUICKLAUNCH = "Rds_Linux_QuickLaunch";
    String RDS_PERFORMANCE_STATISTICS = "Rds_Performance_Statistics";
    String RDS_AGENT_BACKWARD = "Rds_Agent_Backward";
    
    String SYSTEM_TOOLS_TASK = "SystemToolsTask";
    String SHUTDOWN_TASK_WITH_CG = "ShutdownTaskwithCG";
    String USER_LOGIN_MUL_COMP_COUNT = "User_Login_Multiple_Computer_Count";
    String TOOLS_RESTRICTED_ROLES_COUNT = "Tools_Restricted_Roles_Count";
    
    /**
     * User and computer counts pair "UConf"/"CConf" and "UColl"/"CColl" in their text.
     * DEPLOY_IMMEDIATELY_COUNT holds "DI_Target_GT200_Count"; the 200 lives only in the key text,
     * and the code filling it decides the comparison.
     */
    String USER_CONFIG_COUNT = "UConf_Count";
	String COMP_CONFIG_COUNT = "CConf_Count";
	String USER_COLLECTION_COUNT = "UColl_Count";
	String COMP_COLLECTION_COUNT = "CColl_Count";
	String USER_CONFIG_AA = "UConf_AA_Count";
	String COMP_CONFIG_AA = "CConf_AA_Count";
	String TECH_COUNT_BY_CONFIG = "Tech_Count_By_Conf";
	String CONFIG_COUNT_BY_TEMPLATES = "Conf_From_Templates_Count";
	String DEPLOY_IMMEDIATELY_COUNT = "DI_Target_GT200_Count";
	String MAX_CONFIG_IN_USER_COLLECTION = "UColl_Max_Conf_Count";
	String MAX_CONFIG_IN_COMP_COLLECTION = "CColl_Max_Conf_Count";
	String CLONED_CONFIG_COUNT = "Cloned_Conf_Count";
	String WINDOWS_CONFIG_DETAILS = "Win_Config_Details";
    String WINDOWS_USER_CONFIGS = "Win_User_Config";
    String WINDOWS_COMP_CONFIGS = "Win_Comp_Config";
    String MAC_CONFIG_DETAILS = "Mac_Config_Details";
    String LINUX_CONFIG_DETAILS = "Linux_Config_Details";
    String MAC_USER_CONFIGS = "Mac_User_Config";
    String MAC_COMP_CONFIGS = "Mac_Comp_Config";
    String LINUX_COMP_CONFIGS = "Linux_Comp_Config";
    /**
     * IPPRINT_CONF_TYPE_COUNT holds the details-style text "IPPrinterConfig_Details" under a
     * count-style name. BROWSER_CONF_BROWSER_TYPE_COUNT holds "BrowserTypeCount".
     */
    String IPPRINT_CONF_TYPE_COUNT = "IPPrinterConfig_Details";
    String USER_DEFINED_CONFIG_TEMPLATES = "UserDefConfigTemplates";
    String BROWSER_CONF_BROWSER_TYPE_COUNT ="BrowserTypeCount";
    String CONFIG_RESTRICTED_ROLES_COUNT ="Config_Restricted_Roles_Count";
    String TRASH_COUNT = "Trash_Count";
    /**
     * START_TIME_CONFIGURED_COUNT and END_TIME_CONFIGURED_COUNT hold
     * "Install_After_Configured_Count" and "Expiry_Configured_Count", wording that differs from
     * their start and end names. The two *_DAYS keys fix no range here.
     */
    String MAX_CONFIG_IDLE_DAYS = "Max_Config_Idle_Days";
    String START_TIME_CONFIGURED_COUNT = "Install_After_Configured_Count";
    String END_TIME_CONFIGURED_COUNT = "Expiry_Configured_Count";
    String MAX_TRASH_CLEANUP_DAYS = "Max_Trash_Cleanup_Days";
    
    /**
     * The four alert counters cover Windows or Mac by computer or user configs. The text order is
     * platform, then Comp or User, then "Config_Alert".
     */
    String WCCONFIG_ALERT_COUNT = "Win_Comp_Config_Alert";
    String WUCONFIG_ALERT_COUNT = "Win_User_Config_Alert";
    String MCCONFIG_ALERT_COUNT = "Mac_Comp_Config_Alert";
    String MUCONFIG_ALERT_COUNT = "Mac_User_Config_Alert";
    String SCRIPT_REPO_DETAILS = "Script_Repo_Details";
    String SCRIPT_DETAILS = "Script_Details";
    String WINDOWS_FROM_TEMPLATES ="Win_Temp";
    String MAC_FROM_TEMPLATES = "Mac_Temp";
    String SEC_POLICY_DETAILS = "Security_Policies_Details";
    
    //DT SpecificTarget
	String DT_COUNT_BY_DOMAIN = "Count_By_Entire_ADDomain";
	/**
	 * The DT_ counters come in AD-domain and RO pairs: whole target, multiple targets and maximum
	 * per collection. Workgroup appears only in DT_COUNT_BASED_ON_WG, so code pairing domain and
	 * RO keys has no workgroup twin for most entries.
	 */
	String DT_COUNT_BY_RO = "Count_By_Entire_RO_Domain";
	String DT_COUNT_BY_MULTIPLE_DOMAIN = "Count_By_Multiple_ADDomain";
	String DT_COUNT_BY_MULTIPLE_RO = "Count_By_Multiple_RO_Domain";
	String DT_COUNT_BASED_ON_DOMAIN = "IncludeTypeCount_For_ADDomainCatagory";
	String DT_COUNT_BASED_ON_RO = "IncludeTypeCount_For_ROCategory";
	String DT_COUNT_BASED_ON_WG = "IncludeTypeCount_For_WGCatagory";
	String DT_COUNT_BASED_ON_EXCLUDE_TARGET = "Count_By_ExcludeTarget_Catogory";
	String DT_COUNT_MAX_DOMAIN_IN_COLLN = "Max_ADDomain_Count_In_Collection"; 
	String DT_COUNT_MAX_RO_IN_COLLN = "Max_RO_Domain_Count_In_Collection"; 
	String DT_COUNT_BY_DOMAIN_AND_RO = "Count_By_DomainAndRO";
	/**
	 * DYNAMIC_CG_CRITERIA sits inside the DT_ block but carries no DT_ prefix, so a scan by name
	 * prefix will skip it.
	 */
	String DYNAMIC_CG_CRITERIA = "Dynamic_CG_Criteria";
	String DT_COUNT_BY_NEW_ADDMORE = "Count_By_New_Addmore_Target";
	/**
	 * The RefineCount_By_* keys for domain, RO, CG, OU, site, group, computer and user are
	 * declared under the DT_..._NEW names. DT_COUNT_BY_DOMAIN_NEW ("RefineCount_By_Domain") is
	 * separate from DT_COUNT_BY_DOMAIN ("Count_By_Entire_ADDomain").
	 */
	String DT_COUNT_BY_DOMAIN_NEW = "RefineCount_By_Domain";
	String DT_COUNT_BY_RO_NEW = "RefineCount_By_RO";
	String DT_COUNT_BY_CG_NEW = "RefineCount_By_CG";
	String DT_COUNT_BY_OU_NEW = "RefineCount_By_OU";
	String DT_COUNT_BY_SITE_NEW = "RefineCount_By_Site";
	String DT_COUNT_BY_GROUP_NEW = "RefineCount_By_Group";
	String DT_COUNT_BY_COMPUTER_NEW = "RefineCount_By_Computer";
	String DT_COUNT_BY_USER_NEW = "RefineCount_By_User";
	String DT_COUNT_BY_MAIN_TARGET = "Count_By_MainTarget_Alone";
	String DT_COUNT_BY_EXCLUDE_TARGET = "Count_By_ExcludeTarget";
	
	/**
	 * Template counts are kept apart from the counts of configs built from templates. The SDP
	 * variant adds an "Sdp_" prefix to the text.
	 */
	String USER_DEF_TEMPLATE_COUNT = "User_Def_Template_Count";
	String USER_DEF_TEMPLATE_PUBLISH_COUNT = "User_Def_Published_Template_Count";
	String CONFIG_COUNT_BY_UD_TEMPLATES = "Config_Count_By_UserDef_Template";
	String SDP_CONFIG_COUNT_BY_UD_TEMPLATES = "Sdp_Config_Count_By_UserDef_Template";
	
	String SDP_SETTING = "SDP_Setting";
	String DC_SETTING = "DC_Setting";
	String ASSET_DETAIL = "Asset_Detail";
	String SWD_DETAIL = "SWD_Detail";
	String RDS_DETAILS = "RDS_Details";
	String HELPDESK_REQUEST_DETAILS = "HTR_Request_Details";
	String CHAT_REQUEST_DETAILS = "Chat_Request_Details";
	String PROHIBIT_SW_DETAILS = "Prohibit_SW_Details";
	String ACCOUNTS_AND_SITES_SYNC_DETAILS = "Accounts_and_Sites_Sync_Details";
	/**
	 * Nine identifier kinds share the "Valid_" prefix. The virtual, duplicate, maximum-duplicate
	 * and total counts below them use unrelated text, so a "Valid_" prefix match returns only the
	 * nine.
	 */
	String IMAGE_COUNT_BY_VALID_UUID = "Valid_UUID";
	String IMAGE_COUNT_BY_VALID_SERVICETAG = "Valid_ServiceTag";
	String IMAGE_COUNT_BY_VALID_MAC = "Valid_MAC";
	String IMAGE_COUNT_BY_VALID_HDD = "Valid_HDD_SNO";
	String IMAGE_COUNT_BY_VALID_RAM = "Valid_RAM_SNO";
	String IMAGE_COUNT_BY_VALID_MOTHERBOARD = "Valid_MB_SNO";
	String IMAGE_COUNT_BY_VALID_PROCESSOR = "Valid_ProcessorID";
	String IMAGE_COUNT_BY_VALID_VIDEO_CTRL = "Valid_VideoCtrlID";
	String IMAGE_COUNT_BY_VALID_KEYBOARD = "Valid_Keyboard_PNPID";
	String IMAGE_COUNT_BY_VIRTUAL = "VitualMachines";
	String IMAGE_COUNT_BY_DUPLICATE = "Dup_ImgAgt";
	String MAX_DUPLICATE_COUNT = "Max_Duplicate";
	String TOTAL_IMAGE_COUNT = "Tot_ImgAgt";
	
	String AGENT_IMAGE_DETAILS = "Agent_Image_Details";
	
	//Computer/User CG
	String STATIC_AD_ALONE_COMPUTER_CG = "StaticADAloneCompCG";
	/**
	 * The AD-alone and WG-alone computer keys contain "AloneComp" ("StaticADAloneCompCG"), while
	 * the user keys drop "Alone" ("StaticADUserCG"). The two sets cannot be formed from one
	 * template.
	 */
	String STATIC_WG_ALONE_COMPUTER_CG = "StaticWGAloneCompCG";
	String STATIC_AD_ALONE_USER_CG = "StaticADUserCG";
	String STATIC_WG_ALONE_USER_CG = "StaticWGUserCG";
	String AUTOMATED_CG = "AutomatedCG";
	String CG_WITH_METADATA_ERROR_COUNT = "CGWithMetaDataErrorCount";
	String CG_WITH_OLD_METADATA_COUNT ="CGWithOldMetaDataCount";
	String DYNAMIC_CG = "DynamicCG";
	String DYNAMIC_CG_MAXCRITERIA = "DynamicCGMaxCriteria";
	String DYNAMIC_CG_WITH_SWNAME = "DynamicCGWithSWName";
	String NO_OF_CGSUSED = "TotalCGUsedInAnyModules";
	String COMPUTER_CG = "ComputerCG";
	String USER_CG = "UserCG";
	String STATIC_COMPUTER_CG = "StaticComputerCG";
	/**
	 * The StaticUnique* keys are separate from the Static* ones above; nothing here makes one a
	 * subset of the other.
	 */
	String STATIC_UNIQUE_COMPUTER_CG = "StaticUniqueComputerCG";
	String STATIC_UNIQUE_AD_ALONE_COMPUTER_CG = "StaticUniqueADAloneCompCG";
	String STATIC_UNIQUE_WG_ALONE_COMPUTER_CG = "StaticUniqueWGAloneCompCG";
	String MULTI_DOMAIN_USER_CG = "MultiDomainUserCG";
	String MULTI_DOMAIN_COMP_CG = "MultiDomainCompCG";
	String MAX_DOMAIN_COUNT_IN_SINGLE_USER_CG = "MaxDomainCountInSingleUserCG";
	String MAX_DOMAIN_COUNT_IN_SINGLE_COMPUTER_CG = "MaxDomainCountInSingleComputerCG";
	String MAX_DOMAIN_COUNT_IN_SINGLE_CG ="MaxDomainCountInSingleCG";
	String MULTI_DOMAIN_CG_COUNT = "MultiDomainCGCount";
	/**
	 * CG_ACTIVE is an Integer, not an int, so it is boxed at class load rather than inlined into
	 * callers. == on two Integers works for 1 only because Integer.valueOf caches small values;
	 * equals or intValue() compares by value regardless.
	 */
	Integer CG_ACTIVE = 1;
	
	/**
	 * Each usage area (user config, computer config, user SSP, computer SSP, and overall) has the
	 * same five categories: mixed domain, AD alone, WG alone, single AD alone and single WG alone.
	 * The area is appended to the text, as in "ADAloneCGCountUsedInUserConfig",
	 * "ADAloneCGCountUsedInComputerSSP" and the bare "ADAloneCGCount".
	 */
	String CONFIG_COUNT_COMPUTER_CG = "ConfigCountOfComputerCG";
	String CONFIG_COUNT_USER_CG = "ConfigCountOfUserCG";
	String CONFIG_USER_MIXED_DOMAIN_CG_COUNT = "MixedDomainCGCountUsedInUserConfig";
	String CONFIG_USER_AD_ALONE_CG_COUNT = "ADAloneCGCountUsedInUserConfig";
	String CONFIG_USER_WG_ALONE_CG_COUNT = "WGAloneCGCountUsedInUserConfig";
	String CONFIG_USER_SINGLE_AD_ALONE_CG_COUNT = "SingleADAloneCGCountUsedInUserConfig";
	String CONFIG_USER_SINGLE_WG_ALONE_CG_COUNT = "SingleWGAloneCGCountUsedInUserConfig";
	
	String CONFIG_COMP_MIXED_DOMAIN_CG_COUNT = "MixedDomainCGCountUsedInComputerConfig";
	String CONFIG_COMP_AD_ALONE_CG_COUNT = "ADAloneCGCountUsedInComputerConfig";
	String CONFIG_COMP_WG_ALONE_CG_COUNT = "WGAloneCGCountUsedInComputerConfig";
	String CONFIG_COMP_SINGLE_AD_ALONE_CG_COUNT = "SingleADAloneCGCountUsedInComputerConfig";
	String CONFIG_COMP_SINGLE_WG_ALONE_CG_COUNT = "SingleWGAloneCGCountUsedInComputerConfig";
	
	
	/**
	 * These mirror CONFIG_COUNT_COMPUTER_CG and CONFIG_COUNT_USER_CG, with "SSPCountOf" in place
	 * of "ConfigCountOf".
	 */
	String SSP_COUNT_COMPUTER_CG = "SSPCountOfComputerCG";
	String SSP_COUNT_USER_CG = "SSPCountOfUserCG";
	String SSP_USER_MIXED_DOMAIN_CG_COUNT = "MixedDomainCGCountUsedInUserSSP";
	String SSP_USER_AD_ALONE_CG_COUNT = "ADAloneCGCountUsedInUserSSP";
	String SSP_USER_WG_ALONE_CG_COUNT = "WGAloneCGCountUsedInUserSSP";
	String SSP_USER_SINGLE_AD_ALONE_CG_COUNT = "SingleADAloneCGCountUsedInUserSSP";
	String SSP_USER_SINGLE_WG_ALONE_CG_COUNT = "SingleWGAloneCGCountUsedInUserSSP";
	
	String SSP_COMP_MIXED_DOMAIN_CG_COUNT = "MixedDomainCGCountUsedInComputerSSP";
	String SSP_COMP_AD_ALONE_CG_COUNT = "ADAloneCGCountUsedInComputerSSP";
	String SSP_COMP_WG_ALONE_CG_COUNT = "WGAloneCGCountUsedInComputerSSP";
	String SSP_COMP_SINGLE_AD_ALONE_CG_COUNT = "SingleADAloneCGCountUsedInComputerSSP";
	String SSP_COMP_SINGLE_WG_ALONE_CG_COUNT = "SingleWGAloneCGCountUsedInComputerSSP";
	
	String MIXED_DOMAIN_CG_COUNT = "MixedDomainCGCount";
	String AD_ALONE_CG_COUNT = "ADAloneCGCount";
	String WG_ALONE_CG_COUNT = "WGAloneCGCount";
	String SINGLE_AD_ALONE_CG_COUNT = "SingleADAloneCGCount";
	String SINGLE_WG_ALONE_CG_COUNT = "SingleWGAloneCGCount";
	
	
	/**
	 * Eighteen keys cover three tech scopes (CG, RO and all-scope). Each scope has static, dynamic
	 * and total counts, both as created and as used in config. Nothing here makes a total equal
	 * its static plus dynamic parts.
	 */
	String STATIC_CG_CREATED_BY_CG_TECHS = "StaticCGCreatedByCGTechs";
	String DYNAMIC_CG_CREATED_BY_CG_TECHS = "DynamicCGCreatedByCGTechs";
	String TOTAL_CG_CREATED_BY_CG_TECHS = "TotalCGCreatedByCGTechs";
	String STATIC_CG_BY_CGTECH_USED_IN_CONFIG = "StaticCGCreatedByCGTechsUsedInConfig";
	String DYNAMIC_CG_BY_CGTECH_USED_IN_CONFIG = "DynamicCGCreatedByCGTechsUsedInConfig";
	String TOTAL_CG_BY_CGTECH_USED_IN_CONFIG = "TotalCGCreatedByCGTechsUsedInConfig";
	String STATIC_CG_CREATED_BY_RO_TECHS = "StaticCGCreatedByROTechs";
	String DYNAMIC_CG_CREATED_BY_RO_TECHS = "DynamicCGCreatedByROTechs";
	String TOTAL_CG_CREATED_BY_RO_TECHS = "TotalCGCreatedByROTechs";
	String STATIC_CG_BY_ROTECH_USED_IN_CONFIG = "StaticCGCreatedByROTechsUsedInConfig";
	String DYNAMIC_CG_BY_ROTECH_USED_IN_CONFIG = "DynamicCGCreatedByROTechsUsedInConfig";
	String TOTAL_CG_BY_ROTECH_USED_IN_CONFIG = "TotalCGCreatedByROTechsUsedInConfig";
	String STATIC_CG_CREATED_BY_ALL_SCOPE_TECHS = "StaticCGCreatedByAllScopeTechs";
	String DYNAMIC_CG_CREATED_BY_ALL_SCOPE_TECHS = "DynamicCGCreatedByAllScopeTechs";
	String TOTAL_CG_CREATED_BY_ALL_SCOPE_TECHS = "TotalCGCreatedByAllScopeTechs";
	String STATIC_CG_BY_ALL_SCOPETECH_USED_IN_CONFIG = "StaticCGCreatedByAllScopeTechsUsedInConfig";
	String DYNAMIC_CG_BY_ALL_SCOPETECH_USED_IN_CONFIG = "DynamicCGCreatedByAllScopeTechsUsedInConfig";
	String TOTAL_CG_BY_ALL_SCOPETECH_USED_IN_CONFIG = "TotalCGCreatedByAllScopeTechsUsedInConfig";
	String IS_COMP_CG_SHARE_SETTINGS_ENABLED = "IsCompCGShareSettingsEnabled";
	String IS_USER_CG_SHARE_SETTINGS_ENABLED = "IsUserCGShareSettingsEnabled";
	String SYNC_SETTING_CG = "SyncSettingCG";
	String CG_CRITERIA_DETAILS = "CGCriteriaDetails";
	String UNIFIED_SYNC_DETAILS = "UnifiedSyncDetails";
	/**
	 * The share-status keys for admin computer, admin user, high tech and tech end in
	 * "ShareEnabled", while the two IS_*_CG_SHARE_SETTINGS_ENABLED keys above use the longer
	 * "ShareSettingsEnabled".
	 */
	String ADMIN_COMPUTER_CG_SHARE_SETTINGS_STATUS = "AdminComputerCGShareEnabled";
	String ADMIN_USER_CG_SHARE_SETTINGS_STATUS = "AdminUserCGShareEnabled";
	String HIGH_TECH_CG_SHARE_SETTINGS_STATUS = "HighTechCGShareEnabled";
	String TECH_CG_SHARE_SETTINGS_STATUS = "TechCGShareEnabled";
	String SAME_SCOPE_TECH_CG_MODIFIED_COUNT = "SameScopeModifiedCount";
	String HIGHER_SCOPE_TECH_CG_MODIFIED_COUNT = "HigherScopeModifiedCount";
	String LOWER_SCOPE_TECH_CG_MODIFIED_COUNT = "LowerScopeModifiedCount";
	String LOWER_SCOPE_TECH_CG_DELETED_COUNT = "LowerScopeDeletedCount";
	String CG_USAGE_IN_CONFIG_COUNT = "CgUsageInConfigCount";
	String CG_USAGE_IN_SSP_COUNT = "CgUsageInSSPCount";
	/**
	 * ALIVE_COLLECTION is a primitive int constant, so unlike the boxed CG_ACTIVE it is inlined
	 * into callers and compares with == directly.
	 */
	int ALIVE_COLLECTION = 0;
	//DCViewFilter
	String DCVIEWFILTER_VIEW_BASED_COUNT = "ViewBasedDCViewFilterCount";
	
	//SWManagement
	String INV_TOTAL_SW = "Total_SW";
	/**
	 * The INV_ prefix exists only in the constant names; the values have no shared prefix
	 * ("Commercial_SW", "Installed_MSI"). DIFF_ENABLED sits in this block without INV_.
	 */
	String INV_COMMERCIAL_SW = "Commercial_SW";
    String INV_NON_COMMERCIAL_SW = "Non_Commercial_SW";
    String INV_SWM_MANUAL_RULES = "SWM_Manual_Rules";
    String INV_LICENSES = "Configured_Licenses";
	String INV_MULTIPLE_LICENSES = "Multiple_Licenses";
	String INV_GROUPED_SW = "Grouped_Software";
	String INV_SILENT_SWITCHES = "Silent_Switches";
	String INV_CATEGORIZED_SW = "SW_Category";
	String INV_TOTAL_HW = "Total_Hardware";
	String INV_WARRANTY_MANUAL = "Manual_Warranty";
	String INV_MANUAL_ENTRY = "Manual_Data";
	String INV_SW_EXE = "Installed_EXE";
	String INV_SW_MSI = "Installed_MSI";
	String INV_SCAN_FREQUENCY = "Scan_Frequency";
	String DIFF_ENABLED = "Diff_Enabled";
	/**
	 * INV_PSW_PROPERTIES holds the group text "PSW_Details". The user, approved and denied request
	 * counts are independent keys, and nothing here bounds approved plus denied by the user
	 * request count.
	 */
	String INV_PSW_PROPERTIES = "PSW_Details";
	String INV_PROHIBITED_SW = "ProhibitedSW";
	String INV_PSW_EXE_COUNT = "PSWExeCount";
	String INV_PSW_EXE_SWITCHES_NOT_ENABLED_COUNT = "PSWExeSwitchesNotEnabled";
	String INV_PSW_EXCLUSIONS = "PSWExclusions";
	String INV_PSW_AUTO_UNINSTALL = "PSWUninstallPolicy";
	String INV_PSW_USER_NOTIFICATION = "PSWUserNotification";
	String INV_PSW_USER_REQUESTS = "PSWUserRequests";
	String INV_PSW_APPROVED_REQUESTS = "PSWApprovedRequests";
	String INV_PSW_DENIED_REQUESTS = "PSWDeniedRequests";
	
	/**
	 * BLOCK_NO_OF_APPS holds "NoOfRulesAdded", so its text speaks of rules while its name speaks
	 * of apps. The path and hash rule counts are separate keys.
	 */
	String INV_BLOCK_PROPERTIES = "Block_Details";
	String BLOCK_POLICY_COUNT = "BlockPolicyCount";
	String BLOCK_MAX_APP_PER_POLICY = "MaxAppsPerBlockPolicy";
	String BLOCK_NO_OF_APPS = "NoOfRulesAdded";
	String BLOCK_NO_OF_PATH_RULES = "NoOfPathRules";
	String BLOCK_NO_OF_HASH_RULES = "NoOfHashRules";
	String BLOCK_NO_OF_RESTART_STATUS = "NoOfRestartStatus";
	
	//CG params
	String DYNAMIC_CG_WITH_BITLOCKER = "DynamicCGWithBitLocker";
	String DYNAMIC_CG_WITH_DEVICE_MODEL = "DynamicCGWithDeviceModel";
	
	/**
	 * MANAGED_COMPUTER holds "MC", the same text as MANAGED_COMPUTERS further down. The two
	 * constants name one key.
	 */
	String NETWORK_DOMAIN = "NWDomain";
	String MANAGED_COMPUTER = "MC";
	String NETWORK_STRING = "SoM_String";
	String MAC_OS_SUMMARY = "Mac_OS_Summary";
	String MAC_DOMAIN = "MacDomain";
	String AGENT_DETAILS = "Agent_Details";
	/**
	 * The protection keys' text does not echo their names: UNINSTALL_DISABLE is "Hide_Uninstall"
	 * and SERVICE_PROTECT is "Disable_Service_Stop".
	 */
	String HTTPS_ENABLED = "Https_LO_Enable";
	String CHECKSUM_ENABLED = "Enable_CheckSum";
	String UNINSTALL_DISABLE = "Hide_Uninstall";
	String SERVICE_PROTECT = "Disable_Service_Stop";
	String AUTO_IP_SAVE = "Auto_IP_Detect";
	String AGENT_PROTECTION_SETTING_SUMMARY = "Agent_Prot_Summary";
	/**
	 * These first-use keys carry times, a source and a platform by name. No time format or zone is
	 * fixed here, so readers and writers must agree on it elsewhere.
	 */
	String FIRST_AGENT_DOWNLOADED_TIME = "First_Agent_Downloaded_Time";
	String FIRST_AGENT_DOWNLOADED_FROM = "First_Agent_Downloaded_From";
	String FIRST_AGENT_INSTALLED_TIME = "First_Downloaded_Agent_Installed_Time";
	String MANUAL_AGENT_DOWNLOADED_TIME = "Manual_Agent_Downloaded_Time";
	String FIRST_AGENT_DOWNLOADED_PLATFORM = "First_Agent_Downloaded_Platform";
	String FIRST_VISITED_TOP_NAV_BAR = "First_Visited_Top_Nav_Bar";
	String GETTING_STARTED_VISITED_COUNT_FL = "Getting_Started_Visited_Count_First_Login";
	String DOWNLOAD_TOUR_CLICKED_TIME = "Download_Tour_Clicked_Time";
	String FIRST_USER_FIRST_LOGIN_TIME = "First_User_First_Login_Time";
	String TABS_VISITED_ON_FIRST_LOGIN = "Tabs_Visited_On_First_Login";
	String EXPLORE_PRODUCT_CLICK_COUNT = "Explore_Product_Click_Count";
	String INVENTORY_EXPLORED_TIME_FL = "Inventory_Explored_Time_First_Login";
	String APPROVAL_SETTINGS_SUMMARY = "Approval_Settings";

	/**
	 * The OTP summary sub-keys are short lower-case codes. Server and mobile forms differ only in
	 * the first letter, "svtime" versus "mvtime" and "svcnt" versus "mvcnt", so a one-letter slip
	 * reaches the other entry.
	 */
	String AGENT_OTP_VIEW_SUMMARY = "OtpSumm";
	String AGENT_UNINST_SUMMARY = "UninstSumm";
	String AGENT_GLOBAL_SETTING_SUMMARY = "GlbSettings";
	String OTP_SERVER_LVIEW_TIME = "svtime";
	String OTP_SERVER_VIEW_COUNT = "svcnt";
	String OTP_MOBILE_LVIEW_TIME = "mvtime";
	String OTP_MOBILE_VIEW_COUNT = "mvcnt";
	String OTP_TOT_UNINSTALL_COUNT = "tuninscnt";  
	String OTP_MAX_UNINST_IN_SING_COMP = "mxunin1comp";
	/**
	 * TOTAL_COMP_COUNT ("tcompcnt") and TOTAL_COMPUTERS ("TC") further down are different keys
	 * despite their similar names.
	 */
	String TOTAL_COMP_COUNT = "tcompcnt";
	String GLOBAL_UNINSTALL_RESTRICTED = "uninsres";
	String GLOBAL_SERVICE_STOP_RESTRICTED = "srvcres";
	String GLOBAL_OTP_PROPS_CHANGED = "propchgd";
	String CUST_OTP_PROPS_SUMMARY = "CustSettings";
	String EXPLICIT_SERVER_STOP_SETTING_COUNT = "expservccnt";
	String EXPLICIT_UNINSTALL_SETTING_COUNT = "expuninscnt";
	String EXPLICIT_OTP_PROPS_CHANGED_COUNT = "exppropscnt";
	
	/**
	 * COMPUTER_DETAILS and COMPUTER_REPORTS_DETAILS both hold "Computer_Details". As equal strings
	 * they are indistinguishable to any code comparing by value.
	 */
	String COMPUTER_DETAILS = "Computer_Details";
	String NON_ENGLISH_COMP = "NonEng";
	String AGENT_INST_FAILED = "AgtInstFailed";
	String AGENT_INST_SUCCESS = "AgtInstSuccess";
	String AGENT_YET_TO_INSTALL = "AgtYetToInst";
	String AGENT_UNINSTALL_FAILED = "AgtUnInstFailed";
	String AGENT_UNINSTALL_SUCCESS = "AgtUnInstSuccess";
	String AGENT_VER_MISMATCH = "AgtVersionMismatch";
	String DS_AGENT_VER_MISMATCH = "DSVerMismatch";
	String DS_COMP_VER_MISMATCH = "AgtDSCompVerMismatch";
	String AGENT_LO_COMP = "AgtLOCompCount";
	String AGENT_DIRECT_COMP = "AgtDirectCompCount";
	String AGENT_DIRECT_AD_COMP = "AgtDirectADCompCount";
	String AGENT_DS_COMP = "AgtDSCompCount";
	String AGENT_DS_AD_COMP = "AgtDSADCompCount";
	String DS_WITH_AGENT = "CompAgtAndDSCount";
	/**
	 * The three last-contact buckets name day ranges only in their text. Whether a 15-day or
	 * 30-day value lands in the lower or upper bucket is decided by the code that fills them, not
	 * here.
	 */
	String LAST_CONTACT_G7L15 = "LstContTimeG7L15Days";
	String LAST_CONTACT_G15L30 = "LstContTimeG15L30Days";
	String LAST_CONTACT_G30 = "LstContTimeG30Days";
	String INSTALL_METHODS = "instMethod";
	String POST_AGENT_INST_DETAILS = "postAgtInstDetails";
	String ONBOARD_SUMMARY_DETAILS = "onboardSummaryDetails";
	String RO_DETAILS = "RO_Details";
	String TOTAL_RO = "TotalRO";
	String RO_WITH_DS = "ROwithDS"; 
	String NON_MANAGED_RO = "NonManagedRO";
	String NON_MANAGED_RO_WITH_DS = "NonMgdROwithDS";
	/**
	 * SER_SEC_IPADDR holds "SerSecAddIsExtFQDN", whose wording differs from its name; the RO and
	 * DS settings around it mostly keep their name's words.
	 */
	String SER_SEC_IPADDR = "SerSecAddIsExtFQDN";
	String REP_INTERVAL_CHANGED = "RepInterChanged";
	String DATA_TRANS_CHANGED = "DataTransChanged";
	String HTTPS_ENABLED_RO = "HTTPSEnabled";
	String SOM_PROXY_CONFIGURED = "ProxyConfigured";
	String DS_DNS_CONFIGURED = "DSDNSConfigured";
	String DS_PORT_CHANGED = "DSPortChanged";
	String	DS_APACHE_UPGRADE_FAIL_COUNT = "DSApacheUpgradeFailCount";
	String RO_ADD_FAIL_COUNT = "ROAdditionFailCount";
	/**
	 * The delete and notify settings each pair an on/off key with an interval key. The interval's
	 * unit is not fixed by these constants.
	 */
	String SOM_POLICY_DETAILS = "SoM_Settings_Details";
	String DEL_INACTIVE_COMP = "DelInactiveComp";
	String DEL_INACTIVE_INTERVAL = "DelInactiveInterval";
	String NOTIFY_INACTIVE_COMP = "NotifyInactiveComp";
	String NOTIFY_INACTIVE_INTERVAL = "NotifyInactiveInterval";
	String ADD_AD_COMP = "CompAddEnable";
	String DELETE_AD_COMP = "CompDelEnable";
	String POLICY_OU_COUNT = "SoMPolicyOUCount";
	String POLICY_DOMAIN_COUNT = "SoMPolicyDomainCount";
	String POLICY_GROUP_COUNT = "SoMPolicyGroupCount";
	/**
	 * The domain sub-keys are two- to five-letter codes. "MAD" and "MADC" differ by one letter,
	 * and "MC" is shared with MANAGED_COMPUTER above, so the exact text decides which entry is
	 * meant.
	 */
	String DOMAIN_DETAILS = "Domain_Details";
	String MANAGED_COMPUTERS = "MC";
	String TOTAL_COMPUTERS = "TC";
	String MANAGED_AD_COMPUTERS = "MADC";
	String MANAGED_AD_DOMAINS = "MAD";
	String MANAGED_WORKGROUPS = "MWG";
	String ACTIVE_DIRECTORY_COMP = "NWADC";
	String WORK_GROUP_COMP = "NWWGC";
    String NETWORK_DOMAIN_TYPE = "NWDomainType";
    String NETWORK_ERROR = "NWDomainError";
    String UEM_DETAILS = "UEM_Details";
    String UEM_ALL = "UEM_ALL";
    String UEM_DC_OSD ="DC_OSD";
    String UEM_DC_MDM_WIN ="DC_MDM_WIN";
    String UEM_DC_MDM_MAC = "DC_MDM_MAC";
    String UEM_DC_ONLY_WIN ="DC_ONLY_WIN";
    String UEM_DC_ONLY_MAC ="DC_ONLY_MAC";
    String UEM_OSD_ONLY ="OSD_ONLY";
    String NS_REQ_FAILED = "NS_REQ_FAILED";
    String UEM_ONBOARD_ERROR = "UEM_ONBOARD_ERROR";
    String NS_REQUEST_FAILED_IN_MODERNMGMT ="NSRequestFailedInModernMgmt";
    /**
     * MODERNMGMT_ERR_PREFIX ends in an underscore. Appending a code such as "12" yields
     * "ModernMgmtError_12", and a startsWith check on the prefix matches every such key.
     */
    String MODERNMGMT_ERR_PREFIX ="ModernMgmtError_";
    String WINDOWS_OS_SUMMARY = "Windows_OS_Summary";
	/**
	 * NUMBER_OF_DAYS_TO_RETRY names days in its text. RETRY_INSTALL_DELAY fixes no unit here.
	 */
	String IP_SCOPE_SUMMARY = "IP_Scope_Details";
	String DEFAULT_RO_ENABLED = "DefaultROEnabled";
	String TOTAL_IP_SCOPE = "IPScopeCount";
	String RETRY_INSTALL_DELAY = "RetryInstallDelay";
	String NUMBER_OF_DAYS_TO_RETRY = "NoOfDaysToRetry";
	/**
	 * The three management-data values are mutually distinct labels ("UEMS_ITSM", "UEMS_Only",
	 * "ITSM_Only"), so equality picks exactly one of them.
	 */
	String MANAGEMENT_DATA = "SoM_Integ_Management_Data";
	String UEMS_ITSM = "UEMS_ITSM";
	String UEMS = "UEMS_Only";
	String ITSM = "ITSM_Only";
	String UNINSTALL_AGENT_ASSETDATAPOST_CLICK_COUNT = "assetDataPostClickCount";
	String SDP_TO_DC_LICENSE_PURCHASE_ALERT_CLICK_COUNT = "sdpToDCLicensePurchaseAlertClickCount";
	String INSTALL_FAIL_SUMMARY = "InstallFailSummary";
	String ONDEMAND_UPGRADE_SUMMARY = "OnDemandAgentUpgradeSummary";
	String AGENT_LOCALE_SUMMARY = "AgentLocaleSummary";
    
    //SPW Plugin
    String SPW_PLUGIN_RDS = "SPWPluginRDS";
    /**
     * The plugin action keys without a "Count" suffix ("SPWPluginChat") differ in form from the
     * later counters ("SPWSDInstallCount", "SPWPluginPatchScanCount"). Each install and uninstall
     * counter has a separate *_MODIFY twin.
     */
    String SPW_PLUGIN_CHAT = "SPWPluginChat";
    String SPW_PLUGIN_SYSMANAGE = "SPWPluginSysManager";
    String SPW_PLUGIN_RESTART = "SPWPluginRestart";
    String SPW_PLUGIN_SHUTDOWN = "SPWPluginShutdown";
    String SPW_PLUGIN_LOCK = "SPWPluginLock";
    String SPW_PLUGIN_HIBERNATE = "SPWPluginHibernate";
    String SPW_PLUGIN_SD_INSTALL = "SPWSDInstallCount";
    String SPW_PLUGIN_SD_INSTALL_MODIFY = "SPWSDInstallModifyCount";
    String SPW_PLUGIN_SD_UNINSTALL = "SPWSDUninstallCount";
    String SPW_PLUGIN_SD_UNINSTALL_MODIFY = "SPWSDUninstallModifyCount";
    String SPW_PLUGIN_PATCH_INSTALL = "SPWPatchInstallCount";
    String SPW_PLUGIN_PATCH_INSTALL_MODIFY = "SPWPatchInstallModifyCount";
    String SPW_PLUGIN_PATCH_UNINSTALL = "SPWPatchUninstallCount";
    String SPW_PLUGIN_PATCH_UNINSTALL_MODIFY = "SPWPatchUninstallModifyCount";
    String SPW_PLUGIN_LAST_USED_ACTION = "SPWLastUsedAction";
    String SPW_PLUGIN_PATCH_SCAN = "SPWPluginPatchScanCount";
    String SPW_PLUGIN_VIEW_APD = "SPWPluginViewApdCount";
    String SPW_PLUGIN_INSTALL_AGENT = "SPWPluginInstallAgentCount";
    String SPW_PLUGIN_WLAN = "SPWPluginWLanCount";
    /**
     * SPW_PLUGIN_SETTING uses underscores ("SPW_Plugin_Setting"), unlike the joined-word plugin
     * keys above.
     */
    String SPW_PLUGIN_SETTING = "SPW_Plugin_Setting";
    
    //NS specific params
    String NS_BUILDWISE_DETAILS = "NS_BulidWiseDetails";
    /**
     * The crash and hang counts sit beside last-crash and last-hang times. The API-related keys
     * further down switch to lower-case camelCase ("isClientAuthEnabled").
     */
    String NS_DETAILS = "NS_Details";
    String TOTAL_CRASH_COUNT = "TotalCrashCount";
    String TOTAL_HANG_COUNT = "TotalHangCount";
    String LAST_HANG_TIME = "LastHangTime";
    String LAST_CRASH_TIME = "LastCrashTime";
    String IS_NS_ENABLED = "IsNSEnabled";
    String IS_NS_COMPONENT_ENABLED = "IsNSComponentEnabled";
    String NS_STATUS = "NSStatus";
    String NS_API_DETAILS = "NSAPIDetails";
    String IS_CLIENT_AUTH_ENABLED = "isClientAuthEnabled";
    String IS_NS_ENC_ENABLED = "isNSEncEnabled";
    String IS_POLLING_ENABLED = "isNSPollingEnabled";
    /**
     * The polling interval and the LAN and WAN re-register timeouts carry no unit in these
     * constants.
     */
    String NS_POLLING_INTERVAL = "nsPollingInterval";
    String LAN_RE_REGISTER_TIMEOUT = "lanReRegisterTimeout";
    String WAN_RE_REGISTER_TIMEOUT = "wanReRegisterTimeout";
    
    //SPWPluginDetails
    String SPW_PLUGIN_ENABLED = "SPWPluginEnabled";
    String SPW_PLUGIN_ENABLED_TIME ="SPWPluginEnabledTime";
    String SPW_PLUGIN_LASTUSED_TIME  ="SPWPluginLastUsedTime";
	//agent specific params
	String AGENT_UPGRADER_TASK_FAILED_DETAILS = "UpgradeTaskFailure";
	String GZIP_DECOMP_DETAILS = "GzipDecompressionDetails";
	String LOG_SWITCHING_DETAILS = "LogSwitchingDetails";
 	String QFIX_FAILURE_DETAILS ="QfixFailureDetails";
 	String TS_USAGE_DETAILS = "TSUsageDetails";
	String RESUME_DOWNLOAD_DETAILS = "ResumeDownloadDetails";
 	String POSTING_5MB_DATA_DETAILS ="Posting5MBDataDetails";
 	String DUMP_DETAILS = "DumpDetails";
 	String INTEL_VPRO_DETAILS ="IntelvProDetails";
 	String AGENT_METRACKING_DATA = "AgentMETrackingData";
 	String SECURE_COMM_FAILURE_DETAILS = "SecureCommFailureDetails";
 	String DRIVER_CRASH_DUMP_DETAILS = "DriverCrashDumpDetails";
 	String PHYSICAL_MAC_DETAILS = "OnboardMacDetails";
	String PROCESS_MONITOR_DETAILS = "ProcessMonitor";
	String DRIVER_INSTALLATION_FAILURE_COUNT = "DriverInstallationFailureCount";
	String AGENT_PRIVATE_CLOUD_COUNT = "AgentPrivateCloudCount";
 	
 	//Office Install and DS metrack
 	String OFFICE_INSTALL_FLOW_DATA = "OfficeInstallFlowData";
 	/**
 	 * DS_NGINX_FAILURE holds "NginxStartupFailureCount", a count-style text under a name without
 	 * "COUNT".
 	 */
 	String DS_METRACKING_DATA = "DsMETrackingData";
 	String DS_NGINX_FAILURE = "NginxStartupFailureCount";
 	String CURRENT_SERVER_PROFILE = "CurrentServerProfile";
 	String JVM_STARTUP_ISSUES = "JvmStartupIssues";
 	String SQL_RETRY_START = "SqlRetryStart";
 	String SYSTEM_INFO_QUERIES = "System_Info_Queries";
 	
 	 //SQL ServerDB cleanup 
     String MAXCLEANUPTIME = "MaxCleanUpTime";
     /**
      * TABLEBLOAT and INDEXBLOAT put the unit, MB, only in their text. SNAPSHOTENABLED's text
      * matches SQL Server's is_read_committed_snapshot_on column name letter for letter, and
      * KILLED_OPEN_TRANSACTIONS_MSSQL is also lower-case snake text.
      */
     String CLEANEDUPTABLES = "CleanedUpTables";
     String TABLEBLOAT = "TableBloatInMB";
     String INDEXBLOAT = "IndexBloatInMB";
     String LONGESTTABLECLEANUPTIME = "LongestTableCleanUpTime";
     String SNAPSHOTENABLED = "is_read_committed_snapshot_on";
     String KILLED_OPEN_TRANSACTIONS_MSSQL = "open_transaction_killed_in_mssql";
     
     
     //ServiceTag Duplication
 	String SERVICE_TAG_DUPLICATIONS = "SERVICETAG_DUPLICATIONS";
    /**
     * PASSWORD_PROFILE_CONFIGURED holds the plain word "Configured" with no group prefix, so it
     * equals any other key spelled that way.
     */
    String BACKUP_DETAILS = "BckpDtls";
    String PASSWORD_PROFILE_CONFIGURED = "Configured";
    String PASSWORD_PROFILE_DETAILS = "PasswordProfileDetails";
    String USER_ACCOUNT_POLICY_DETAILS = "UserAccountPolicyDetails";
    String NOTIFICATION_POLICY_DETAILS = "NotificationPolicyDetails";
    String NOTIFICATION_MEDIUM = "NotificationMedium";
    String AD_USER_PROVISIONING_DETAILS = "AdUserProvisioningDetails";
    String UM_STATIC_GROUP_SUPPORT_DETAILS = "UserStaticGroupSupportDetails";
    String USER_LOGON_REPORTS_TIME_USAGE = "UserLogonTimeUsageDetails";
    
 	/**
 	 * Most report groups end in "_Reports_Details", but USER_LOGON_REPORTS_DETAILS holds
 	 * "User_Logon_Details" and COMPUTER_REPORTS_DETAILS holds "Computer_Details".
 	 */
 	String USER_LOGON_REPORTS_DETAILS = "User_Logon_Details";
 	String USER_REPORTS_DETAILS = "User_Reports_Details";
 	String COMPUTER_REPORTS_DETAILS = "Computer_Details";
 	String GROUP_REPORTS_DETAILS = "Group_Reports_Details";
 	String DOMAIN_REPORTS_DETAILS = "Domain_Reports_Details";
 	String OU_REPORTS_DETAILS = "OU_Reports_Details";
 	String GPO_REPORTS_DETAILS = "GPO_Reports_Details";
 	String SITES_REPORTS_DETAILS = "Sites_Reports_Details";
 	String SCHEDULE_REPORTS_DETAILS = "Schedule_Reports_Details";
 	
 	//SDP Reports
 	String CSV = "csv";
 	/**
 	 * The format values are lower-case words ("csv", "pdf", "xlsx", "zip", "attachment", "url").
 	 * EXPORT_FORMAT and DELIVERY_FORMAT are camelCase key names.
 	 */
 	String PDF = "pdf";
 	String XLSX = "xlsx";
 	String ATTACHMENT = "attachment";
 	String ZIP = "zip";
 	String URL = "url";
 	String EXPORT_FORMAT = "exportFormat";
 	String DELIVERY_FORMAT = "deliveryFormat";
 	/**
 	 * REPORT_TYPE holds "CQRScheduleedCount", whose wording shares nothing with its name.
 	 * CUSTOM_REPORT and QUERY_REPORT are the lower-case labels "custom" and "query".
 	 */
 	String REPORT_TYPE = "CQRScheduleedCount";
 	String CUSTOM_REPORT = "custom";
 	String QUERY_REPORT = "query";
 	
 	/**
 	 * The scheduled six-month key writes "SixMonth" in words ("LstSRSixMonthCount"), while the
 	 * custom and query ones use "6M" ("LstCR6MCount", "LstQR6MCount").
 	 */
 	String SCHEDULED_REPORTS = "SRDetails";
 	String SCHEDULED_REPORT_USAGE = "SRTotCount";
 	String SCHEDULED_REPORT_SIX_MONTH_USAGE = "LstSRSixMonthCount";
 	
	String CUSTOM_REPORTS_DETAILS = "Custom_Reports_Details";
 	String QUERY_REPORTS_DETAILS = "Query_Reports_Details";
 
 	/**
 	 * The *_USAGE constants hold "Create" counts ("CRCreateCount", "QRCreateCount"). The *_COUNT
 	 * ones hold "TCount" texts, so usage and count are separate keys.
 	 */
 	String CUSTOM_REPORTS_USAGE = "CRCreateCount";
 	String CUSTOM_REPORTS_COUNT = "CRTCount";
 	String CUSTOM_REPORTS_SIX_MONTH_COUNT = "LstCR6MCount";
 	
    String QUERY_REPORTS_COUNT = "QRTCount";
    String QUERY_REPORTS_SIX_MONTH_COUNT = "LstQR6MCount";
    String QUERY_REPORTS_USAGE = "QRCreateCount";
    
    // Installation details
    String INS_PATCHES_COUNT_FOR_DEP_FILES = "InsPatchesCountForDepFiles";
    String INSTALLATION_DETAILS = "Installation_Details";
    String PRODUCT_NAME = "Product"; 
    String SERVER_TYPE = "Server_Type";
    String SUMMARYSERVER_CREATOR_ID = "Associated_SummaryServer_ID";
    String ERR_README_EXIT_VAL = "ErrReadmeExitVal";
    String INSTALLER_SELECTED_LANG = "InstallerSelectedLang";
    String INSTALLER_UNIQUE_KEY = "installerUniqueKey";
    String ADMIN_USER_LANG = "AdminUserLang";
    
    // Custom Report column count
    String CUSTOM_COLUMN_DETAILS = "CustomColumnDetails";
    String CUSTOM_DATATYPE_DETAILS = "CustomDataTypeDetails";
    String LDAPS_CONFIGURED_DOMAIN_COUNT = "LdapsCount";
    
    /**
     * EXPORT_JSON holds "Export_Types"; "JSON" appears only in the name. VIEW_EXPORT and
     * SCH_REPORT_EXPORT start in lower case.
     */
    String VIEW_EXPORT = "view_Export";
    String EXPORT_JSON = "Export_Types";
    String SCH_REPORT_EXPORT = "sch_Report_Export";
    
    // VMP Feature Usage
    String VMP_DASHBOARD_USAGE = "VMP_DASHBOARD_USAGE";
	/**
	 * In this block each value equals its constant's name letter for letter, unlike most keys in
	 * this file. PROD_CERT_DETAILS, after them, does not follow that form.
	 */
	String VMP_THREAT_FIX_USAGE = "VMP_THREAT_FIX_USAGE";
	String VMP_THREAT_SCAN_USAGE = "VMP_THREAT_SCAN_USAGE";
	String VMP_OLD_SCHEDULED_REPORT_USAGE = "VMP_OLD_SCHEDULED_REPORT_USAGE";
	String VMP_EXECUTIVE_REPORT_USAGE = "VMP_EXECUTIVE_REPORT_USAGE";
	String VMP_DECLINE_THREATS_USAGE = "VMP_DECLINE_THREATS_USAGE";
	String CIS_COMPLIANCE_USAGE  = "CIS_COMPLIANCE_USAGE";
	String CIS_LINUX_COMPLIANCE_USAGE = "CIS_LINUX_COMPLIANCE_USAGE";
	String PROD_CERT_DETAILS = "Prod_Cert_Details";
	
	/**
	 * The flexibility levels are three separate labels: "LowFlexibility", "MediumFlexibility" and
	 * "HighFlexibility". The white-list and black-list app-group keys each have a Default twin.
	 */
	String CUSTOM_RULE = "CustomRule";
	String APP_GROUP_COUNT = "AppGroupCount";
	String BLACK_LIST_APP_GROUP = "BlackListAppGroup";
	String WHITE_LIST_APP_GROUP = "WhiteListAppGroup";
	String DEFAULT_WHITE_LIST_APP_GROUP = "DefaultWhiteListAppGroup";
	String DEFAULT_BLACK_LIST_APP_GROUP = "DefaultBlackListAppGroup";
	String LOW_FLEXIBILITY = "LowFlexibility";
	String MEDIUM_FLEXIBILITY = "MediumFlexibility";
	String HIGH_FLEXIBILITY = "HighFlexibility";
	String DEPLOYMENT_SUMMARY = "DeploymentSummary";
	String GREY_LIST_ACTION_DRIVEN = "GreyListActionDriven";
	
	String CURRENT_CUSTOMERS_ASSOCIATED = "CurrentCustomersAssociated";
	String TOTAL_CUSTOMERS_ASSOCIATED = "TotalCustomersAssociated";
	String SERVICE_PLAN_COUNT = "ServicePlanCount";
	/**
	 * HALF_YEARLY holds "Half-Yearly" with a hyphen, while the other three billing periods are
	 * single words, so text built by joining words will not produce it.
	 */
	String MONTHLY = "Monthly";
	String QUARTERLY = "Quarterly";
	String HALF_YEARLY = "Half-Yearly";
	String YEARLY = "Yearly";
	String BILLING_DETAILS = "BillingDetails";
	String BILLING_CURRENCY_USED = "BillingCurrencyUsed";
	
	String CONSOLIDATED_BILL_DOWNLOADS = "ConsolidatedBillDownloads";
	
	String SECURITY_MODULES = "Security_Modules";
	String ADDON_STATUS = "Security_Addon_Status";
	
	/**
	 * SECURITY_COMPUTER_LICENSE_COUNT_VIOLATED holds "SecurityResourceCountViolated".
	 * TRIAL_DAYS_LEFT and TRIAL_START_TIME fix no unit or format here.
	 */
	String SECURITY_MANAGED_RESOURCE_COUNT="SecurityManagedResourceCount";
	String SECURITY_COMPUTER_LICENSE_COUNT_VIOLATED="SecurityResourceCountViolated";
	String SECURITY_ADDON_LICENSED = "SecurityAddonLicensed";
	String SECURITY_MODULES_LICENSED = "SecurityModulesLicensed";
	String TRIAL_DAYS_LEFT = "TrialDaysLeft";
	String TRIAL_START_TIME = "TrialStartedTime";
	String SECURITY_ADDON_TRIAL_STARTED ="SecurityAddonTrialStarted";
	String SECURITY_ADDON_UI_APPLICABLE = "SecurityAddonUIApplicable";
	String SECURITY_ADDON_UI_VISITED = "SecurityAddonUIVisited";
	String SECURITY_ADDON_MIGRATED_TO_FREE_EDITION = "SecurityAddonMigratedToFreeEdition";
	/**
	 * Each crash-data key ends in "CrashData" with a short module tag in front ("ACP", "DCP",
	 * "DLP", "BLM"). APP_CTRL_LARGE_DATA_COUNT uses "ACPLargeData" without "Count".
	 */
	String DEVICE_CONTROL_RESOURCE_POLICIES = "DCM_Resource_Policies";
	String APP_CTRL_LARGE_DATA_COUNT = "ACPLargeData";
	String APP_CTRL_CRASH_DATA = "ACPCrashData";
	String DEVICE_CTRL_CRASH_DATA = "DCPCrashData";
	String ENDPOINT_DLP_CRASH_DATA = "DLPCrashData";
	String BITLOCKER_CRASH_DATA = "BLMCrashData";
	String FILE_AUDIT_ARCHIVE_COUNT = "FAArchiveCount"; 
	String FILE_AUDIT_LARGE_FILE_COUNT = "FALargeFileCount";
	
	/**
	 * TFA_EXPIRY_DAYS is lower camelCase ("tfaExpiryDays"), unlike the Upper camel feature keys
	 * beside it.
	 */
	String LIMITED_COMPUTER_FEATURE_ELIGIBLE = "LimitedComputerFeatureEligible";
	String LIMITED_COMPUTER_FEATURE_ENABLED = "LimitedComputerFeatureEnabled";
	String SECURITY_ADDON_CG_COUNT ="SecurityAddonCGCount";
	String SECURITY_ADDON_COMPUTER_COUNT ="SecurityAddonComputerCount";
	String SECURITY_ADDON_OVERFLOW_NOTIFICATION_ENABLED = "SecurityAddonOverflowNotificationEnabled"; 
	String TFA_EXPIRY_DAYS = "tfaExpiryDays";
	String AGENT_COMPONENT_SETTINGS = "AgentComponentSettings";
	/**
	 * Unlike the other Strings here, this one holds a whole JSON document rather than a short key:
	 * one object under "CRefDetails" with three arrays, companyNames, userNames and DIDValues. As
	 * a compile-time constant its full text is copied into each referencing class, and the escaped
	 * quotes must keep it valid JSON for any parser that reads it.
	 */
	String LOCAL_CRACKED_LICENSE_DETAILS = "{\"CRefDetails\": {\"companyNames\": [\"Acme Group\", \"Example Crew\", \"Sample Crew\", \"Demo Community\"], \"userNames\": [\"acme operator\", \"exampleuser\", \"sampleuser\", \"sampleuser2\", \"democommunity\"], \"DIDValues\": [\"84-1225-2019-08-10-06-45-27-44368\", \"45-1224-2019-06-11-08-30-43-3139\", \"45-2019-06-25-17-25-56-22799\", \"45-1224-2019-07-02-11-26-29-85018\", \"45-2019-06-11-08-30-43-3139\", \"45-1224-2021-06-06-10-56-18-16472\", \"45-1224-2021-06-04-10-37-50-14174\", \"45-1224-2021-06-02-04-36-15-48686\", \"45-1224-2021-06-03-06-29-48-61265\", \"45-1224-2021-04-10-13-42-23-68841\", \"45-1224-2021-05-30-15-06-41-26489\", \"45-1228-2021-04-03-13-47-11-8155\", \"45-1224-2021-05-01-12-00-00-62452\", \"45-1224-2021-09-09-08-21-30-4528\", \"151-1404-2023-02-02-10-53-01-38775\"]}}";

	//Patch configuration params
	String PATCH_MISC_DETAILS= "PatchMiscDetails";
	/**
	 * The three patch option keys share the "MetaParam" suffix, which PATCH_MISC_DETAILS lacks.
	 */
	String PATCH_NOW_MINI_WINDOW = "PatchNowMiniWindowMetaParam";
	String ADVANCE_POSTPONE_OPTION = "AdvancePostponeOptionMetaParam";
	String PATCH_DIRECT_DOWNLOAD_DC = "PatchDirectDownloadDCMetaParam";

	/**
	 * OFFICE_LANG_COUNT and OFFICE_PROOFING_TOOL_COUNT hold "Selected..." texts, so their values
	 * name a selection while their constants name a count.
	 */
	String ENABLE_OFFICE_CTR_SETTINGS = "EnableOfficeCTRSettings";
	String ENABLE_AUTO_ADD_NEW_LANG = "EnableAutoAddNewLanguage";
	String ENABLE_RE_DOWNLOAD_NEW_LANG = "EnableReDownloadNewLanguage";
	String OFFICE_DOWNLOAD_SOURCE = "OfficeDownloadSource";
	String ENABLE_FORCE_CLOSE_APP = "EnableForceCloseApp";
	String OFFICE_LANG_COUNT ="SelectedOfficeLanguageCount";
	String OFFICE_PROOFING_TOOL_COUNT ="SelectedOfficeProofingToolCount";

	//Patch common params
	String IS_PATCH_DATA_FOLDER_PRESENT = "IsPatchDataFolderPresent";
	String DISPLAY_COMBINED_PATCH_LIST = "DisplayCombinedPatchList";
	String DISABLE_ROADMAP = "DisableRoadMap";
	String NAC_TRACKING = "NACTracking";
	String PATCH_REGISTRY_CONFIG = "PatchRegistryConfig";
	
	/**
	 * The sub-keys "ex", "status", "count" and "secured" are bare common words. Equality on the
	 * text alone cannot tell them apart from any other key spelled the same.
	 */
	String HTTPS_ENFORCE_DETAILS = "HttpsEnforceDetails";
	String HTTPS_ENFORCE_EXCEPTION = "ex";
	String IS_HTTPS_ENFORCED_SUCCESSFULLY = "status";
	String UNSECURED_RO_COUNT = "count";
	String IS_SECURED = "secured";
	
	String SSL_PATCH_DOWNLOAD_DETAILS = "SSL_Patch_Download_Details";
	//Device friendly name settings
	String DFN_SETTINGS = "Device_Friendly_Name_Settings";
	/**
	 * "cus" is contained in both "tcus" and "ccus". A contains("cus") test matches all three keys,
	 * while equals matches one.
	 */
	String TOTAL_CUSTOMERS = "tcus";
	String DFN_CONFIGURED_CUSTOMERS = "ccus";
	String CUSTOMER_WISE_SETTINGS_DATA = "cus";
	
	/**
	 * The "set" keys belong to the settings constants and the "man" keys to the manual constants.
	 * Both families mark the last-modified value with a "mod" suffix ("setmod", "manmod").
	 */
	String DFN_CONFIGURED_STATUS = "setconf";
	String DFN_LAST_MODIFIED_ON = "setmod";
	String DFN_SYNTAX = "setstx";
	String DFN_SETTINGS_COMPUTER_COUNT = "setcnt";
	
	String DFN_MANUAL_COMPUTER_COUNT = "mancnt";
	String DFN_MANUAL_LAST_MODIFIED_ON = "manmod";

	/**
	 * Each max key is its base key with "max" appended ("rejcnt" becomes "rejcntmax"), so
	 * startsWith("rejcnt") matches both the count and its maximum.
	 */
	String COMPUTER_REJECTION_COUNT = "rejcnt";
	String DUPLICATE_ID_COMPUTER_COUNT = "dupidcnt";
	String COMPUTER_REJECTION_COUNT_MAX = "rejcntmax";
	String DUPLICATE_ID_COMPUTER_COUNT_MAX = "dupidcntmax";
	
    /**
     * The view keys end in "v" and VIEWS_COUNT is "viewscnt". "vulsysv" is a suffix of
     * "hivulsysv", so endsWith("vulsysv") matches both views.
     */
    String VIEWS_COUNT = "viewscnt";
    String SOM_COMPUTERS_VIEW = "somcv";
    String INV_SCAN_SYSTEM_VIEW = "invscanv";
    String INV_COMPUTERS_VIEW = "invcv";
    String REMOTE_CONTROL_VIEW = "remctrlv";
    String SYSTEM_MANAGER_VIEW = "sysmanv";
    String REMOTE_SHUTDOWN_VIEW = "remshutv";
    String WAKE_ON_LAN_VIEW = "wolv";
    String PATCH_SCAN_SYSTEM_VIEW = "patscanv";
    String PATCH_HEALTHY_SYSTEM_VIEW = "pathealthv";
    String VULNERABLE_SYSTEM_VIEW = "vulsysv";
    String HIGH_VULNERABLE_SYSTEM_VIEW = "hivulsysv";
    /**
     * These two patch-task keys use camelCase text about "ManualConfigs", while their names speak
     * of install patch tasks.
     */
    String PUBLISH_ONLY_INSTALL_PATCH_TASKS = "publishOnlyManualConfigs";
    String DEPLOY_AND_PUBLISH_INSTALL_PATCH_TASKS = "deployAndPublishManualConfigs";
	
	String OTHER_INSTALL_FAIL_COUNT_TO_ERROR_ID = "OtherInstallationFailuresReport";
	
    String PATCH_TROUBLESHOOT_USAGE_REPORT = "Patch_TroubleShoot_Usage_Report";
	//MDM Configuration details
	String MDM_ENROLLMENT_DETAILS = "MDM_Enrollment_Details";
	/**
	 * NAT_CONFIGURED, APNS_CONFIGURED and PUSH_MDM_PROFILE are camelCase. The two *_ACTION values
	 * are upper-case snake text ("REMOVE_COMPUTER"), so matching must respect both styles.
	 */
	String NAT_CONFIGURED = "natConfigured";
	String APNS_CONFIGURED = "apnsConfigured";
	String REMOVE_COMPUTER_ACTION = "REMOVE_COMPUTER";
	String UNINSTALL_COMPUTER_ACTION = "UNINSTALL_COMPUTER";
	String PUSH_MDM_PROFILE= "pushMdmProfile";
	String SOM_REMOVE_FEEDBACK = "Shared_Modern_RemoveFeedback";
	String SOM_UNINSTALL_FEEDBACK = "Shared_Modern_UninstallFeedback";
	/**
	 * Windows and Mac each have legacy-only, modern-only and both counts. The "both" keys read
	 * "Both_AgentManaged_Count".
	 */
	String WIN_LEGACY_ONLY_MANAGED_COUNT = "Windows_Legacy_Only_Managed_Count";
	String MAC_LEGACY_ONLY_MANAGED_COUNT = "Mac_Legacy_Only_Managed_Count";
	String WIN_MODERN_ONLY_MANAGED_COUNT = "Windows_Modern_Only_Managed_Count";
	String MAC_MODERN_ONLY_MANAGED_COUNT = "Mac_Modern_Only_Managed_Count";
	String WIN_LEGACY_MODERN_COUNT = "Windows_Both_AgentManaged_Count";
	String MAC_LEGACY_MODERN_COUNT = "Mac_Both_AgentManaged_Count";
	/**
	 * The per-platform profile settings keys end in "CxCount". The two general ones hold
	 * "mdmProfSettingsDisabled" and "mdmProfSettingsEnabled" with no count marker.
	 */
	String WIN_MDM_PROFILE_SETTINGS_DISABLED_CX_COUNT = "Windows_Modern_Disabled_CxCount";
	String WIN_MDM_PROFILE_SETTINGS_ENABLED_CX_COUNT = "Windows_Modern_Enabled_CxCount";
	String MAC_MDM_PROFILE_SETTINGS_DISABLED_CX_COUNT = "Mac_Modern_Disabled_CxCount";
	String MAC_MDM_PROFILE_SETTINGS_ENABLED_CX_COUNT = "Mac_Modern_Enabled_CxCount";
	String MDM_ENROLLMENT_PROFILE_DISABLED_CX_COUNT = "mdmProfSettingsDisabled";
	String MDM_ENROLLMENT_PROFILE_ENABLED_CX_COUNT = "mdmProfSettingsEnabled";
	String MAC_NOTIFICATION_WINDOW_MODIFIED = "Mac_Notification_Window_Modified";
	String MAC_NOTIFICATION_WINDOW_MODE_FORCE_COUNT = "Mac_Notification_Window_Force_Count";
	String MAC_NOTIFICATION_WINDOW_MODE_REMINDER_COUNT = "Mac_Notification_Window_Reminder_Count";

	
	/**
	 * NO_MDM_INSTALLED (0) and THIRD_PARTY_MDM (2) are Integer objects, not inlined ints. As with
	 * CG_ACTIVE, equals or intValue() compares them by value.
	 */
	String NO_USING_MDM_COUNT = "No_MDM_Installed_Count";
	String THIRD_PARTY_MDM_COUNT = "thirdPartMDMCount";
	Integer NO_MDM_INSTALLED = 0 ;
	Integer THIRD_PARTY_MDM = 2 ;
	
	/**
	 * Three month buckets (current, last, before last) each have their own key, and each value
	 * equals its constant's name.
	 */
	String CURRENT_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM = "CURRENT_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM";
	String LAST_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM = "LAST_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM";
	String BEFORE_LAST_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM = "BEFORE_LAST_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM";
	
	//BIOS
	String PASSWORD_PROTECTED_BIOS_DETAILS= "PP_BIOS_Details";
	/**
	 * Credential counts are split by CG, vendor and all computers. The three protection states
	 * that follow are distinct labels, with "Protected_UnMapped" written with a capital M.
	 */
	String BIOS_CG_COUNT = "BIOSCGCredCount";
	String BIOS_VENDOR_COUNT = "BIOSVendorCredCount";
	String BIOS_ALLCOMPUTER_COUNT = "BIOSAllComputerCredCount";
	String BIOS_PASSWORD_PROTECTION_SETTINGS = "Pwd_Settings_Status";
	String BIOS_PROTECTED_MAPPED = "Protected_Mapped";
	String BIOS_PROTECTED_UNMAPPED = "Protected_UnMapped";
	String BIOS_NOT_PROTECTED = "Not_Protected";
	
	/**
	 * The API group key holds "Patch_And_Threats_PublicAPI". API_KEY_USAGE and
	 * API_KEY_LAST_ACCESS_TIME are its sub-keys by name, and no time format is fixed here.
	 */
	String PATCH_AND_THREATS_PUBLICAPI = "Patch_And_Threats_PublicAPI";
	String API_KEY_USAGE = "ApiKeyUsage";
	String API_KEY_LAST_ACCESS_TIME = "ApiKeyLastAccessTime";
}
