package com.me.ems.onpremise.uac.api.v1.service.factory;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

/**
 * The console's user accounts: adding, modifying and deleting the users (their sign-in login, role
 * and scope) on behalf of the current user, handed out by UacFactoryProvider.
 */
public interface UserAccountService {

    /** What the security log records of a user being added or updated. */
    JSONObject getAddOrUpdateUserLogData(UserDetails userDetails);

    /** Adds the user; the new login id is set on userDetails. */
    Response addUser(UserDetails userDetails, User currentUser, HttpServletRequest request) throws APIException;

    /** Modifies the user of userDetails' login id. */
    Response modifyUser(UserDetails userDetails, User currentUser, HttpServletRequest request) throws APIException;

    /** Deletes the user of the login id; userContactInfo carries the deleted user's contact details for the listeners. */
    Response deleteUser(Long loginID, User currentUser, HashMap<String, Object> userContactInfo, HttpServletRequest request) throws APIException;

    /** The user of the login id, keyed as the UserDetails fields are. */
    Map<String, Object> getUserDetails(Long loginID) throws APIException;

    /** Deletes the users, each given by its "loginID". */
    void bulkDeleteUsers(List<Map<String, Object>> users, User currentUser, HttpServletRequest request) throws APIException;
}
