/*
 * Defines the string error codes for API key management failures, each an API_KEY_MGMT_ prefix
 * followed by a distinct number. Codes 001 to 013 run in sequence, while the scope-detail fetch
 * and generic operation failures use 1000 and 1001. Declaration order differs from numeric order,
 * so a new code must be checked against the whole list to stay unique.
 */
package com.me.ems.onpremise.apikeymgmt.core;

public class ApiKeyMgmtErrorCodes {

    public static final String INTEGRATION_NOT_FOUND = "API_KEY_MGMT_001";
    public static final String API_KEY_FOUND = "API_KEY_MGMT_002";
    public static final String API_KEY_NOT_FOUND = "API_KEY_MGMT_003";
    public static final String INTEGRATION_FOUND = "API_KEY_MGMT_004";
    public static final String API_KEY_SCOPE_NOT_FOUND = "API_KEY_MGMT_005";
    public static final String UNABLE_TO_FETCH_SCOPE_DETAILS = "API_KEY_MGMT_1000";
    public static final String UNABLE_TO_PERFORM_API_KEY_OPERATION = "API_KEY_MGMT_1001";
    public static final String UNABLE_TO_CREATE_AN_API_KEY = "API_KEY_MGMT_006";
    public static final String UNABLE_TO_UPDATE_AN_API_KEY = "API_KEY_MGMT_007";
    public static final String UNABLE_TO_REMOVE_AN_API_KEY = "API_KEY_MGMT_008";
    public static final String UNABLE_TO_REGENERATE_AN_API_KEY = "API_KEY_MGMT_009";
    public static final String UNABLE_TO_INACTIVATE_AN_API_KEY = "API_KEY_MGMT_010";
    public static final String UNABLE_TO_FETCH_AN_API_KEY = "API_KEY_MGMT_011";
    public static final String UNABLE_TO_FETCH_AN_INTEGRATION_SERVICE = "API_KEY_MGMT_012";
    public static final String UNABLE_TO_CHECK_INTEGRATION_SERVICE_NAME = "API_KEY_MGMT_013";
}
