/*
 * Returns the password policy as a PasswordPolicy model and saves edits to it. Storage, extra
 * validation and user notification are handed to the password-policy utility from
 * ApiFactoryProvider. Saving checks the required fields, turns the model into a map through
 * Jackson and JSONObject, forces a default-password-change flag, stores the map, notifies users
 * and records an audit event. APIExceptions pass through unchanged, and any other exception is
 * logged and reported as a generic 500.
 */
package com.me.ems.framework.uac.api.v1.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.utils.JsonUtils;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.PasswordPolicy;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.framework.uac.factory.PasswordPolicyService;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class PasswordPolicyServiceImpl implements PasswordPolicyService{
    Logger logger = Logger.getLogger("UserManagementLogger");
    public PasswordPolicyServiceImpl() {
    }

    @Override
    public PasswordPolicy getPasswordPolicyDetails() throws APIException {
        try {
            JSONObject passwordPolicyDetails = ApiFactoryProvider.getPasswordPolicyUtil().fetchPasswordPolicyDetails();
            PasswordPolicy passwordPolicy = new PasswordPolicy(passwordPolicyDetails);
            return passwordPolicy;
        } catch (APIException ex) {
           throw ex;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in getPasswordPolicyDetails", e);
           throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    @Override
    public Response savePasswordPolicyDetails(PasswordPolicy passwordPolicy,User user, HttpServletRequest request) throws APIException {
        try {
            if(!isPasswordPolicyDetailsValid(passwordPolicy)){
                throw new APIException(Response.Status.BAD_REQUEST, "PAS001", "ems.admin.uac.invald_password_param");
            }
           // Serialising with Jackson and parsing the result back gives the utility a map keyed by
           // the model's JSON property names.
           Map<String, Object> passwordPolicyMap = JsonUtils.convertJSONtoMap(new JSONObject(new ObjectMapper().writeValueAsString(passwordPolicy)));
           // Every save forces isDefaultPasswordChangeRequired to true, overwriting any value that
           // came from the model.
           passwordPolicyMap.put("isDefaultPasswordChangeRequired",true);
           boolean isPasswordPolicyUpdated = ApiFactoryProvider.getPasswordPolicyUtil().addOrUpdatePasswordPolicyDetails(passwordPolicyMap, request);
           if(!isPasswordPolicyUpdated){
               throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0002", "ems.admin.uac.password_policy_not_saved");
           }
           // User notification and audit event 732 happen only after the store succeeded, because
           // a failed store throws GENERIC0002 first.
           ApiFactoryProvider.getPasswordPolicyUtil().notifyUserOnPolicyUpdate(user);
           DCEventLogUtil.getInstance().addEvent(732,user.getName(),null,"ems.user.security.password_policy_modified",true,null);
           return Response.accepted().build();
        } catch (APIException ex) {
            throw ex;
        }catch (Exception e) {
            logger.log(Level.WARNING,"Exception in savePasswordPolicyDetails",e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    /**
     * Valid only when preventReuseFor, minimumLength, minimumSpecialChars and
     * passwordExpireConfigure are all non-null and the utility's additional check passes. The
     * additional check runs even when a required field is null.
     */
    public boolean isPasswordPolicyDetailsValid(PasswordPolicy passwordPolicy) {
        boolean isRequiredParamsHasNull = passwordPolicy.getPreventReuseFor() == null || passwordPolicy.getMinimumLength() == null || 
                passwordPolicy.getMinimumSpecialChars() == null || passwordPolicy.getPasswordExpireConfigure() == null;
       boolean validatePasswordPolicyDetails = ApiFactoryProvider.getPasswordPolicyUtil().isValidateAdditionalPasswordPolicyDetails(passwordPolicy);
       return !isRequiredParamsHasNull && validatePasswordPolicyDetails;
    }
    
}
