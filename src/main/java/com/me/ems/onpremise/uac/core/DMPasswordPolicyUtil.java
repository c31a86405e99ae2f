/*
 * Handles password policy storage, validation and notification for on-premise user management.
 * Incoming policy maps arrive with upper-case keys; addOrUpdatePasswordPolicyDetails copies them
 * to camelCase keys, fills gaps from the current policy and hands them to
 * savePasswordPolicyDetails, which maps them back to column names before persisting. A successful
 * save fires a PasswordPolicyEvent and can force a password change for all users. validatePassword
 * checks a candidate password against fixed rules and then against the stored policy, turning
 * every failure into an APIException. A separate helper generates random passwords that end in a
 * special character.
 */
package com.me.ems.onpremise.uac.core;

import com.adventnet.authentication.PasswordException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.onpremise.server.alerts.AlertDataHandler;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.CorePasswordPolicyUtil;
import com.me.ems.framework.uac.api.v1.model.PasswordPolicy;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.framework.uac.core.PasswordPolicyEvent;
import com.me.ems.framework.uac.core.PasswordPolicyHandler;
import com.me.ems.onpremise.uac.factory.UserManagementFactoryProvider;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response.Status;

import org.json.JSONObject;

public class DMPasswordPolicyUtil implements CorePasswordPolicyUtil {

	private static Logger logger = Logger.getLogger("UserManagementLogger");

	/**
	 * Maps camelCase request keys to stored column names. BAD_ATTEMPT, LOCK_PERIOD,
	 * SPECIAL_CHAR_COUNT and NUM_CHAR_COUNT fall back to "0". PREVENT_REUSE_FOR and MIN_LENGTH have no fallback.
	 */
	public static boolean savePasswordPolicyDetails(Map passwordPolicy) {
		JSONObject passwordPolicyDetails = new JSONObject();
		passwordPolicyDetails.put("BAD_ATTEMPT", String.valueOf(passwordPolicy.get("badAttemptCount") == null ? "0" : passwordPolicy.get("badAttemptCount")));
		passwordPolicyDetails.put("IS_COMPLEX_PASSWORD", passwordPolicy.get("complexPasswordEnabled"));
		passwordPolicyDetails.put("LOCK_PERIOD", String.valueOf(passwordPolicy.get("lockPeriod") == null ? "0" : passwordPolicy.get("lockPeriod")));
		passwordPolicyDetails.put("ENABLE_LOGIN_RESTRICTION", passwordPolicy.get("loginRestrictionEnabled"));
		passwordPolicyDetails.put("PREVENT_REUSE_FOR", String.valueOf(passwordPolicy.get("preventReuseFor")));
		passwordPolicyDetails.put("MIN_LENGTH", String.valueOf(passwordPolicy.get("minimumLength")));
		passwordPolicyDetails.put("SPECIAL_CHAR_COUNT", String.valueOf(passwordPolicy.getOrDefault("minimumSpecialChars", "0")));
		passwordPolicyDetails.put("NUM_CHAR_COUNT", String.valueOf(passwordPolicy.getOrDefault("minimumNumericChars", "0")));
		passwordPolicyDetails.put("IS_LOGIN_NAME_USAGE_RESTRICTED", passwordPolicy.get("loginNameUsageRestricted"));
		// The expiry period goes to a separate user-management parameter rather than into the
		// policy JSON; a missing value is stored as "0", which
		// isValidateAdditionalPasswordPolicyDetails treats as valid.
		UserMgmtUtil.updateUserMgmtParameter("passwordExpireAfter",String.valueOf(passwordPolicy.get("passwordExpireAfter") == null ? 0 : passwordPolicy.get("passwordExpireAfter")));
		return DMOnPremiseUserUtil.addOrUpdatePasswordPolicy(passwordPolicyDetails);
	}

	/**
	 * Fixed checks run before the stored policy is read, so "Admin" or a password equal to the
	 * login name in any letter case is rejected even if the policy would allow it.
	 */
	public static void validatePassword(String loginName, String password) throws APIException {
		try{
			if (password.equalsIgnoreCase("admin")) {
				String message = I18N.getMsg("desktopcentral.admin.new_password_default", new Object[0]);
				throw new APIException(Status.PRECONDITION_FAILED, "PASS0001", message);
			}
			if (password.equalsIgnoreCase(loginName)) {
				String message = I18N.getMsg("desktopcentral.admin.new_password_user_name_same", new Object[0]);
				throw new APIException(Status.PRECONDITION_FAILED, "PASS0001", message);
			}
			JSONObject passwordPolicy = DMOnPremiseUserUtil.getPasswordPolicyDetails();
			// Absent policy keys fall back to a minimum length of 5, no complexity rule and no
			// reuse restriction; these values only shape the error messages, since the real check
			// is isValidPassword.
			Integer minLength = passwordPolicy.has("MIN_LENGTH") ? (Integer) passwordPolicy.get("MIN_LENGTH"):5;
			Boolean isComplexPwd = passwordPolicy.has("IS_COMPLEX_PASSWORD") ? (Boolean) passwordPolicy.get("IS_COMPLEX_PASSWORD"):false;
			Integer reuseFor = passwordPolicy.has("PREVENT_REUSE_FOR") ? (Integer) passwordPolicy.get("PREVENT_REUSE_FOR"):0;
			try {
				boolean isPwdValid = DMOnPremiseUserUtil.isValidPassword(loginName, password, passwordPolicy);
				if(!isPwdValid) {
					String message = I18N.getMsg("dc.uac.PASSWORDPOLICY.PASSWORD_VALIDATION", new Object[]{minLength});
					// With complexity enabled, the complexity hint is appended to the length
					// message, e.g. "…at least 8 characters" plus the complexity text.
					message = isComplexPwd ? message + ' '+ I18N.getMsg("dc.uac.PASSWORDPOLICY.COMPLEXITY_VALIDATION", new Object[0]) : message;
					throw new APIException(Status.PRECONDITION_FAILED, "PASS0001", message);
				}
			} catch (PasswordException pwdEx) {
				logger.log(Level.WARNING, "Password Validation Failed", pwdEx);
				String message = pwdEx.getMessage();
				// Known framework messages are matched by substring and replaced with localized
				// text; any other message is passed through unchanged in the thrown APIException.
				if (message.contains("New password cannot be same as old password")) {
					message = I18N.getMsg("desktopcentral.admin.personalise.new_password_same", new Object[0]);
				} else if (message.contains("Old password specified does not match")) {
					message = I18N.getMsg("desktopcentral.admin.personalise.old_password_mismatch", new Object[0]);
				} else if (message.contains("Length of the new password is smaller")) {
					message = I18N.getMsg("dc.admin.UserAdmin.Pwd_char_len", new Object[0]); 
				} else if (message.contains("Length of the new password is greater")) {
					// Keeps the part after the first colon of the framework message, so the
					// allowed maximum it reports is carried into the localized text.
					message = I18N.getMsg("desktopcentral.admin.personalise.new_password_max_length_mismatch", new Object[0]) + ":" + message.split(":")[1];
				} else if (message.contains("Password cannot be the same as Login Name")) {
					message = I18N.getMsg("desktopcentral.admin.personalise.new_password_user_name_same", new Object[0]);
				} else if (message.contains("new password matches one of old password")) {
					message = I18N.getMsg("dc.admin.personalise.password_reused", new Object[]{reuseFor});
				}
				throw new APIException(Status.PRECONDITION_FAILED, "PASS0001", message);
			}
		} catch (APIException dce) {
			logger.log(Level.SEVERE, "Exception while validating password", dce);
			throw dce;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while validating password", ex);
			throw new APIException(Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Internal Server Error");
		}
	}

	@Override
	public JSONObject fetchPasswordPolicyDetails() throws Exception {
		JSONObject passwordPolicyDetails = DMOnPremiseUserUtil.getPasswordPolicyDetails();
		// A stored policy without complexity enabled is replaced by the default policy, so callers
		// never see a non-complex stored policy.
		if(passwordPolicyDetails != null && !passwordPolicyDetails.getBoolean("IS_COMPLEX_PASSWORD")){
			passwordPolicyDetails = DMOnPremiseUserUtil.getDefaultPasswordPolicy();
		}
		// The expiry parameter is stored as text and parsed here; when it has never been set, 0 is
		// reported.
		Integer passwordExpireAfter = UserMgmtUtil.getUserMgmtParameter("passwordExpireAfter") != null ? Integer.valueOf(UserMgmtUtil.getUserMgmtParameter("passwordExpireAfter")) : 0;
		passwordPolicyDetails.put("PASSWORD_EXPIRE_AFTER", passwordExpireAfter);
		return passwordPolicyDetails;
	}

	@Override
	public boolean isValidateAdditionalPasswordPolicyDetails(PasswordPolicy passwordPolicy) {
		boolean isValidPasswordPolicyDetail = false;
		Integer passwordExpireDays = passwordPolicy.getPasswordExpireAfter();
		// Accepts 0 or any value of at least 30, e.g. 45 passes and 15 fails.
		if(passwordExpireDays == 0 || passwordExpireDays >= 30) {	
		   isValidPasswordPolicyDetail = true;
		}
		return isValidPasswordPolicyDetail;
	}

    @Override
    public boolean addOrUpdatePasswordPolicyDetails(Map<String,Object> passwordPolicy,Object request) throws Exception {

		logger.log(Level.SEVERE, "populateDefaultUserManagementPolicyDetails passwordPolicy11" + passwordPolicy);
		boolean isPasswordPolicyUpdated = false;
		// Missing BAD_ATTEMPT or LOCK_PERIOD in the request are filled from the current policy as
		// returned by fetchPasswordPolicyDetails, so a partial update keeps those existing values.
		JSONObject passwordPolicyDetails = fetchPasswordPolicyDetails();
		passwordPolicy.put("badAttemptCount", passwordPolicy.getOrDefault("BAD_ATTEMPT", passwordPolicyDetails.get("BAD_ATTEMPT")));
		passwordPolicy.put("lockPeriod", passwordPolicy.getOrDefault("LOCK_PERIOD", passwordPolicyDetails.get("LOCK_PERIOD")));
		// Complexity and login restriction are forced on whatever the request says, which matches
		// fetchPasswordPolicyDetails falling back to the default when complexity is off.
		passwordPolicy.put("complexPasswordEnabled", true);
		passwordPolicy.put("loginRestrictionEnabled", true);
		logger.log(Level.SEVERE, "populateDefaultUserManagementPolicyDetails addOrUpdatePasswordPolicyDetails"+passwordPolicy);
		isPasswordPolicyUpdated = DMPasswordPolicyUtil.savePasswordPolicyDetails(passwordPolicy);
		if (!isPasswordPolicyUpdated) {
			throw new APIException(Status.INTERNAL_SERVER_ERROR, "GENERIC0002", "ems.admin.uac.password_policy_not_saved");
		}
	else {
		// Listeners are notified only after a successful save; a failed save throws before any
		// event is fired.
		PasswordPolicyEvent passwordPolicyEvent = new PasswordPolicyEvent();
		PasswordPolicyHandler.getInstance().invokeListener(passwordPolicyEvent);
		// When a default password change is requested, the method's result is that of flagging all
		// users, not the save result.
		if((boolean) passwordPolicy.getOrDefault("isDefaultPasswordChangeRequired", Boolean.FALSE))
			return UserManagementFactoryProvider.getUserManagementServiceObject().updatePasswordChangeRequiredParamForAllUsers();
}
		return true;
	}

	@Override
	public boolean checkIfPasswordExpiredAndUpdate() {		
		return UserManagementFactoryProvider.getUserManagementServiceObject().checkIfPasswordExpiredAndUpdate();
	}

    @Override
    public void notifyUserOnPolicyUpdate(User user) throws Exception {
		// Sends one alert per active login that has a contact row; logins with no matching contact
		// info are skipped silently.
		DataObject usersDO = new CoreUserUtil().getAllActiveUsersDO();
        if (usersDO != null && !usersDO.isEmpty()) {

            Iterator itr = usersDO.getRows("AaaLogin");
            // One JSON object is reused and its per-user fields are overwritten on each pass, so
            // listeners receive the same object with the current user's values.
            JSONObject alertJSON = new JSONObject();
			alertJSON.put("userModel", user);
            while (itr.hasNext()) {
                Row loginRow = (Row) itr.next();
                Long userID = (Long) loginRow.get("USER_ID");
                String loginName = (String) loginRow.get("NAME");
                // Finds the contact row for this login's user by joining contact info with the
                // user-contact mapping on CONTACTINFO_ID.
                Row contactRow = usersDO.getRow("AaaContactInfo", new Criteria(new Column("AaaUserContactInfo", "USER_ID"), userID, 0), new Join("AaaContactInfo", "AaaUserContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, 2));
				if (contactRow == null) {
                    continue;
                }
				String emailAdd = (String) contactRow.get("EMAILID");
				alertJSON.put("loginName", loginName);
				alertJSON.put("userEmails", Arrays.asList(emailAdd));
				alertJSON.put("userIDs", Arrays.asList(userID));
				alertJSON.put("eventCode",DCUserConstants.UserAlertConstant.PASSWORD_POLICY_CHANGED_BY_ADMIN);
				AlertDataHandler.getInstance(DCUserConstants.UserAlertConstant.PASSWORD_POLICY_CHANGED_BY_ADMIN).invokeAlertListeners(alertJSON);
            }
        }
    }

	/**
	 * Ten random bytes encode to 14 URL-safe Base64 characters, then one symbol and its decimal
	 * index in the symbol string are appended, e.g. index 3 adds "#3", giving 16 or 17 characters
	 * in total.
	 */
	public static String generatePasswordWithSpecialChar() {
		SecureRandom secureRandom = new SecureRandom();
        byte[] token = new byte[10];
        secureRandom.nextBytes(token);
		String symbol = "!~@#$%^&+=_*";	
		int index = secureRandom.nextInt(symbol.length());
		return Base64.getUrlEncoder().withoutPadding().encodeToString(token).concat(symbol.charAt(index)+""+index);
	}

}
