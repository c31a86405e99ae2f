/*
 * Holds the numeric status codes sent as statusCode in JSON replies to the PAM server and queued
 * as usage-tracking error codes. The 2xxxx codes mark success or access and the 1xxxx codes mark
 * failures. It also holds the task name, property key and integration-parameter names that the
 * tracking task uses for its counters.
 */
package com.me.galderel.webclient.pam.constants;

public class PAMDCIntegrationConstants {
    public static final  int STATUS_SUCCESS = 20000;
    public static final int STATUS_IFRAME_ACCESSED = 20001;
    public static final int STATUS_DC_NOT_STANDALONE =10001;
    public static final int STATUS_ACP_NOT_ENABLED =10002;;
    public static final int STATUS_INTEGRATION_NOT_MODIFIED = 10003;
    public static final int STATUS_ALREADY_INTEGRATED = 10004;
    public static final int STATUS_NO_INTEGRATED = 10005;
    public static final int STATUS_INVALID_DATA = 10006;
    public static final int STATUS_USER_NOT_AVAILABLE = 10007;
    public static final int STATUS_USER_NOT_ACCESSIBLE = 10008;
    public static final String PAM_IFRAME_TRACK = "PAM_IFRAME_TRACK";
    public static final String ERROR_CODE = "errorCode";
    public static final  String PAM_DC_IFRAME_COUNT = "PAM_DC_IFRAME_COUNT";
    public static final  String PAM_DC_IFRAME_NO_ACP_ERR_COUNT = "PAM_DC_IFRAME_NO_ACP_ERR_COUNT";
    public static final  String PAM_DC_IFRAME_NO_USER_ERR_COUNT = "PAM_DC_IFRAME_NO_USER_ERR_COUNT";
    public static final  String PAM_DC_IFRAME_NO_ACCESS_ERR_COUNT = "PAM_DC_IFRAME_NO_ACCESS_ERR_COUNT";
}
