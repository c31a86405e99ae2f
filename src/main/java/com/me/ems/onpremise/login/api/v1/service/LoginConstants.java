/*
 * Holds the string names used by the login service and mobile app endpoints as map keys and
 * request attributes. It also holds a few fixed values such as store addresses and status words.
 * All are compile-time String constants, so javac copies their values into every class that uses
 * them. Changing a value means recompiling those classes, and any client still reading the old key
 * will no longer find it.
 */
package com.me.ems.onpremise.login.api.v1.service;

/**
 * Static constants only; nothing here is computed at runtime.
 */
public class LoginConstants {

	// request attribute string
	public static final String IS_AWS = "isAWS";
	public static final String IS_DEMO_MODE = "isDemoMode";
	public static final String IS_RESTRICTED_LOGIN = "isRestrictedLogin";
	public static final String AWS_DETAILS = "awsDetails";
	public static final String DEMO_DETAILS = "demoDetails";
	/**
	 * The stored key is the short value idpc rather than the constant's name, so payloads and
	 * attributes must be searched for that value.
	 */
	public static final String IS_DEFAULT_PASSWORD_CHANGED = "idpc";
	public static final String INSTANCE_ID_LINK = "instanceIDLink";
	public static final String LOCALES = "locales";
	public static final String IS_TFA_ENABLED = "isTFAEnabled";
	public static final String OTP_TIMEOUT = "otpTimeout";
	public static final String AUTH_TYPE = "authType";
	public static final String COPYRIGHTS_PROPS = "copyRightsProps";
	public static final String LICENSE_TYPE = "licenseType";
	public static final String IS_SAML_ENABLED = "isSamlEnabled";
	public static final String IDP_NAME = "idpName";
	public static final String SAML_LINK = "samlLink";
	
	//Two Factor Authentication
	public static final String TFA_DETAILS = "tfaDetails";
	/**
	 * Container keys for the details of each sign-in method, of the same kind as TFA_DETAILS just
	 * above.
	 */
	public static final String SAML_DETAILS = "samlDetails";
	public static final String OAUTH_DETAILS = "oauthDetails";
	/**
	 * Per-app keys for authenticator apps, written as camelCase names.
	 */
	public static final String ZOHO_ONE_AUTH = "zohoOneAuth" ;
	public static final String GOOGLE_AUTH = "googleAuth";
	public static final String MICROSOFT_AUTH = "microsoftAuth";
	public static final String DUO_AUTH = "duoAuth";
	/**
	 * From here through the last app-store entry, the constants hold full store addresses rather
	 * than key names, so they are meant to be sent as values.
	 */
	public static final String ZOHO_ONE_AUTH_PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.zoho.accounts.oneauth";
	public static final String GOOGLE_AUTH_PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2";
	public static final String MICROSOFT_AUTH_PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.azure.authenticator";
	public static final String DUO_AUTH_PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.duosecurity.duomobile";
	public static final String ZOHO_ONE_AUTH_APP_STORE_LINK = "https://apps.apple.com/in/app/zoho-oneauth-authenticator/id1142928979";
	public static final String GOOGLE_AUTH_APP_STORE_LINK = "https://apps.apple.com/in/app/google-authenticator/id388497605";
	public static final String MICROSOFT_AUTH_APP_STORE_LINK = "https://apps.apple.com/app/microsoft-authenticator/id983156458";
	public static final String DUO_AUTH_APP_STORE_LINK = "https://apps.apple.com/us/app/duo-mobile/id422663827";
	/**
	 * From here on the constants are key names again.
	 */
	public static final String ANDROID_LINK = "androidLink";
	public static final String IOS_LINK = "iosLink";
	public static final String SAMPLE_APPS = "sampleApps";
	
	public static final String NAME = "name";
	public static final String LOGO_IMAGE = "logoImage";
	public static final String PRODUCT_LINK = "productLink";
	public static final String MOBILE_APPS = "mobileApps";
	 
	public static final String ARCHITECTURE_LINK = "architectureLink";
	public static final String FEATURE_LINK = "featureLink";
	public static final String HELP_LINK = "helpLink";
	
	public static final String CARE_NUMBERS = "careNumbers";
	public static final String PRODUCT_DETAILS = "productDetails";
	
	public static final String FLASH_SHOW_STATUS = "flashShowStatus";
	public static final String UPDATE_DETAILS = "updateDetails";
	public static final String MESSAGE = "message";
	public static final String TITLE = "title";
	public static final String LINK = "link";
	
	//Edition variables
	public static final String SIGNUP = "signUp";
	public static final String PRODUCT_WEBSITE = "productWebsite";
	public static final String COMPARE_EDITIONS = "compareEditions";
	public static final String GET_QUOTE_LINK = "getQuoteLink";
	public static final String SUPPORT_MAIL = "supportMail";
	public static final String REQUEST_PERSONAL_DEMO = "requestPersonalDemo";
	
	public static final String DOMAIN_LIST = "domainList";
	public static final String PRODUCT_CODE = "productCode";
	public static final String DEFAULT_DOMAIN_SELECT = "defaultDomainSelect";
	/**
	 * A short key, like idpc above, whose value differs from the constant's name.
	 */
	public static final String AD_AUTH_CLASS = "adc";
	
	public static final String ANDROID_QR_CODE = "androidQrCode";
	public static final String IOS_QR_CODE = "iosQrCode";
	public static final String PRODUCT_DESCRIPTION = "productDescription";
	public static final String FLASH_MSG = "flashMsg";
													
	public static final String ICON = "icon";
	public static final String STORE_LINK = "storeLink";
	
	public static final String BODY_IMAGE = "bodyImage";
	public static final String PRODUCT_LOGO = "productLogo";
	public static final String PRODUCT_CAPTION = "productCaption";
	public static final String RELATED_PRODUCT_DETAILS = "relatedProductDetails";
	public static final String CACHE_NUM = "cacheNum";
	public static final String CLEAR_CACHE_MSG = "clearCacheMsg";
	public static final String USER_EMAIL_ID = "userEmailId";
	public static final String LOGIN_STATUS = "loginStatus";
	/**
	 * SUCCESS and FAILED hold lowercase words that read as values rather than key names. A
	 * comparison with equals against them is case-sensitive.
	 */
	public static final String SUCCESS = "success";
	public static final String FAILED = "failed";
	public static final String ERROR_MSG = "errorMsg";
	public static final String ERROR_CODE= "errorCode";
	public static final String BUILD_NUMBER = "buildNumber";
	public static final String READ_KB = "readKB";
	public static final String FACEBOOK_LINK = "facebookLink";
	public static final String TWITTER_LINK = "twitterLink";
	public static final String USER_COMMUNITY_LINK = "userCommunityLink";
	public static final String KNOWLEGDE_BASE_LINK = "knowledgeBaseLink";
	public static final String RESET_PWD_LINK = "resetPwdLink";
	public static final String LINKS = "links";
	public static final String DOWNLOAD = "download";
	public static final String VIDEO_REPOSITORY = "videoRepository";
	public static final String FEATURE_LINKS = "featureLinks";
	public static final String GET_QUOTE = "getQuote";
	public static final String TITLE_DESCRIPTION = "titleDescription";
	public static final String DESCRIPTION = "description";
	public static final String USER_ROLE_DETAILS = "userRoleDetails";
	public static final String USERNAME = "username";
	public static final String ROLES = "roles";
	public static final String RECOGNISED_BY = "recognisedBy";
	public static final String MARKETING_DATA = "marketingData";
	public static final String CODE = "code";
	/**
	 * The only value written entirely in upper case; the other keys use camelCase.
	 */
	public static final String DID = "DID";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String PRODUCT_THEME = "productTheme";
	//Mobile app string
	public static final String AUTH_TOKEN = "authToken";
	/**
	 * AUTH_TOKEN and TEMP_AUTH_TOKEN are distinct keys, so code reading one will not see a value
	 * stored under the other.
	 */
	public static final String TEMP_AUTH_TOKEN = "tempAuthToken";
	public static final String STATUS = "status";
	public static final String HOME_PAGE_URL = "homePageUrl";

	/**
	 * Both auth type values are short lowercase words, not key names.
	 */
	public static final String GOOGLE_APP_AUTH_TYPE = "googleApp";
	public static final String MAIL_AUTH_TYPE ="mail";
	public static final String RESTRICT_PASSWORD_PROMPT = "restrictPasswordPrompt";
	/**
	 * The value resetPasswordLink differs from RESET_PWD_LINK's resetPwdLink, so the two are
	 * separate keys.
	 */
	public static final String LOGIN_RESET_PASSWORD_LINK = "resetPasswordLink";
	/**
	 * The key tfaKbLink is shorter than the constant's name suggests.
	 */
	public static final String TFA_TROUBLESHOOTING_LINK = "tfaKbLink";
}
