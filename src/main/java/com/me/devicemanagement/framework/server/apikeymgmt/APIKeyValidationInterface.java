package com.me.devicemanagement.framework.server.apikeymgmt;

/**
 * Validates the API key of a request, as the edition's key management keeps the keys.
 */
public interface APIKeyValidationInterface {

    /** Authenticates the key of the check; the login the key belongs to (null when the check names none). */
    Long authenticateAPIKeyAndReturnLoginId(AuthUserDOModel model) throws Exception;

    /** The validated key and its user, from the key check given as JSON (an AuthFWDOModel); throws when the key is not valid. */
    AuthUserDOModel convertToAuthDOModel(String authUserDOString) throws Exception;
}
