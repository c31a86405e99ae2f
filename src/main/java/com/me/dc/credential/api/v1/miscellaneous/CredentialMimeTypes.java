/*
 * Versioned vendor JSON media types for credential API bodies, one constant per operation and
 * direction, each written in the application/<name>.v1+json form, so a request or response kind
 * can be named by its content type.
 */
package com.me.dc.credential.api.v1.miscellaneous;

public class CredentialMimeTypes
{
    public static final String ALL_CREDENTIALS_RESPONSE = "application/allCredentialDetails.v1+json";
    public static final String CREDENTIAL_BY_ID_RESPONSE="application/credentialDetailsByID.v1+json";
    public static final String CREDENTIAL_DETAILS="application/credentialDetails.v1+json";
    public static final String CREDENTIAL_ADD_RESPONSE = "application/credentialAddedStatus.v1+json";
    public static final String CREDENTIAL_UPDATE_RESPONSE="application/credentialUpdatedStatus.v1+json";
    public static final String CREDENTIAL_DELETE_ID="application/credentialDelete.v1+json";
    public static final String CREDENTIAL_DELETE_RESPONSE="application/credentialDeleteResponse.v1+json";
    public static final String CREDENTIAL_PASSWORD_CHANGE_STATUS_RESPONSE="application/credentialPasswordChangeStatusResponse.v1+json";
}
