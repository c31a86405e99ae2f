/*
 * Names the header keys and JSON field names used to send raw push notifications and to read the
 * replies to token and push requests.
 */
package com.me.mdm.core.windows.notificationservice;

public class WnsRequestResponseConstants {

    /**
     * Response header names are all lowercase because the push client lowercases the whole header
     * text before looking keys up, so a mixed-case key here would never match.
     */
    public static final String X_WNS_DEBUG_TRACE = "x-wns-debug-trace";
    public static final String X_WNS_DEVICECONNECTIONSTATUS = "x-wns-deviceconnectionstatus";
    public static final String X_WNS_ERROR_DESCRIPTION = "x-wns-error-description";
    public static final String X_WNS_MSG_ID = "x-wns-msg-id";
    public static final String X_WNS_STATUS = "x-wns-status";
    public static final String MS_CV = "ms-cv";


    /**
     * Field names read from the JSON body of the access-token reply.
     */
    public static final String WNS_ACCESS_TOKEN = "access_token";
    public static final String WNS_TOKEN_TYPE = "token_type";
    public static final String WNS_TOKEN_EXPIRES_IN = "expires_in";



    /**
     * Request header names, and the raw notification type sent with each push.
     */
    public static final String X_WNS_TYPE = "X-WNS-Type";
    public static final String X_WNS_REQUESTFORSTATUS = "X-WNS-RequestForStatus";
    public static final String WNS_NOTIFICATION_TYPE_RAW = "wns/raw";




}
