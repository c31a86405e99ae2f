/*
 * Runs admin actions on other users' accounts, disabling and reactivating them, and stores a
 * per-user flag for whether the tour message is shown. Both account actions take the same steps:
 * validate the target through the factory's user action util, refuse an action on the caller's own
 * login, perform the action, record who modified the user, log an event and notify about the
 * change. Their map holds status 2 after disabling, 0 after reactivating, or the string "failure"
 * when validation fails.
 */
package com.me.ems.framework.uac.api.v1.service;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.framework.uac.factory.UserActionService;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class UserActionServiceImpl implements UserActionService {

	private static Logger logger = Logger.getLogger("UserManagementLogger");
        
        private static final String USER_DEMO_MESSAGE = "USER_DEMO_MESSAGE";
	@Override
	public Map<String, Object> disableUserAccount(Long loginId, User user, HttpServletRequest httpServletRequest)
			throws APIException {
		try {
			Map<String, Object> resultDetails = new HashMap<>();
			// A failed validation returns a map with status "failure" instead of throwing, so
			// callers must inspect the map.
			if (!ApiFactoryProvider.getUserActionUtil().validateUser(loginId, user)) {
				resultDetails.put("status", "failure");
				return resultDetails;
			}
			// An admin cannot act on their own login. This check runs after validation, so an
			// invalid target reports failure first.
			if (loginId.equals(user.getLoginID())) {
				throw new APIException(Response.Status.PRECONDITION_FAILED, "IAM0007", "ems.user.uac.user_cant_perform_operation");
			}
			// The login name is read before disabling so it can go into the event log entry.
			String loginName = (String) DMUserHandler.getLoginDetails(loginId).get("NAME");
			boolean isDisabled = ApiFactoryProvider.getUserActionUtil().disableAccount(loginId);
			// The modification details are updated whether or not the disable succeeded.
			DMUserHandler.updateUserModificationDetails(loginId, user.getUserID(), false);
			// When disableAccount returns false, no event is logged and the returned map is empty,
			// with no status key.
			if (isDisabled) {
				DCEventLogUtil.getInstance().addEvent(734, user.getName(), null, "ems.user.security.account_suspend_by_admin", loginName, true);
				resultDetails.put("status", 2);
				Map<String, Object> alertResponse = ApiFactoryProvider.getUserActionUtil().notifyAboutActionsOnTech(loginId, user, 2);
				// An empty notify response or a status of "error" raises UAC027 with the user's
				// domain and name, and the account has already been disabled by then.
				if (alertResponse.isEmpty() || alertResponse.get("status").equals("error")) {
					throw new APIException(Response.Status.BAD_REQUEST, "UAC027", "ems.user.uac.user_disable_failed", DMUserHandler.getDCUserDomain(loginId), DMUserHandler.getUserName(loginId));
				}
			}
			return resultDetails;
		} catch (APIException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while disabling user activation link",ex);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}
	}

	@Override
	public Map<String, Object> reactivateUserAccount(Long loginId, User user, HttpServletRequest httpServletRequest)
			throws APIException {
		try {
			Map<String, Object> resultDetails = new HashMap<>();
			if (!ApiFactoryProvider.getUserActionUtil().validateUser(loginId, user)) {
				resultDetails.put("status", "failure");
				return resultDetails;
			}
			if (loginId.equals(user.getLoginID())) {
				throw new APIException(Response.Status.PRECONDITION_FAILED, "IAM0007", "ems.user.uac.user_cant_perform_operation");
			}
			boolean isReactivated = ApiFactoryProvider.getUserActionUtil().reactivateAccount(loginId, false);
			DMUserHandler.updateUserModificationDetails(loginId, user.getUserID(), false);
			if (isReactivated) {
				// Unlike disabling, the login name is fetched only after success, inside the event
				// call.
				DCEventLogUtil.getInstance().addEvent(742, user.getName(), null, "ems.user.security.account_reactivated_by_admin", (String)DMUserHandler.getLoginDetails(loginId).get("NAME"), true);
				// Status 0 and notify code 0 pair with the 2 used for disabling.
				resultDetails.put("status", 0);
				Map<String, Object> alertResponse = ApiFactoryProvider.getUserActionUtil().notifyAboutActionsOnTech(loginId, user, 0);
				// A notification failure raises UAC028 when the account is already active again.
				if (alertResponse.isEmpty() || alertResponse.get("status").equals("error")) {
					throw new APIException(Response.Status.BAD_REQUEST, "UAC028", "ems.user.uac.user_reactivate_failed", DMUserHandler.getDCUserDomain(loginId), DMUserHandler.getUserName(loginId));
				}
			}
			return resultDetails;
		} catch (APIException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while disabling user activation link",ex);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}
	}
        
        /**
         * The tour is shown while no USER_DEMO_MESSAGE value is stored or the stored value is
         * "true". Any other non-empty value hides it.
         */
        @Override
        public Map<String,Object> getTourDetails(Long userID) throws Exception{
            Map notificationDetails = new HashMap();
            boolean show = true;
            // The value is read per user ID, so each user keeps their own setting.
            String runAsUserValue = SyMUtil.getUserParameter(userID, USER_DEMO_MESSAGE);
            if( runAsUserValue != null && !runAsUserValue.isEmpty() && !Boolean.parseBoolean(runAsUserValue))
            {
                show = false;
            }
            notificationDetails.put("showTourMessage", show);
            return notificationDetails;
        }
        
        /**
         * This stores String.valueOf(show). Saving "true" shows the tour and saving "false" hides
         * it. Errors are logged and reported
         * as "failed" instead of being thrown.
         */
        @Override
        public Map<String,Object> setTourDetails(Long userID, boolean show){
            Map returnMap = new HashMap();
            String status = "failed";
            try{
                SyMUtil.updateUserParameter(userID,USER_DEMO_MESSAGE,String.valueOf(show));
                status = "success";
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception while updating ShowRunAsUserMessage details in userparams table for user id = "+userID+". ",e);
            }
            returnMap.put("status", status);
            return returnMap;
        }

}
