/*
 * Gathers the string keys, client route fragments and numeric codes that the security settings
 * code uses in its maps and responses, so every reader and writer spells them the same way.
 * Lookups compare exact strings, so constants that share a value, such as NOTIFY_BUTTON_TEXT and
 * BUTTON_TEXT, address the same map entry. Route constants are hash fragments, and some carry
 * query parameters naming a tab or a setting.
 */
package com.me.ems.framework.securitysettings.api.core;

public class SecuritySettingsConstants {
	/**
	 * Ten codes in two runs of five: 93001 to 93005 and 92001 to 92005.
	 */
	public static final int[] sslErrorCodes = {93001, 93002, 93003, 93004, 93005, 92001, 92002, 92003, 92004, 92005};
	/**
	 * Three status values for certificate sync: 0, 1 and 2.
	 */
	public static final int[] sslCertSyncStatusCode = { 0, 1, 2 };
	public static final int[] certSyncFailureErrorCode = { 8002, 8003, 8004 };
	public static final String SECURITYLOGGER = "SecurityLogger";
	public static final String IMPORTCERTIFICATELOGGER = "ImportCertificateLogger";
	public static final String CUSTOMER_HEADER = "X-Customer";
	/**
	 * Map keys for the customer ID and the user name, distinct in value from the CUSTOMER_HEADER
	 * header name.
	 */
	public static final String CUSTOMER_ID = "customerID";
	public static final String USER_NAME = "userName";
	
	// security settings api
	public static final String STATUS_CODE = "statusCode";
	public static final String STATUS_MESSAGE = "statusMessage";
	/**
	 * The basic, advanced and overall secure percentages each have their own key, so all three can
	 * sit in one map.
	 */
	public static final String BASIC_SETTINGS_SECURE_PERCENTAGE = "basicSettingsSecurePercentage";	
	public static final String ADVANCED_SETTINGS_SECURE_PERCENTAGE = "advancedSettingsSecurePercentage";
	public static final String SECURE_PERCENTAGE = "securePercentage";
	public static final String SECURITY_SETTING = "securitySetting";
	public static final String IS_BASIC_SETTINGS_CONFIGURED = "isBasicSettingsConfigured";

	public static final String BASICS_SECURITY_SETTINGS_DETAILS = "basicSecuritySettingsDetails";
	public static final String ADVANCED_SECURITY_SETTINGS_DETAILS = "advancedSecuritySettingsDetails";
	public static final String IS_DEFAULT_ADMIN_DISABLED = "isDefaultAdminDisabled";
	public static final String IS_HTTPS_LOGIN_ENABLED = "isHttpsLoginEnabled";
	public static final String IS_TLS_ENABLED = "isTLSEnabled";
	public static final String IS_INSECURE_COMMUNICATION_DISABLED = "isInsecureCommunicationDisabled";
	public static final String IS_ENABLE_EMM = "isEnableEMM";
	public static final String IS_UNAPPLIED_SF_PRESENT = "isUnappliedSfPresent";
	public static final String IS_THIRD_PARTY_CERTIFICATE_USED = "isThirdPartyCertificateUsed";
	public static final String IS_SECURE_GATEWAY_SERVER_USED = "isSecureGatewayServerUsed";
	public static final String IS_TWO_FACTOR_ENABLED = "isTwoFactorEnabled";
	public static final String NO_OF_TECH_BUY = "noOfTechBuy";
	public static final String PROXY_CONFIGURED_DS_COUNT = "proxyConfiguredDSCount";
	public static final String IS_PASSWORD_POLICY_ENABLED = "isPasswordPolicyEnabled";
	
	/**
	 * The value is "isSecurityAdvisoryEnabled", although the constant name says MAIL_ENABLED.
	 */
	public static final String SECURITY_ADVISORY_MAIL_ENABLED = "isSecurityAdvisoryEnabled";
	public static final String OFFLINE_SECURITY_ADVISORY_STATUS = "offlineSecurityAdvisoryStatus";
	
	/**
	 * Three separate flags for redirection, icon and message, so each can be set independently of
	 * the others.
	 */
	public static final String IS_REDIRECTION_NEEDED = "isRedirectionNeeded";
	public static final String IS_SECURITY_ICON_NEEDED = "isSecurityIconNeeded";
	public static final String IS_SECURITY_MSG_NEEDED = "isSecurityMsgNeeded";
	public static final String SECURITY_ADVICES = "securityAdvices";
	
	public static final String IS_EXPORT_AVAILABLE = "isExportAvailable";
	
	/**
	 * Keys for the stored dates of the last redirection, the icon addition and the basic settings
	 * configuration.
	 */
	public static final String LAST_SECURITY_REDIRECTION = "lastSecurityRedirection";
	public static final String SECURITY_ICON_ADDED_DATE = "securityIconAddedDate";
	public static final String BASIC_SETTINGS_CONFIGURED_DATE = "basicSettingsConfiguredDate";
	
	public static final String NO_OF_DAYS_TO_CONFIGURE_BASIC_SETTINGS = "noOfDaysToConfigureBasicSettings";
	
	
	// *Advices
	public static final String SECURITY_ADVISORY_CODE = "securityAdvisoryCode";
	/**
	 * Spelled "showRestartMessage". SHOW_RESTART_MSG below has a different value, so the two never
	 * address the same entry.
	 */
	public static final String SHOW_RESTART_MESSAGE = "showRestartMessage";
	public static final String NOTIFY_NAME = "notifyName";
 	public static final String ADVICE_TITLE = "adviceTitle";
 	public static final String ADVICE_MSG = "adviceMsg";
 	public static final String IMAGE_NAME = "imageName";
 	public static final String ME_TRACK_PARAM_NAME = "meTrackParamName";
 	public static final String ACTION_TYPE = "actionType";
 	public static final String NOTIFY_ACTIONS = "notifyActions";
 	public static final String REDIRECT = "redirect";
	/**
	 * Same value as BUTTON_TEXT, and NOTIFY_BUTTON_APPEARANCE matches BUTTON_APPEARANCE, so either
	 * constant of each pair reads the same entry.
	 */
	public static final String NOTIFY_BUTTON_TEXT = "text";
	public static final String NOTIFY_BUTTON_APPEARANCE = "appearance";
	public static final String NOTIFY_ORDER = "notifyOrder";
	public static final String ACTION = "action";
	public static final String REDIRECT_LINK = "redirectLink";
	/**
	 * Hash route fragment. ENABLETC_URL extends the same route with a settingNames query
	 * parameter.
	 */
	public static final String SECURITY_SETTINGS_URL ="#admin/rmmMainLayout#/rmm/admin/general-settings/security-settings";
	public static final String HIGHLIGHT_SETTINGS = "highlightSettings";
	public static final String IS_CUSTOM_MSG = "isCustomMsg";
	
	//* Advices code 'SAC' Security Advisory Code
	public static final String AUTO_ENFORCE_TIME_MSG = "autoEnforceTimeMsg";
	public static final String SHOW_RESTART_MSG = "showInsecureCommRestartMsg";
	public static final String ADVISORY_STATUS = "advisoryStatus";
	public static final String CONFIGURE_SGS = "configureSgs";
	public static final String CANCEL = "cancel";
	public static final String SKIP = "skip";
	public static final String PRIMARY = "primary";
	public static final String BUTTON_TEXT = "text";
	public static final String BUTTON_APPEARANCE = "appearance";
	/**
	 * Same route base as NAT_MODIFY_URL, with an activeTab query parameter added.
	 */
	public static final String SGS_TAB_URL = "#admin/rmmMainLayout#/rmm/admin/general-settings/nat-settings?activeTab=sgsSettings";
	/**
	 * Advisory codes run from SAC000 to SAC004, one per constant, and compare as exact strings.
	 */
	public static final String ALL_SECURITY_CONFIGURED_CODE = "SAC000";
	public static final String TWF_CODE = "SAC001";
	public static final String REMOVE_DEFAULT_ADMIN_CODE = "SAC002";
	public static final String SECURE_LOGIN_CODE = "SAC003";
	public static final String THIRD_PARTY_CERT_CODE = "SAC004";
	public static final String IS_SHARE_LOCKED = "isShareLocked";
	public static final String IS_CLIENT_CERT_AUTH_ENABLED = "isClientCertAuthEnabled";
	/**
	 * These key values differ in wording from their constant names, for example
	 * "isSecureHttpsEnabled" and "httpsEnforceStarted", so a text search for a key must use the
	 * value.
	 */
	public static final String IS_SECURE_COMMUNICATION_ENABLED = "isSecureHttpsEnabled";
	public static final String IS_SECURE_COMM_ENFORCE_STARTED = "httpsEnforceStarted";
	public static final String SECURE_COMM_ENFORCE_PENDING_DAYS = "httpsEnforcePendingDays";
	public static final String SECURE_COMM_ENABLED_MODE = "httpsEnabledMode";
	public static final String IS_CENTRAL_SERVER_UPGRADED = "isCentralServerUpgraded";
	public static final String IS_EOS_ANNOUNCED = "isEOSAnnounced";
	public static final String IS_SECURITY_FIX_AVAILABLE = "isSecurityFixAvailable";
	public static final String SERVICE_PACK_URL = "servicePackUrl";
	
	/**
	 * The values use "Approve" while the constant names say "APPROVED".
	 */
	public static final String IS_SILENT_UPDATE_AUTO_APPROVED_ENABLED = "isSilentUpdateAutoApproveEnabled";
	public static final String IS_EMERGENCY_UPDATE_AUTO_APPROVED_ENABLED = "isEmergencyUpdateAutoApproveEnabled";
	// sgs settings
	public static final int SUCCESS = 0;
	public static final int WAN_MISMATCH = 1;
	public static final int ERROR = 2;
	public static final int RESTART = 3;
	public static final int SGS_NOT_REACHABLE = 4;

	//ss mail
	public static final Long SUMMARY_REPORT_ID = 4501L;
	/**
	 * Each failure reason has its own key, split between scheduler failures and export failures.
	 */
	public static final String SS_SCHEDULER_FAIL_MAIL_CONFIGURE = "SSNotifySchedulerFail_MailConfig";
	public static final String SS_SCHEDULER_FAIL_EMPTY_TO_ADDRESS = "SSNotifySchedulerFail_EmptyToAddress";
	public static final String SS_SCHEDULER_FAIL_HEADLESS_CHROME_UNAVAILABLE = "SSNotifySchedulerFail_UnAvailChrome";
	public static final String SS_SCHEDULER_FAIL_UNKNOWN = "SSNotifySchedulerFail_Unknown";
	public static final String SS_EXPORT_FAIL_HEADLESS_CHROME_UNAVAILABLE = "SSExportFail_UnAvailChrome";
	public static final String SS_EXPORT_FAIL_UNKNOWN = "SSExportFail_Unknown";
	public static final String SS_REPORT_NEED = "SecuritySummaryReportNeed";
	public static final String SS_REPORT_PERMANENT_DISABLE = "DisableSecuritySummaryMailPermanently";
	public static final String SS_PROBE_ID = "SecuritySummaryProbeID";
	
	//*MagicEraser Notification
	public static final String SSL_DISTRIBUTION_STATUS = "CertificateDistribution";
	/**
	 * This and CERTSYNC_VIEW_URL hold the same route, so either leads to the same page.
	 */
	public static final String MANAGESSL_TAB_URL = "#admin/rmmMainLayout#/rmm/admin/general-settings/import-ssl-certificates";
	public static final String CERTSYNC_VIEW_URL = "#admin/rmmMainLayout#/rmm/admin/general-settings/import-ssl-certificates";
	
	public static final String NATMismatch = "NAT_Mismatch";
	public static final String NAT_MODIFY_URL = "#admin/rmmMainLayout#/rmm/admin/general-settings/nat-settings";
	
	//*distribute TC
	public static final String ENABLE_TC = "Enable TC";
	public static final String DISTRIBUTE_ENTERPRISE_CERT = "distributeAndEnableTC";
	/**
	 * Its settingNames value equals ENABLE_STRICT_HTTPS_COMM, so the two must change together.
	 */
	public static final String ENABLETC_URL = "#admin/rmmMainLayout#/rmm/admin/general-settings/security-settings?settingNames=isStrictHttpsCommEnabled";
	public static final String IS_TC_TO_BE_ENABLED = "isTCToBeEnabled";
	public static final String LINK = "link";
	public static final String ENABLE_STRICT_HTTPS_COMM = "isStrictHttpsCommEnabled";
	public static final String IS_TC_UPDATE_SAFE = "isTCUpdateSafe";
	/**
	 * Numeric codes held as strings, so they are compared with equals against string values, not
	 * as ints.
	 */
	public static final String ENTERPRISE_CERT_FOUND_AFTER_PPM = "80089";
	public static final String NONENTERPRISE_CERT_FOUND_AFTER_PPM = "80090";
	public static final String ENABLE_TC_AFTER_UPGRADE_SCHEDULER = "enableTCAfterUpgradeScheduler";
	public static final String CERTIFICATE_DISTRIBUTION_SCHEDULER = "CertificateDistributionScheduler";
	public static final String DISTRIBUTION_NOTIFICATION_SCHEDULER = "DistributeNotificationScheduler";
	/**
	 * The value is spelled "enableAgentServerDefaultTC", unlike the constant name.
	 */
	public static final String ENABLE_AGENT_SEREVR_DEFAULT_TC = "enableAgentServerDefaultTC";
	public static final String SKIP_TC_ENFORCEMENT = "skipTCEnforcementBasedOnLicenseCount";
	/**
	 * Upper-case value with underscores, unlike the camel-case keys above.
	 */
	public static final String FILE_WITH_UNKNOWN_COMP_TYPE = "FILE_COUNT_WITH_UNKNOWN_COMPRESSION_TYPE";
}
