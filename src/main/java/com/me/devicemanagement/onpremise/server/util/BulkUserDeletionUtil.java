/*
 * Runs a bulk user deletion in three steps: preDelete checks the selected login IDs for email
 * conflicts, bulkUserDeletion posts one queue entry per user, and fetchDeleteStatus reports
 * progress. BulkUserDeletionDAO's user count holds the size of the pending run and acts as a
 * guard, since preDelete and bulkUserDeletion both refuse with BUD002 while it is nonzero.
 * Per-user outcomes are read from the static bulkUserDelResult map. fetchDeleteStatus compares how
 * many outcomes exist with the stored count. Once every user is accounted for, it sets the count
 * back to zero and clears the map so a new run can start.
 */
package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.api.BulkUserDeletionAPI;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.uac.api.v1.service.UserAccountServiceImpl;
import com.me.ems.onpremise.uac.core.UserManagementUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulkUserDeletionUtil implements BulkUserDeletionAPI {
	private static Logger logger = Logger
			.getLogger("UserManagementLogger");
	/**
	 * Shared by all instances. Each value is read with Boolean.parseBoolean, so anything but a
	 * case-insensitive "true" (null included) counts as a failure. Nothing in this class adds
	 * entries; the map is only read and cleared here.
	 */
	public static HashMap<String, String> bulkUserDelResult = new HashMap<String, String>();
	UserAccountServiceImpl userAccount = new UserAccountServiceImpl();
	/**
	 * Per-instance lock, so it serialises only the bulkUserDeletion calls made through the same
	 * object.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Returns flags for the first selected user whose email matches the mail server's email and
	 * for the first whose email is also held by another user; an empty list yields an empty map.
	 * Failures other than APIException become GENERIC0005 with HTTP 500.
	 */
	@Override
	public Map<String, Object> preDelete(List<String> loginId)
			throws APIException {
		Map<String, Object> result = new HashMap<>();
		JSONArray jsonArray = new JSONArray();
		int initUserCount = 0;
		JSONObject jsonObject = new JSONObject();
		Boolean isMailConfigured = false;
		Boolean mailSetting = false;
		Boolean mailConfigure = false;
		try {
			initUserCount = BulkUserDeletionDAO.getInstance().getUserCount();
			if (initUserCount == 0) {
				for (String loginID : loginId) {
					// Each ID must parse as a long; a NumberFormatException surfaces as
					// GENERIC0005.
					long logId = Long.parseLong(loginID);
					logger.log(Level.INFO, "preDelete Login ID", logId);
					Long userId = DMUserHandler.getDCUserID(logId);

					/** Working on Email ID of the User is configured in Mail **/

					String emailID = DMUserHandler.getUserEmailID(userId);
					Boolean emailstatus = UserManagementUtil
							.isUserMailServerEmailSame(emailID);
					// Once a match is found, later users skip this block, so
					// mailServerConfiguredUser names only the first match; until then each
					// non-matching user rewrites the flag as false.
					if (!mailSetting) {
						if (emailstatus) {
							result.put("isUserEmailConfiguredForMailServer",
									emailstatus);
							result.put("mailServerConfiguredUser", emailID);
							mailSetting = true;
						} else {
							result.put("isUserEmailConfiguredForMailServer",
									emailstatus);
						}

					}
					/**
					 * Working on Email ID of the User is configured for other
					 * Users
					 **/
					isMailConfigured = UserManagementUtil
							.isEmailExistForOtherUser(emailID, userId);
					// Same first-match rule: otherUserEmailDetails holds a single object with the
					// first conflicting user's loginId and userName, while the lookup above still
					// runs for every user.
					if (!mailConfigure) {

						if (isMailConfigured) {
							mailConfigure = true;
							result.put("isEmailExistForOtherUser",
									isMailConfigured);

							jsonObject.put("loginId", logId);
							String userName = DMUserHandler.getUserName(logId);

							jsonObject.put("userName", userName);

							jsonArray.put(jsonObject);
							result.put("otherUserEmailDetails", jsonArray);
						} else {
							result.put("isEmailExistForOtherUser",
									isMailConfigured);

						}
					}
				}

			} else {
				throw new APIException("BUD002");
			}
		} catch (APIException e) {
			throw e;
		} catch (Exception ex) {
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR,
					"GENERIC0005", "ems.rest.api.internal_error");
		}
		return result;

	}

	/**
	 * Queues one deletion request per selected login ID on um-listener-data and stores how many
	 * were queued as the pending count. deleteUsersCount in the reply is the size of the selected
	 * list.
	 */
	@Override
	public Map bulkUserDeletion(Map<String, Object> Details,
			HttpServletRequest httpServletRequest, User currentUser)
			throws APIException {
		// Taken before the count is read, so two calls on this instance cannot both see zero and
		// start overlapping runs; the finally block releases it.
		lock.lock();

		Map<String, Object> messageObj = new HashMap();
		List<String> usersLists = new ArrayList();
		String email = null;
		String phoneNumber = null;
		int tempLogin = 0;
		int initUserCount = 0;
		int count = 0;
		try {
			initUserCount = BulkUserDeletionDAO.getInstance().getUserCount();
			if (initUserCount == 0) {

				usersLists = (List<String>) Details.get("selectedUsers");
				int userListCount = usersLists.size();
				String currentUserLoginId = String.valueOf(currentUser
						.getLoginID());

				/** Passing value for Delete Operation to Queue **/

				for (String loginID : usersLists) {
					Details.remove("alternateEmail");
					Details.remove("alternatePhone");
					Object contactObject = Details
							.get("alternateContact");
					List<Object> arrayList = (List<Object>) contactObject;
					if (arrayList != null) {
						// Stops at the first contact whose loginID equals this user. If none
						// matches, tempLogin is left as the last entry's ID, which is why the
						// match is tested again below. Example: contacts for 7 and 9 with user "9"
						// stop at 9 and keep that entry's email and phone.
						for (int i = 0; i < arrayList.size(); i++) {
							LinkedHashMap<String, Object> lMap = (LinkedHashMap<String, Object>) arrayList
									.get(i);
							email = (String) lMap.get("email");
							phoneNumber = (String) lMap.get("phone");
							// Each contact's loginID must be an Integer; any other type throws
							// ClassCastException, reported as GENERIC0005.
							tempLogin = (Integer) lMap.get("loginID");
							if (loginID.equalsIgnoreCase(String
									.valueOf(tempLogin))) {
								break;
							}
						}
						if (loginID
								.equalsIgnoreCase(String.valueOf(tempLogin))) {
							if (email != null) {

								// Details is shared across iterations, so these values are
								// cleared at the start of each iteration.
								Details.put("alternateEmail", email);

							}
							if (phoneNumber != null) {
								Details.put("alternatePhone", phoneNumber);

							}
						}
					}

					Long userID = DMUserHandler.getDCUserID(Long
							.valueOf(loginID));
					Long currentUserID = currentUser.getUserID();
					// Deleting one's own account aborts the whole call. Users queued in earlier
					// iterations stay queued, and the finally block records how many there were.
					if (userID.longValue() == currentUserID.longValue()) {
						logger.log(
								Level.SEVERE,
								"BulkUserDeletionUtil : Access Restricted for Same Account Deletion");
						throw new APIException(
								"Access Restricted for Same Account Deletion");
					} else {
						Long loginId = Long.parseLong(loginID);
						UserAccountServiceImpl userAccountServiceImpl = new UserAccountServiceImpl();

						DCQueueData queueData = new DCQueueData();
						JSONObject queueMap = new JSONObject();
						Details.put("isBulkDeletionRequest", true);

						Long postedTime = System.currentTimeMillis();
						DCQueue queue = DCQueueHandler
								.getQueue("um-listener-data");

						queueMap.put("LoginID", loginId);
						queueMap.put("currentUserLoginId", currentUserLoginId);
						queueMap.put("UserDetails", Details);

						queueData.postTime = postedTime;
						queueData.fileName = "user-admin-operations-"
								+ postedTime + ".txt";
						queueData.queueDataType = DCUserConstants.BULK_USER_DELETION;
						queueData.priority = true;
						// toString serialises Details as it is at this moment, so the changes made
						// to Details for the next user do not alter this entry.
						queueData.queueData = queueMap.toString();
						count++;
						queue.addToQueue(queueData);
					}
				}

				messageObj.put("deleteUsersCount", userListCount);
				messageObj.put("message", I18N.getMsg(
						"ems.common.user.bulk_deletion_initiation",
						new Object[0]));
			} else {
				throw new APIException("BUD002");
			}
		} catch (APIException e) {
			throw e;
		} catch (Exception ex) {
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR,
					"GENERIC0005", "ems.rest.api.internal_error");
		} finally {
			// Runs on every exit of a run this call took; a refused call (BUD002) leaves the pending run's count.
			if (initUserCount == 0) {
				BulkUserDeletionDAO.getInstance().setUserCount(count);
			}
			lock.unlock();
		}
		return messageObj;
	}

	/**
	 * Status codes as set below: 0 means idle or an error, 1 means outcomes are still missing, 2
	 * means success, and 3 means a failure was seen. successCount, failureCount and totalCount are
	 * present only where a branch sets them.
	 */
	@Override
	public Map fetchDeleteStatus() throws APIException {

		Map<String, String> userDetailsMap = new HashMap<>();
		Map<String, Integer> userDetailsResult = new HashMap<>();
		int failureCount = 0;
		int successCount = 0;
		Boolean setFailurestatus = false;

		try {
			int initUserCount = BulkUserDeletionDAO.getInstance()
					.getUserCount();
			userDetailsMap = getBulkUserDeletionStatus();
			if (initUserCount != 0) {
				int size = userDetailsMap.size();

				// Every user has reported. The last key always brings successCount + failureCount
				// up to the count, so the count is reset and the map cleared before returning.
				// Example: count 3 with outcomes true, false, true gives successCount 2,
				// failureCount 1, totalCount 3 and status 3. An all-success run returns only
				// status and successCount.
				if (initUserCount == size) {

					for (String key : userDetailsMap.keySet()) {
						String result = String.valueOf(key);
						String resp = userDetailsMap.get(result);
						Boolean res = Boolean.parseBoolean(resp);
						if (res) {
							// After a failure, later successes must not lower status 3 back to 2.
							if (!setFailurestatus) {
								userDetailsResult.put("status", 2);
							}
							successCount = successCount + 1;

							userDetailsResult.put("successCount", successCount);
						if (initUserCount == successCount + failureCount) {
							
							BulkUserDeletionDAO.getInstance().setUserCount(0);
							clearBulkUserDeletionStatus();
							return userDetailsResult;
						}
							
						} else {
							userDetailsResult.put("status", 3);
							setFailurestatus = true;
							userDetailsResult.put("successCount", successCount);
							failureCount = failureCount + 1;
							userDetailsResult.put("failureCount", failureCount);
							userDetailsResult.put("totalCount", initUserCount);
						if (initUserCount == successCount + failureCount) {
							
							BulkUserDeletionDAO.getInstance().setUserCount(0);
							clearBulkUserDeletionStatus();
							return userDetailsResult;
						}	
							      }

					}
					return userDetailsResult;

				} else if (userDetailsMap.isEmpty()) {
					// No outcome has arrived yet, so the whole run is reported as in progress.
					userDetailsResult.put("status", 1);
					userDetailsResult.put("totalCount", initUserCount);
				} else {
					// Some users have reported, but the number of outcomes differs from the count.
					// Each entry updates the counters, and while outcomes are missing the status
					// is overwritten with 1. Example: count 3 and one "true" entry give status 1,
					// successCount 1 and totalCount 3.
					for (String key : userDetailsMap.keySet()) {
						logger.log(Level.INFO,
								"Class: BulkUserDeletionUtil  Method :fetchDeletestatus: Key : {0} : value: {1}",
								new Object[] { key, userDetailsMap.keySet() });

						String result = String.valueOf(key);
						String resp = userDetailsMap.get(result);
						Boolean res = Boolean.parseBoolean(resp);
						if (size != 0) {
							if (res) {
								userDetailsResult.put("status", 2);
								successCount = successCount + 1;
								userDetailsResult.put("successCount", successCount);

							} else {
								try {
									userDetailsResult.put("status", 3);
									userDetailsResult.put("successCount", successCount);
									failureCount = failureCount + 1;
									userDetailsResult.put("failureCount", failureCount);
                                    if (initUserCount == successCount + failureCount) {
                                    	
                                    	BulkUserDeletionDAO.getInstance().setUserCount(0);
            							clearBulkUserDeletionStatus();
            							return userDetailsResult;
									}
								}

								catch (Exception e) {
									logger.log(Level.SEVERE,"Exception Occured in Failure Status Method :fetchDeletestatus() ...",e);

								} 
							}
							
							// Number of users still without an outcome; a nonzero value keeps the
							// run reported as in progress.
							int inprogress = initUserCount
									- (successCount + failureCount);
							if (inprogress != 0) {
								userDetailsResult.put("status", 1);
								userDetailsResult
										.put("totalCount", initUserCount);

							}
						}

					}
				}
			}
			else {
				// No pending count but outcomes left over: every entry is counted as a success
				// whatever its value, and the map is cleared.
				if (initUserCount == 0 && userDetailsMap.size() != 0) {
					userDetailsResult.put("successCount",
							userDetailsMap.size());
					userDetailsResult.put("status", 2);
					BulkUserDeletionDAO.getInstance().setUserCount(0);
					clearBulkUserDeletionStatus();
					return userDetailsResult;
				}else if(initUserCount < userDetailsMap.size()) {
				    
					userDetailsResult.put("status", 0);
					BulkUserDeletionDAO.getInstance().setUserCount(0);
					clearBulkUserDeletionStatus();
					return userDetailsResult;
			    }
				
				// Nothing pending and nothing recorded means idle.
				userDetailsResult.put("status", 0);
			}
			
			logger.log(Level.INFO,
					"BulkUserDeletionUtil Method:fetchDeletestatus() ...",
					userDetailsResult);
		} catch (Exception e) {
			// Errors are not rethrown; the caller gets status 0 plus any counters set before the
			// exception.
			userDetailsResult.put("status", 0);
			
			logger.log(
					Level.SEVERE,
					"Exception Occured in Class: BulkUserDeletionUtil  Method :fetchDeletestatus() ...",
					e);

		}

		return userDetailsResult;
	}

	/**
	 * Returns the shared field itself, so callers see later changes, and clearing it affects every
	 * instance.
	 */
	public static HashMap<String, String> getBulkUserDeletionStatus() {
		return bulkUserDelResult;
	}

	/**
	 * Every call in this class comes right after the pending count is set back to zero.
	 */
	public static void clearBulkUserDeletionStatus() {
		bulkUserDelResult.clear();
	}
}
