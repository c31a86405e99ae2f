package com.me.akm.onpremise.validations;

import com.adventnet.persistence.DataObject;
import com.me.akm.onpremise.model.AuthDOModel;

/**
 * The purpose of this class is to do validations for an API Key
 * authentication - To validate an API Key of an incoming api request
 * authorization - To check whether an API key is authorised to perform an
 * action on the intended URL
 *
 */
public interface AKMValidations {

    /**
     * To validate whether an API Key is correct. Also, to check whether an API
     * Key is valid and active
     *
     * @param authDOModel
     * @return AuthDOModel when the API Key is valid
     * @throws Exception when the API Key is invalid or expired or inactive
     */
    public AuthDOModel authenticateAPIKey(AuthDOModel authDOModel) throws Exception;

    /**
     * To do authorization of the api key by scope and operation type
     *
     * @param apiKeyDo
     * @param authDOModel
     * @throws Exception when Authorization is failed
     */
    public void authorizeAPIKey(DataObject apiKeyDo, AuthDOModel authDOModel) throws Exception;
}
