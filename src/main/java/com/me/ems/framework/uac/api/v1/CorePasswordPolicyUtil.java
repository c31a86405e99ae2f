package com.me.ems.framework.uac.api.v1;

import com.me.ems.framework.uac.api.v1.model.PasswordPolicy;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Contract for password policy handling. The logger is an interface constant, implicitly public
 * static final and shared by every implementation.
 */
public interface CorePasswordPolicyUtil {
	Logger logger = Logger.getLogger("UserManagementLogger");

	/**
	 * Fetch password policy details & return the same in JSON format.
	 * 
	 * @return org.json.JSONObject containing password policy information
	 */
	JSONObject fetchPasswordPolicyDetails() throws Exception;

	/**
	 * Method to validate the additional details of the Password Policy Model
	 * Object
	 * 
	 * @param passwordPolicy
	 */
	boolean isValidateAdditionalPasswordPolicyDetails(PasswordPolicy passwordPolicy);

	/**
	 * Method to add or update password policy details
	 * 
	 * @param detailsMap
	 * @param productVersion
	 */
	boolean addOrUpdatePasswordPolicyDetails(Map<String, Object> detailsMap, Object productVersion) throws Exception;

	/**
	 * Check if any passwords are expired and update them.
	 */
	boolean checkIfPasswordExpiredAndUpdate();

	/**
	 * Notify the user about updates on the password policy
	 */
	void notifyUserOnPolicyUpdate(final User user) throws Exception;
}
