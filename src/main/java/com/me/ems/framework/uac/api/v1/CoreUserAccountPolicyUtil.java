package com.me.ems.framework.uac.api.v1;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.api.v1.model.UserAccountPolicy;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Contract for account lockout and session policy. The static helpers read the UserAccountPolicy
 * key/value table and never throw: failures are logged and produce null or an empty result.
 */
public interface CoreUserAccountPolicyUtil {
	Logger logger = Logger.getLogger("UserManagementLogger");

	/**
	 * Method to return userAccountPolicy informations (like user account lockout etc)
	 *
	 * @param userAccountPolicy
	 * @return UserAccountPolicy
	 */
	UserAccountPolicy fetchUserAccountPolicy(UserAccountPolicy userAccountPolicy) throws Exception;

	/**
	 * Method to activate user account lockout policy
	 *
	 * @param userAccountPolicy
	 * @return Boolean
	 */
	Boolean activateUserAccountPolicy(final UserAccountPolicy userAccountPolicy) throws Exception;

	/**
	 * Method to handle user lockout after inactivity
	 * 
	 * @return Boolean
	 */
	Boolean checkIfInactiveAndDisableUsers();

	/**
	 * Method to save accounts lockout details
	 * 
	 * @param userAccountPolicy
	 * @return Boolean
	 */
	Boolean saveUserAccountPolicyLockoutDetails(final UserAccountPolicy userAccountPolicy) throws Exception;

	/**
	 * Method to validate user account lockout details
	 *
	 * @param policyObj
	 */
	boolean isUserAccountPolicyDetailsValid(final UserAccountPolicy policyObj);

	/**
	 * Method to return UserAccountPolicy DataObject
	 * 
	 * @return DataObject UserAccountPolicy DataObject
	 */
	static DataObject getUserAccountPolicyDO() {
		// Stays null if the query fails, so callers must null-check. Only the id, key and value
		// columns are loaded.
		DataObject userAccountPolicyDO = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("UserAccountPolicy"));
			selectQuery.addSelectColumn(Column.getColumn("UserAccountPolicy", "USER_ACCOUNT_POLICY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UserAccountPolicy", "POLICY_KEY"));
			selectQuery.addSelectColumn(Column.getColumn("UserAccountPolicy", "POLICY_VALUE"));
			userAccountPolicyDO = SyMUtil.getPersistence().get(selectQuery);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred in getUserAccountPolicyDO", ex);
		}
		return userAccountPolicyDO;
	}

	/**
	 * 
	 * This function fetches and returns the policy value.
	 * 
	 * @param policyKey
	 *                 Policy key
	 * @return Value - Respective policy value.
	 */

	static Object getUserAccountPolicyValue(String policyKey) {
		// Null is returned when the lookup throws; the exception is logged, not propagated.
		Object value = null;
		try {
			value = DBUtil.getValueFromDB("UserAccountPolicy", "POLICY_KEY", policyKey, "POLICY_VALUE");
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred in getUserAccountPolicyDO", ex);
		}
		return value;
	}

	static Map<String, Object> getGlobalSessionExpiryData() {
		// Stays empty when the policy DataObject could not be loaded or an exception occurs, so
		// callers must allow for missing keys.
		Map<String, Object> sessionJSON = new HashMap<String, Object>();
		try {
			DataObject userPolicyDO = getUserAccountPolicyDO();
			if (userPolicyDO != null) {
				// The cast assumes POLICY_VALUE is stored as a String. parseBoolean gives false
				// for null or anything other than "true" in any case.
				sessionJSON.put("isSessionExpiryConfigurable",
						Boolean.parseBoolean((String) userPolicyDO.getValue("UserAccountPolicy", "POLICY_VALUE",
								new Criteria(
										Column.getColumn("UserAccountPolicy", "POLICY_KEY"),
										"IS_SESSION_EXPIRY_CONFIGURABLE", 0))));
				// Passed through as the raw stored value with no type conversion.
				sessionJSON.put("sessionExpiry",
						userPolicyDO.getValue("UserAccountPolicy", "POLICY_VALUE",
								new Criteria(
										Column.getColumn("UserAccountPolicy", "POLICY_KEY"),
										"SESSION_EXPIRY", 0)));
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred in getSessionExpiryData", ex);
		}
		return sessionJSON;
	}

	JSONObject getErrorResponse(HttpServletRequest request, String errorMessage) throws Exception;
}
