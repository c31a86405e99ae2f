/*
 * Names the media types used for inventory API bodies, as string constants suited to Content-Type
 * or Accept headers. Nearly every value follows the pattern application/<name>.v1+json: the +json
 * suffix marks a JSON body and .v1 matches this package's v1 version. The only standard types here
 * are multipart/form-data, application/x-www-form-urlencoded and application/octet-stream. A few
 * constants hold identical strings, so code that matches on the value cannot tell them apart. As
 * static final literals, the values are copied into callers at compile time, so an edit takes
 * effect only after those callers are recompiled.
 */
package com.me.dc.inventory.api.v1.utils;

public class InvMimeTypes {

	/**
	 * Subtypes are camelCase and often echo the constant name; where the two differ, the string is
	 * what gets matched, not the name.
	 */
	public static final String REMOTE_SESSION_DETAILS = "application/remoteSessionDetails.v1+json";
	public static final String COMPUTERS_LIST = "application/computersList.v1+json";
	/**
	 * SCAN_COMPUTER, SCAN_STATUS and INVENTORY_SCAN are also names in InvAPIPaths, with path
	 * values; INVENTORY_SCAN appears in InvTestConstants too. Qualify them with the class name so
	 * the right one is used.
	 */
	public static final String SCAN_COMPUTER = "application/scanComputer.v1+json";
	public static final String SCAN_STATUS = "application/scanStatus.v1+json";
	public static final String INVENTORY_SCAN = "application/inventoryScan.v1+json";
	public static final String ADD_STATUS = "application/addStatus.v1+json";
	public static final String ADD_SCHEDULE_VALUES = "application/addScheduleValues.v1+json";
	/**
	 * The subtype carries a get prefix: getScheduleScanInfo.
	 */
	public static final String SCHEDULE_SCAN_INFO = "application/getScheduleScanInfo.v1+json";
	/**
	 * Disable, enable and delete each have one constant ending in Schedule and one ending in
	 * Status; keep both in step when renaming an action's subtype.
	 */
	public static final String DISABLE_SCHEDULE = "application/disableSchedule.v1+json";
	public static final String DISABLE_STATUS = "application/disableStatus.v1+json";
	public static final String ENABLE_SCHEDULE = "application/enableSchedule.v1+json";
	public static final String ENABLE_STATUS = "application/enableStatus.v1+json";
	public static final String DELETE_SCHEDULE = "application/deleteSchedule.v1+json";
	public static final String DELETE_STATUS = "application/deleteStatus.v1+json";
	public static final String IS_CONFIGURED = "application/isConfigured.v1+json";
	/**
	 * The subtype is plural, meteringRules.
	 */
	public static final String METERING_RULE = "application/meteringRules.v1+json";
	public static final String ADD_METERING = "application/addMeteringRule.v1+json";
	/**
	 * Same string as NEW_RULE_ADD_STATUS further down, so a value comparison cannot tell which of
	 * the two constants was meant.
	 */
	public static final String NEW_RULE_STATUS = "application/newRuleAddStatus.v1+json";
	public static final String ENABLE_METERING = "application/enableMeteringRule.v1+json";
	public static final String RULE_ENABLE_STATUS = "application/ruleEnableStatus.v1+json";
	public static final String DISABLE_METERING = "application/disableMeteringRule.v1+json";
	public static final String RULE_DISABLE_STATUS = "application/ruleDisableStatus.v1+json";
	public static final String RULE_METERING_DETAILS = "application/meteringRuleDetail.v1+json";
	public static final String UPDATE_METERING = "application/updateMeteringRule.v1+json";
	/**
	 * Despite the general name, the subtype is ruleUpdateStatus.
	 */
	public static final String UPDATE_STATUS = "application/ruleUpdateStatus.v1+json";
	public static final String DELETE_METERING = "application/deleteMeteringRule.v1+json";
	public static final String DELETE_RULE_STATUS = "application/ruleDeleteStatus.v1+json";
	public static final String SOFTWARE_METERING_SETTINGS = "application/softwareMeteringSettings.v1+json";
	/**
	 * The subtype is settingsEnable, without the d.
	 */
	public static final String SETTINGS_ENABLED = "application/settingsEnable.v1+json";
	public static final String SETTINGS_ENABLED_STATUS = "application/settingsEnableStatus.v1+json";
	public static final String COMPUTER_SUMMARY = "application/computerSummary.v1+json";
	public static final String AVAILABLE_HARDWARE = "application/availableHardware.v1+json";
	public static final String HARDWARE_INFO = "application/hardwareInfo.v1+json";
	public static final String BITLOCKER_INFO = "application/bitlockerInfo.v1+json";
	public static final String MAC_FILE_VAULT = "application/macFileVault.v1+json";
	public static final String ANTIVIRUS_INFO = "application/antivirusInfo.v1+json";
	public static final String FIREWALL_INFO = "application/firewallInfo.v1+json";
	public static final String SOFTWARE_LIST = "application/softwareList.v1+json";
	/**
	 * The name splits FIRE_WALL, but the subtype is macFirewall, the same spelling as
	 * FIREWALL_INFO.
	 */
	public static final String MAC_FIRE_WALL = "application/macFirewall.v1+json";
	public static final String SCAN_HISTORY_INFO = "application/scanHistoryInfo.v1+json";
	/**
	 * The subtype uses the singular Detail: scanHistoryDetailInfo.
	 */
	public static final String SCAN_HISTORY_DETAILS_INFO = "application/scanHistoryDetailInfo.v1+json";
	/**
	 * Create, update and delete each have a group constant and a matching Status constant; the
	 * subtypes differ only by that suffix.
	 */
	public static final String CREATE_GROUP_STATUS = "application/createGroupStatus.v1+json";
	public static final String CREATE_GROUP = "application/createGroup.v1+json";
	public static final String GROUP_DETAILS = "application/groupDetails.v1+json";
	public static final String UPDATE_GROUP_STATUS = "application/updateGroupStatus.v1+json";
	public static final String UPDATE_GROUP = "application/updateGroup.v1+json";
	public static final String DELETE_GROUP = "application/deleteGroup.v1+json";
	public static final String DELETE_GROUP_STATUS = "application/deleteGroupStatus.v1+json";
	public static final String LICENSE_EDITION_DETAILS = "application/licenseEditionDetails.v1+json";
	public static final String LICENSE_EDITION_STATUS = "application/licenseEditionStatus.v1+json";
	public static final String LICENSE_EDITIONS = "application/licenseEditions.v1+json";
	public static final String ADD_LICENSE_STATUS = "application/addLicenseStatus.v1+json";
	public static final String ADD_LICENSE = "application/addLicense.v1+json";
	/**
	 * A standard type rather than a versioned JSON one, used for multipart bodies; the constant
	 * name is spelled MULTIFORM.
	 */
	public static final String MULTIFORM_DATA = "multipart/form-data";
	public static final String SOFTWARE_DETAILS = "application/softwareDetails.v1+json";
	public static final String LICENSE_DETAILS = "application/licenseDetails.v1+json";
	public static final String LICENSE_UPDATE_STATUS = "application/licenseUpdateStatus.v1+json";
	public static final String LICENSE_UPDATE = "application/licenseUpdate.v1+json";
	public static final String DELETE_LICENSE_STATUS = "application/deleteLicenseStatus.v1+json";
	public static final String DELETE_LICENSE = "application/deleteLicense.v1+json";
	/**
	 * Standard form encoding: the body is name=value pairs joined by &, for example a=1&b=2.
	 */
	public static final String URL_ENCODED_FORM = "application/x-www-form-urlencoded";
	/**
	 * The subtype is importLicenseDetails, not importLicenseStatus.
	 */
	public static final String IMPORT_LICENSE_STATUS = "application/importLicenseDetails.v1+json";
	public static final String IMPORT_LICENSE_DETAILS_FILES = "application/importLicenseDetailsFile.v1+json";
	/**
	 * Same string as LICENSE_ASSOCIATE_COMPUTERS below, so the two are interchangeable wherever
	 * the value is compared.
	 */
	public static final String LICENSE_ASSOCIATED_COMPUTERS = "application/licenseAssociateComputers.v1+json";
	/**
	 * Generic binary type, so a body labeled with it is treated as raw bytes rather than JSON.
	 */
	public static final String FILE_DOWNLOAD = "application/octet-stream";
	public static final String LICENSE_FOR_SOFTWARE = "application/licenseForSoftware.v1+json";
	public static final String LICENSE_ASSOCIATE_COMPUTERS = "application/licenseAssociateComputers.v1+json";
	/**
	 * The subtype adds List: operatingSystemList.
	 */
	public static final String OPERATING_SYSTEM = "application/operatingSystemList.v1+json";
	public static final String SOFTWARE_MESSAGE_BOX_INFO = "application/softwareMessageBoxInfo.v1+json";
	public static final String AVAILABLE_DOMAINS = "application/availableDomains.v1+json";
	/**
	 * The File variant differs only by that suffix: importComputersForAssociationFile.
	 */
	public static final String IMPORT_COMPUTERS_FOR_ASSOCIATION = "application/importComputersForAssociation.v1+json";
	public static final String IMPORT_COMPUTERS_FOR_ASSOCIATION_FILE = "application/importComputersForAssociationFile.v1+json";
	public static final String PROHIBIT_SOFTWARE = "application/prohibitSoftware.v1+json";
	public static final String SILENT_SWITCHES = "application/silentSwitches.v1+json";
	public static final String UPDATE_SILENT_SWITCHES = "application/updateSilentSwitches.v1+json";
	public static final String DOMAINS = "application/domains.v1+json";
	public static final String EXCLUSIONS = "application/exclusions.v1+json";
	public static final String EXCLUSIONS_UPDATE = "application/exclusionsUpdate.v1+json";
	public static final String EXCLUSIONS_UPDATE_STATUS = "application/exclusionsUpdateStatus.v1+json";
	public static final String EXCLUDED_RESOURCES = "application/excludedResources.v1+json";
	public static final String UPDATE_EMAIL_ALERTS = "application/updateEmailAlerts.v1+json";
	/**
	 * Same string as SCHEDULE_UPDATE_STATUS, application/updateStatus.v1+json, although the name
	 * prefixes differ.
	 */
	public static final String PROHIBIT_UPDATE_STATUS = "application/updateStatus.v1+json";
	public static final String CONFIGURE_ALERTS = "application/configureAlerts.v1+json";
	public static final String ALLOW_SOFTWARE = "application/allowSoftware.v1+json";
	public static final String AUTO_UNINSTALL_POLICY_UPDATE_STATUS = "application/autoUninstallPolicyUpdateStatus.v1+json";
	public static final String UPDATE_AUTO_UNINSTALL_POLICY = "application/updateAutoUninstallPolicy.v1+json";
	public static final String AUTO_UNINSTALL_POLICY = "application/autoUninstallPolicy.v1+json";
	public static final String SEND_TEST_MAIL = "application/sendTestMail.v1+json";
	public static final String SEND_TEST_MAIL_STATUS = "application/sendTestMailStatus.v1+json";
	public static final String SYSTEMS_WITH_PSW_UPDATE_STATUS = "application/systemsWithPSWUpdateStatus.v1+json";
	public static final String UPDATE_SYSTEMS_WITH_PSW = "application/updateSystemsWithPSW.v1+json";
	public static final String CUSTOM_GROUP_ADDED ="application/customGroupAdded.v1+json";
	public static final String CUSTOM_GROUP_DELETED = "application/customGroupDeleted.v1+json";
	public static final String AVAILABLE_RESOURCES_DETAIL = "application/availableResourcesDetail.v1+json";
	public static final String AVAILABLE_RESOURCES = "application/availableResources.v1+json";
	public static final String CUSTOM_GROUP_DETAIL = "application/customGroupDetail.v1+json";
	/**
	 * The word order differs from the name: newPolicyMessage. FIRST_POLICY below holds
	 * firstPolicyCreated.
	 */
	public static final String POLICY_MESSAGE = "application/newPolicyMessage.v1+json";
	public static final String FIRST_POLICY = "application/firstPolicyCreated.v1+json";
	/**
	 * These two subtypes carry a get prefix: getCustomGroups and getPolicyDetails.
	 */
	public static final String CUSTOM_GROUPS = "application/getCustomGroups.v1+json";
	public static final String POLICY_DETAILS = "application/getPolicyDetails.v1+json";
	public static final String EXECUTABLE_EXIST = "application/executableExist.v1+json";
	public static final String EXECUTABLE_EXIST_STATUS = "application/executableExistStatus.v1+json";
	public static final String POLICY_CREATION = "application/policyCreationStatus.v1+json";
	public static final String CREATE_POLICY = "application/createNewPolicy.v1+json";
	public static final String SAVED_EXECUTABLES = "application/getSavedExecutables.v1+json";
	/**
	 * The subtype keeps the spelling policyUpdationStatus, so matching code must use it exactly.
	 */
	public static final String POLICY_UPDATION = "application/policyUpdationStatus.v1+json";
	public static final String UPDATE_POLICY = "application/updatePolicy.v1+json";
	public static final String DELETE_POLICY = "application/deletePolicy.v1+json";
	public static final String POLICY_DELETE_STATUS = "application/policyDeleteStatus.v1+json";
	public static final String IMPORT_BLOCK_EXE_DETAILS = "application/importBlockExeDetails.v1+json";
	public static final String SOFTWARE_CATEGORIES = "application/softwareCategories.v1+json";
	public static final String CREATE_CATEGORY_STATUS = "application/createCategoryStatus.v1+json";
	public static final String CREATE_CATEGORY = "application/createCategory.v1+json";
	public static final String CATEGORY_DELETE_STATUS = "application/categoryDeleteStatus.v1+json";
	public static final String DELETE_CATEGORY = "application/deleteCategory.v1+json";
	public static final String CATEGORY_DETAILS = "application/categoryDetails.v1+json";
	public static final String UPDATE_CATEGORY_STATUS = "application/updateCategoryStatus.v1+json";
	/**
	 * These four subtypes all start with update, for example updateLicenseType, although the
	 * constant names do not.
	 */
	public static final String LICENSE_TYPE = "application/updateLicenseType.v1+json";
	public static final String ACCESS_TYPE = "application/updateAccessType.v1+json";
	public static final String CATEGORY = "application/updateCategory.v1+json";
	public static final String COMMENTS = "application/updateComment.v1+json";
	public static final String UNINSTALL = "application/softwareUninstall.v1+json";
	/**
	 * The subtype adds Enabled: helpDeskRequestEnabledStatus.
	 */
	public static final String HELP_DESK_REQUEST_STATUS = "application/helpDeskRequestEnabledStatus.v1+json";
	public static final String GET_CONFIGURE_ALERTS = "application/getConfigureAlerts.v1+json";
	/**
	 * The subtype is userDetails; the uac part of the name does not appear in the string.
	 */
	public static final String UAC_ALL_USERS = "application/userDetails.v1+json";
	/**
	 * This name holds the Status form, and the _CONTENT constant below holds the plain
	 * updateConfigureAlerts subtype.
	 */
	public static final String UPDATE_CONFIGURE_ALERTS = "application/updateConfigureAlertsStatus.v1+json";
	public static final String UPDATE_CONFIGURE_ALERTS_CONTENT = "application/updateConfigureAlerts.v1+json";
	public static final String MAIL_SERVER_ENABLED_STATUS = "application/mailServerEnabledStatus.v1+json";
	public static final String SMS_SETTINGS = "application/smsSettings.v1+json";
	public static final String TEMPLATE_DETAILS = "application/templateDetails.v1+json";
	public static final String MEDIUM_DETAILS = "application/mediumDetails.v1+json";
	public static final String ADD_FILE_SCAN_RULE = "application/addFileScanRule.v1+json";
	/**
	 * Same string as NEW_RULE_STATUS above, so file scan rule additions and metering rule
	 * additions share one media type.
	 */
	public static final String NEW_RULE_ADD_STATUS = "application/newRuleAddStatus.v1+json";
	public static final String FILE_SCAN_RULE_DETAILS = "application/fileScanRuleDetail.v1+json";
	public static final String ENABLE_FILE_SCAN_RULE = "application/enableFileScanRule.v1+json";
	public static final String DISABLE_FILE_SCAN_RULE = "application/disableFileScanRule.v1+json";
	public static final String DELETE_FILE_SCAN_RULE = "application/deleteFileScanRule.v1+json";
	public static final String UPDATE_FILE_SCAN_RULE = "application/updateFileScanRule.v1+json";
	public static final String GET_RULES = "application/getRules.v1+json";
	/**
	 * The subtype is singular, getRuleExtension, though the name is plural.
	 */
	public static final String GET_RULE_EXTENSIONS = "application/getRuleExtension.v1+json";
	/**
	 * Same string as PROHIBIT_UPDATE_STATUS; the two cannot be told apart by value.
	 */
	public static final String SCHEDULE_UPDATE_STATUS = "application/updateStatus.v1+json";
	public static final String UPDATE_SCHEDULE_VALUES = "application/updateScheduleValues.v1+json";
	public static final String NEXT_SCHEDULE_TIME  = "application/nextScheduledTime.v1+json";
	public static final String FILE_SCAN_CONFIGURED = "application/fileScanConfigured.v1+json";
	public static final String FILE_SCAN_DETAILS = "application/fileScanDetails.v1+json";
	public static final String SCAN_SETTINGS = "application/scanSettings.v1+json";
	public static final String IMPORT_COMPUTER_FIELDS = "application/importComputerFields.v1+json";
	/**
	 * UPDATE_CUSTOM_FIELDS and UPDATE_CUSTOM_FIELD differ by one letter in both name and subtype,
	 * so a typo silently selects the other type.
	 */
	public static final String UPDATE_CUSTOM_FIELDS = "application/updateCustomFields.v1+json";
	public static final String CUSTOM_FIELDS = "application/customFields.v1+json";
	public static final String UPDATE_CUSTOM_FIELD = "application/updateCustomField.v1+json";
	public static final String HARDWARE_DETAILS = "application/hardwareDetails.v1+json";
	public static final String AGENT_SETTINGS_UPDATE_STATUS = "application/agentSettingsUpdateStatus.v1+json";
	public static final String AGENT_SETTINGS = "application/agentSettings.v1+json";
	public static final String GENERATE_INVENTORY_HOME_SUMMARY = "application/generateInventoryHomeSummary.v1+json";
	public static final String SUMMARY_GENERATION_STATUS= "application/summaryGenerationStatus.v1+json";
	public static final String SOFTWARE_SUMMARY = "application/softwareSummary.v1+json";
	public static final String WARRANTIES = "application/warranties.v1+json";
	/**
	 * The subtype keeps the plural spelling recentlyInstalledSoftwares.
	 */
	public static final String RECENTLY_INSTALLED_SOFTWARES = "application/recentlyInstalledSoftwares.v1+json";
	public static final String AGENT_UPGRADE_INPROGRESS = "application/agentUpgradeInProgress.v1+json";
	public static final String USB_AUDIT_TRACKING_ENABLE_STATUS = "application/usbAuditTrackingEnableStatus.v1+json";
	public static final String USB_AUDIT_DATA_AVAILABILITY = "application/usbAuditDataAvailability.v1+json";
	public static final String USER_INFO = "application/userInfo.v1+json";
	public static final String GROUP_LIST = "application/groupList.v1+json";
	public static final String SERVICE_INFO = "application/serviceInfo.v1+json";
	public static final String SHARE_INFO = "application/shareInfo.v1+json";
	public static final String CERTIFICATE_STORE_SCAN_STATUS = "application/certificateStoreScanStatus.v1+json";
	/**
	 * ADD_PACKAGE_WINDOWS, FILES and DEPLOY_WINDOWS_SOFTWARE share words with the path constants
	 * ADD_PACKAGE, FILES and DEPLOY_WINDOWS_PATH in InvAPIPaths.
	 */
	public static final String ADD_PACKAGE_WINDOWS = "application/addPackageWindows.v1+json";
	public static final String FILES = "application/files.v1+json";
	public static final String CONFIG_DEPLOY_STATUS = "application/configDeployStatus.v1+json";	
	public static final String DEPLOY_WINDOWS_SOFTWARE = "application/deployWindowsSoftware.v1+json";	


}
