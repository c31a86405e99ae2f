/*
 * Shared string constants for the credential REST API: path segments, including the
 * status/{serviceID} template, and the credentialID and serviceID keys that CredentialService also
 * uses in its request and response maps.
 */
package com.me.dc.credential.api.v1.miscellaneous;

public class CredentialAPIPaths {
    
    public static final String CREDENTIAL_ID="credentialID";
    public static final String ALL_CREDENTIALS="credentials";
    public static final String SERVICE_ID="serviceID";
    public static final String TRACK_STATUS="status/{serviceID}";
    public static final String PASSWORD_CHANGE_STATUS="passwordchangestatus";

}
