/*
 * Reads and saves the user account policy, stored as POLICY_KEY and POLICY_VALUE rows in the
 * UserAccountPolicy table. Reading wraps those rows in a UserAccountPolicy and passes it to the
 * factory's account policy util to be filled further. Saving validates through the same util,
 * overwrites the value of each given key, persists the rows, activates the policy and then writes
 * event log entries. Unexpected failures are logged and reported as GENERIC0005 with a 500 status.
 */
package com.me.ems.framework.uac.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.CoreUserAccountPolicyUtil;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.framework.uac.api.v1.model.UserAccountPolicy;
import com.me.ems.framework.uac.factory.UserAccountPolicyService;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class UserAccountPolicyServiceImpl  implements UserAccountPolicyService{

    Logger logger = Logger.getLogger("UserManagementLogger");
    
    public UserAccountPolicy getUserAccountPolicyDetails() throws APIException {
        try {
            DataObject userAccountPolicyDO = CoreUserAccountPolicyUtil.getUserAccountPolicyDO();
            Iterator<Row> userPolicyIter = userAccountPolicyDO.getRows("UserAccountPolicy");    
            UserAccountPolicy userAccountPolicy = new UserAccountPolicy(userPolicyIter);
            // The model built from the rows goes through fetchUserAccountPolicy, and that call's
            // return value, not the row-built object, is the result.
            return ApiFactoryProvider.getUserAccountPolicyUtil().fetchUserAccountPolicy(userAccountPolicy);

        }
        catch (Exception e) {
            this.logger.log(Level.WARNING, "Exception occurred in getUserAccountPolicyDetails", e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    @Override
    public Response saveUserAccountPolicyDetails(UserAccountPolicy userAccountPolicy, User user, HttpServletRequest httpServletRequest) throws APIException {
        try {
            // Invalid or missing details are reported with a 500 status and GENERIC0002, not as a
            // bad request.
            if (!ApiFactoryProvider.getUserAccountPolicyUtil().isUserAccountPolicyDetailsValid(userAccountPolicy)) {
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0002", "ems.admin.uac.user_accnt_policy_keys_missing");
            }
            DataObject userAccountPolicyDO = CoreUserAccountPolicyUtil.getUserAccountPolicyDO();
            // Only keys present in the request map are changed. Each key must already have a row,
            // because rows are looked up by POLICY_KEY and never created here.
            for (Map.Entry<String, Object> accountPolicy : userAccountPolicy.getNotificationEventDetailsMap().entrySet()) {
                Row userAccountPolicyRow = userAccountPolicyDO.getRow("UserAccountPolicy", new Criteria(Column.getColumn("UserAccountPolicy", "POLICY_KEY"), accountPolicy.getKey(), QueryConstants.EQUAL));
                userAccountPolicyRow.set("POLICY_VALUE", accountPolicy.getValue());
                userAccountPolicyDO.updateRow(userAccountPolicyRow);
            }
            // All value changes are saved in one update, and activation runs only after the new
            // values are stored.
            SyMUtil.getPersistence().update(userAccountPolicyDO);
            ApiFactoryProvider.getUserAccountPolicyUtil().activateUserAccountPolicy(userAccountPolicy);
            
            DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();   
            // Event 729 is logged in both cases, and only its message key depends on the session
            // expiry flag. Event 731 follows on every successful save.
            if(userAccountPolicy.getIsSessionExpiryConfigurable()) {                
                dcEventLogUtil.addEvent(729, user.getName(), null, "ems.user.security.session_expiry_is_configurable", true, null);
            } else {
                dcEventLogUtil.addEvent(729, user.getName(), null, "ems.user.security.session_expiry_not_configurable", true, null);   
            }
            
            dcEventLogUtil.addEvent(731, user.getName(), null, "ems.user.security.user_account_policy_modified", true, null);
            return Response.accepted().build();
        } catch (APIException e) {
            // Rethrowing keeps the validation error's own status and code instead of the generic
            // wrapper below.
            throw e;
        } catch (Exception e) {
            this.logger.log(Level.WARNING, "Exception in save userAccountPolicy", e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
    
}
