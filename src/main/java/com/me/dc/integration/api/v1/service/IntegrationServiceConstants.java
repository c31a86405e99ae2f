/*
 * String constants shared by the integration API: application identifiers, keys for settings,
 * request and response maps, and a few default values. The class has no state and no methods.
 * Every field is a static final String set from a literal, so Java treats each as a compile-time
 * constant and inlines it into callers. Changing a value therefore takes effect only in callers
 * that are recompiled against it.
 */
package com.me.dc.integration.api.v1.service;

public class IntegrationServiceConstants {
	/**
	 * Application identifiers. SDPIntegrationService passes APPNAME and ASSETEXPLORER as the
	 * application name to SolutionUtil.getServerSettings, so each value must match the name those
	 * settings are stored under.
	 */
	public static final String APPNAME = "HelpDesk";
	public static final String APPNAME_SDPOD = "HelpDeskOD";
	public static final String ASSETEXPLORER = "AssetExplorer";
	public static final String JIRA = "Jira";
	/**
	 * JIRA_CLOUD, SERVER_JIRA and CLOUD_JIRA hold three different strings. Comparisons must use
	 * the constant that the data was written with, because "jira_cloud" never equals "cloud".
	 */
	public static final String JIRA_CLOUD = "jira_cloud";
	public static final String JIRA_CLOUD_APPKEY = "com.medc.jira.desktopcentral";
	public static final String SERVER_JIRA = "server";
	public static final String CLOUD_JIRA = "cloud";
	public static final String SERVICENOW = "ServiceNow";
	/**
	 * The value is "ELA", not the constant's name. Anything matched against this constant sees
	 * only the literal.
	 */
	public static final String LOG360 = "ELA";
	public static final String UTF_8 = "UTF-8";
	public static final String HAVE_PERMISSION = "havePermission";
	public static final String BSPAPPLICATION = "BrowserSecurityPlus";

	/**
	 * Key names for settings and request maps. The literal, not the constant name, is the actual
	 * key. For example, AUTHENTICATION_KEY looks up "apiKey".
	 */
	public static final String APPLICATIONNAME = "applicationName";
	public static final String IS_ENABLED = "isEnabled";
	public static final String IS_SGC_ENABLED = "isSGCEnabled";
	public static final String IS_SAM_ENABLED = "isSamEnabled";
	public static final String SERVER_URL = "serverURL";
	public static final String AUTHENTICATION_KEY = "apiKey";
	public static final String INSTALLATION_TYPE = "installationType";
	public static final String SKIP_AUTHENTICATION = "skipAuthentication";
	/**
	 * A value stored under AUTHENTICATION_TYPE is expected to be one of the three literals that
	 * follow: "apikeyAuthentication", "accountAuthentication" or "none".
	 */
	public static final String AUTHENTICATION_TYPE = "authenticationType";
	public static final String APIKEY_AUTHENTICATION_TYPE = "apikeyAuthentication";
	public static final String ACCOUNT_AUTHENTICATION_TYPE = "accountAuthentication";
	public static final String NO_AUTHENTICATION = "none";
	public static final String USER_NAME = "userName";
	public static final String PASSWORD = "passWord";
	public static final String INV_ENABLED = "invEnabled";
	public static final String MDM_INV_ENABLED = "mdmInvEnabled";
	public static final String RDS_ENABLED = "rdsEnabled";
	public static final String TEMPLATE_ENABLED = "templateEnabled";
	public static final String ASSET_DEL_OPTION_ENABLED = "assetDelEnabled";
	public static final String ASSET_DEL_OPTION_VALUE = "assetDelValue";
	public static final String ASSET_DEL_STATUS_ID = "assetDelStatusID";
	public static final String ASSET_DEL_STATUS_NAME = "assetDelStatusName";
	public static final String ASSET_DEL_SDPOD = "sdpodAssetId";
	/**
	 * Holds the same string as ASSET_DEL_STATUS_NAME, so both constants address one map key, and
	 * writing through one overwrites the other.
	 */
	public static final String SDP_ASSET_DEL_NAME_VALUE = "assetDelStatusName";
	public static final String MDMASSET_DEL_OPTION_ENABLED = "mdmAssetDelEnabled";
	public static final String IS_ASSET_DEL_STATUS_DELETED = "isAssetDelStatusDeleted";
	public static final String IS_MDM_ASSET_DEL_STATUS_DELETED = "isMdmAssetDelStatusDeleted";
	public static final String IS_MDM_ASSET_DEL_STATUS_MANDATED = "isMdmAssetDelStatusMandated";
	public static final String IS_MDM_ASSET_DISPOSE_STATUS_DELETED = "isMdmAssetDisposeStatusDeleted";
	public static final String IS_MDM_ASSET_DISPOSE_STATUS_MANDATED = "isMdmAssetDisposeStatusMandated";
    public static final String OWNERSHIP_REQUIRED = "ownershipRequired";

	public static final String IS_ASSET_DEL_STATUS_MANDATED = "isAssetDelStatusMandated";
	public static final String MDMASSET_DISPOSE_OPTION_ENABLED = "mdmAssetDisposeEnabled";
	public static final String MDMASSET_DEL_OPTION_VALUE = "mdmAssetDelValue";
	public static final String MDMASSET_DISPOSE_OPTION_VALUE = "mdmAssetDisposeValue";
	/**
	 * DISPOSED and DISPOSED_DEFAULT_VALUE differ only in case, so an equals check tells them apart
	 * and an equalsIgnoreCase check does not. DISPOSED_DEFAULT_ID is a String, so it must be
	 * compared as text rather than as a number.
	 */
	public static final String DISPOSED = "DISPOSED";
	public static final String DISPOSED_DEFAULT_VALUE = "Disposed";
	public static final String DISPOSED_DEFAULT_ID = "5";
	/**
	 * Lower-case action words. They are distinct from the upper-case DISPOSED value above.
	 */
	public static final String DISPOSE = "dispose";
	public static final String DELETE = "delete";
	public static final String MDM_ASSET_DEL_NAME_VALUE = "mdmAssetDelStatusName";
	public static final String MDM_ASSET_DISPOSE_NAME_VALUE = "mdmAssetDisposeStatusName";
	public static final String USERMAPPING_VALUE = "userMappingValue";
	public static final String MDMUSERMAPPING_VALUE = "mdmUserMappingValue";
	public static final String TEMPLATE_OPTION_VALUE = "templateOptionValue";
	public static final String INV_FEATURES = "invFeatures";
	public static final String MDM_INV_FEATURES = "mdmInvFeatures";
	public static final String CONFIG_FEATURES = "configFeatures";
	public static final String SDP_REQUEST_TEMPLATE = "SDPRequestTemplate";
	/**
	 * In these keys the value repeats the constant name exactly, unlike the camelCase keys
	 * elsewhere in the class.
	 */
	public static final String SERVICENOW_ASSET_DATA = "SERVICENOW_ASSET_DATA";
	public static final String SERVICENOW_USERMAPPING = "SERVICENOW_USERMAPPING";
	public static final String SERVICENOW_USERMAPPING_CRITERIA = "SERVICENOW_USERMAPPING_CRITERIA";
	public static final String SERVICENOW_SOFTWARE_USAGE = "SERVICENOW_SOFTWARE_USAGE";

 public static final String SDPOD_SWTYPE_POST = "swTypePost";
	public static final String TYPE_OF_REQUEST = "GET_REQUEST";

	/**
	 * The values are spelled independently of the constant names. Readers and writers must share
	 * these constants rather than retype the strings, or lookups will miss.
	 */
	public static final String SDP_ENABLED = "sdpEnaled";
	public static final String SDPOD_ENABLED = "sdpodEnabled";
	public static final String AE_ENABLED = "aeEanbled";

	public static final String DISABLEALL_ENABLED = "disableAllEnabled";
	public static final String HTR_ENABLED = "htrEnabled";
	public static final String SW_ENABLED = "swEnabled";
	public static final String INV_HTR_ENABLED = "invHtrEnabled";
	public static final String HTR_FEATURES = "htrFeatures";
	public static final String MAIL_ENABLED = "mailAddressEnabled";
	public static final String PROHIBIT_FEATURES = "prohibitSWFeatures";
	public static final String SW_FEATURES = "swFeatures";
	public static final String MAIL_ADDRESS = "mailAddress";
	public static final String MAIL_FEATURES = "mailFeatures";
	public static final String TEMPLATE_IS_DELETED = "isDeleted";
	public static final String TEMPLATE_IS_MANDATED = "isMandated";
	public static final String SERVICE_APPLICABLE = "serviceApplicable";
	public static final String DEFAULT_TEMPLATE = "Default Request";
	/**
	 * These keys use an upper-case style, unlike the camelCase MAIL_ENABLED and MAIL_ADDRESS keys
	 * above, so the two pairs never collide.
	 */
	public static final String SDP_MAIL_ENABLED="MAIL_ENABLED";
	public static final String SDP_MAIL_ADDRESS="MAIL_ADDRESS";
	public static final String SOFTWARE_USAGE = "softwareUsage";
	/**
	 * checkHtrAlert uses SHOW_SEND_REQ_MENU as a key into agent settings Properties and casts the
	 * value it finds to Boolean.
	 */
	public static final String SHOW_AGENT_TRAYICON = "SHOW_AGENT_TRAYICON";
	public static final String SHOW_SEND_REQ_MENU = "SHOW_SEND_REQ_MENU";
	public static final String SHOW_HELP_DESK_IN_AGENT_TRAY = "showHelpDeskInAgentTray";
	public static final String SHOW_HELP_DESK_ERR_MSG = "showHelpDeskErrMsg";
	public static final String MAIL_SERVER_NOT_CONFIGURED = "mailServerNotConfigured";
	public static final String EMAIL_SUFFIX = "emailSuffix";
	public static final String SUBJECT_PREFIX = "subjectPrefix";
	public static final String IMAGE_TYPE = "imageType";
	public static final String ENABLE_FROM_ADDR = "enableFromAddr";
 public static final String VIDEO_TYPE = "videoType";
	public static final String VIDEO_MAX_AGE = "videoMaxAge";
	public static final String ATTACH_LIMIT = "attachLimit";
	public static final String VIDEO_DETAILS = "videoDetails";
	public static final String FIRST_TIME_ENABLE = "firstTimeEnable";
	public static final String DISCLAIMER_INFO = "disclaimerinfo";
	
	/**
	 * Default values. DEFAULT_VIDEO_TYPE is held as the String "2", not as an int.
	 */
	public static final String DEFAULT_IMAGE_TYPE = "png";
	public static final String DEFAULT_VIDEO_TYPE = "2";

	public static final String TEMPLATE_ID = "template_id";
	public static final String TO_ADDRESS = "toAddress";
 /**
  * checkHtrAlert passes HELP_DESK_MODULE_NAME as the module name to SettingsUtil.getEmailAddress.
  */
 public static final String HELP_DESK_MODULE_NAME = "HELP_DESK";
	
	/**
	 * CW_* constants and the two mapped-ID keys make up a separate group of setting names. Most of
	 * their values equal their names.
	 */
	public static final String CW_OD = "CW_OD";
	public static final String CW_MANAGE = "connectwiseManage";
	public static final String CW_MANAGE_ENABLED = "CW_MANAGE_ENABLED";
	public static final String CW_EC_LICENSE_STATUS_AT_ENABLE = "CW_EC_LICENSE_STATUS_AT_ENABLE";
	public static final String CW_ASSET_DATA = "CW_ASSET_DATA";
	public static final String CW_HTR_REQUESTS = "CW_HTR_REQUESTS";
	public static final String CW_ASSET_DELETE_OPTION = "CW_ASSET_DELETE_OPTION";
	public static final String CW_CUSTOM_ASSET_MATCH_CONDITIONS = "CW_CUSTOM_ASSET_MATCH_CONDITIONS";
	public static final String CW_ASSET_DELETE_STATUS_ID = "CW_ASSET_DELETE_STATUS_ID";
	public static final String CW_ASSET_DELETE_STATUS_NAME = "CW_ASSET_DELETE_STATUS_NAME";
	public static final String MAPPED_CUSTOMER_ID = "mappedCustomerID";
	public static final String MAPPED_RESOURCE_ID = "mappedResourceID";
	
	/**
	 * SUCCESS and FAILURE are values stored under the STATUS key. STATUS_MESSAGE names the key
	 * "message", which carries text such as APIKEY_GENERATE_SUCCESS.
	 */
	public static final String SUCCESS = "success";
	public static final String FAILURE  = "failure";
	public static final String STATUS_MESSAGE = "message";
	public static final String STATUS = "status";
	public static final String APIKEY_GENERATE_SUCCESS = "APIKEY generated successfully";
	public static final String ALL_FEATURES_DISABLED = "allFeaturesDisabled";
	/**
	 * java.net.URL lower-cases the protocol, so this value can be compared directly with
	 * URL.getProtocol().
	 */
	public static final String HTTPS_PROTOCOL = "https";
	public static final String ERROR_MSG = "errorMsg";

}
