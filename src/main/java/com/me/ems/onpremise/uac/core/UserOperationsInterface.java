package com.me.ems.onpremise.uac.core;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;

import java.util.Map;

import org.json.JSONObject;

/**
 * A module's part in adding, modifying and deleting users: it validates the user and keeps its own
 * tables in step. Implementations are registered by class name with the UserOperationsHandler.
 */
public interface UserOperationsInterface {

    void validateAddition(UserDetails userDetails) throws APIException;

    void validateModification(UserDetails userDetails) throws APIException;

    void doAddUserTableOperations(JSONObject addUserJObj) throws APIException;

    void doModifyUserTableOperations(JSONObject modifyUserJObj) throws APIException;

    void doDeleteUserTableOperations(Long loginId) throws APIException;

    void getUserDetails(Map<String, Object> userDetailsMap) throws APIException;
}
