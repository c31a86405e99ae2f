/*
 * Shared constants for posting data to a remote form service: integer result codes, error message
 * texts, endpoint and credential settings, and the string keys and parameter names that requests
 * and responses use. Callers read the static fields directly, since the class cannot be
 * instantiated.
 */
package com.me.devicemanagement.framework.server.util;

public class CreatorConstants {

    /**
     * Throwing here blocks instantiation even when the private constructor is reached through
     * reflection.
     */
    private CreatorConstants(){
        throw new IllegalStateException("Utility class");
    }
    /**
     * Codes from 2 down to 0 tell what kind of data was posted, with 0 meaning nothing was; codes
     * -1 to -5 report failures before or during the post.
     */
    public static final int MULTIPART = 2;
    public static final int MULTI_RECORD = 1;
    public static final int NO_DATA_POSTED = 0;
    public static final int ACCESS_TOKEN_GENERATION_FAILURE = -1;
    public static final int INVALID_PRIVATELINK = -2;
    public static final int API_POST_FAILURE = -3;
    public static final int INSUFFICENT_DATA = -4;
    public static final int INVALID_API_TYPE = -5;
    /**
     * These service-side status values (1030, 2899, 3000) lie outside the local range -5 to 2, so
     * one int can carry either kind without a clash.
     */
    public static final int API_SUCCESS = 3000;
    public static final int API_ACCESS_TOKEN_FAILURE = 1030;
    public static final int API_PRIVATELINK_FAILURE = 2899;
    public static final String INSUFFICENT_DATA_ERROR = "Data to be posted not set.";
    /**
     * The {0} is a java.text.MessageFormat-style placeholder for the rejected API type.
     */
    public static final String INVALID_API_TYPE_ERROR = "Invalid API type passed: {0}";
    
    public static final String CREATOR_FORM_PRIVATE_LINKS = "CreatorFormPrivateLinks";
    public static final String METRACKING_CONFIG_FILENAME = "metrack_config.properties";
    public static final String CREATOR_REFRESH_TOKEN = "YOUR_REFRESH_TOKEN";
    public static final String CREATOR_CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CREATOR_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final String CREATOR_API_BASE = "https://creator.zoho.com/api/v2/";
    public static final String CREATOR_V2_PUBLISH_API_BASE = "https://creator.zoho.com/publishapi/v2/";
    public static final String CREATOR_API_POST_REFRESH_TOKEN = "https://accounts.zoho.com/oauth/v2/token";
    
    public static final String POST = "POST";
    public static final String DATA = "data";
    public static final String FORM_LINK_NAME = "formLinkName";
    public static final String APP_LINK_NAME = "appLinkName";
    public static final String ZC_OWNER_NAME = "zcOwnerName";
    public static final String PRIVATE_LINK = "privatelink";
    public static final String REPORT_LINK_NAME = "reportLinkName";
    public static final String REPORT_CRITERIA = "criteria";
    public static final String OAUTH_PROPS = "oauthProps";
    /**
     * These four names match the OAuth 2 form fields of a refresh-token grant request.
     */
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String GRANT_TYPE = "grant_type";
    public static final String RETRY = "retry";
    public static final String AUTHORIZATION = "Authorization";
    public static final String FILE_DATA = "file_data";
    public static final String FILE_PATH = "file_path";
    public static final String CONTENT_TYPE = "content_type";
    public static final String API_URL = "api_url";
    /**
     * These two names match the fields of a standard OAuth 2 token response.
     */
    public static final String ACCESS_TOKEN = "access_token" ;
    public static final String EXPIRES_IN = "expires_in";
    
    public static final String NOT_APPLICABLE = "na";
}
