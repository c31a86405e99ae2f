/*
 * Holds the string error codes that on-premise API responses report, adding to the codes inherited
 * from the framework class of the same name; each constant is a fixed identifier grouped by a
 * feature prefix.
 */
package com.me.ems.onpremise.common.api.response;

public class APIErrorCodes extends com.me.ems.framework.common.api.response.APIErrorCodes {
	
    /**
     * Callers receive these values as plain strings, so changing a value changes what clients see
     * for that error.
     */
    public static final String MAIL_SERVER_NOT_CONFIGURED = "GENERIC0012";

    public static final String SGS_NOT_CONFIGURED_ENFORCEMENT = "SGS100001";
    public static final String SGS_ENFORCEMENT_DISABLE_REQ_FAILED = "SGS100002";
    public static final String SGS_INVALID_EMAIL_ADDRESSES_FORMAT = "SGS100003";
    public static final String SGS_TRIAL_NOT_AVAILABLE = "SGS100005";

    public static final String NAT_GET_DETAILS_ERROR = "NAT70800";
    public static final String NAT_SAVE_ERROR = "NAT70801";

    public static final String NAT_PORT_INVALID = "NAT70802";
    public static final String NAT_HOSTNAME_MISMATCH = "NAT70803";
    public static final String ACK_NEED_TO_SAVE_THE_NAT = "NAT70804";

    public static final String PROBE_DUPLICATE_NAT = "NAT70900";
    
    public static final String TC_NOT_ENABLED_ENFORCEMENT = "TC100001";
    
    public static final String SILENT_UPDATE_PARMETER_MISSING = "HB70701";
    public static final String RESTART_NOT_REQUIRED = "HB70702";
    
    public static final String SECURITY_ADVISORY_CREATOR_GENERIC_ERROR = "SA001";
}
