package com.me.ems.framework.uac.api.v1;

import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;

/**
 * Contract for actions on user accounts. The id-based disableAccount reports only success; the
 * map-based overload also returns the user details, per its doc.
 */
public interface CoreUserActionUtil {
	

	/**
	 * This method returns true if the user is allowed to do actions on the given
	 * user.
	 *
	 * @param loginID
	 * @param user 
	 */
	boolean validateUser(Long loginID, User user) throws Exception;

	/**
	 * This method is used to disable user account.
	 * @param userId
	 */
	boolean disableAccount(final long userId) throws Exception;
	
	/**
	 *  This method is used to disable user account and fetch UserDetails from the database. 
	 * @param details
	 * @throws Exception
	 */
	Map<String, Object> disableAccount(Map<String, Object> details) throws Exception;

	/**
	 * This method reactivates user account.
	 *
	 * @param userID
	 * @param isAdminUser
	 * @throws Exception
	 */
	boolean reactivateAccount(long userID, boolean isAdminUser) throws Exception;

	/**
	 * Used to get all the applicable features details and its type 
	 * @throws Exception
	 */
	Map<String, Object> getUserApplicableFeatures() throws Exception;

	/**
	 * Used to notify about actions performed on a technician
	 * @param loginID
	 * @param user
	 * @param action
	 * @throws Exception
	 */
	Map<String, Object> notifyAboutActionsOnTech(long loginID, User user, int action) throws Exception;
	
	/**
	 * Implicitly public like every interface method.
	 */
	public Map<String, String> getUserStatusTableAndDetails();
}
