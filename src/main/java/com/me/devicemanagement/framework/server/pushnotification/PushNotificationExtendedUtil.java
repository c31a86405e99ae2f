/*
 * Keeps, for each module name, a comma-separated list of user ids in the PushNotificationDetails
 * table, and filters arrays of user ids against the user, login and integrated-application tables.
 * The update and read methods both find the module's row through getModuleCriteriaQuery. Update
 * rewrites the stored list, or inserts a new row through the add method when none matches. Every
 * method logs its failures and returns null, empty or partial results instead of throwing, except
 * that getExistingUsers catches only DataAccessException. A single shared instance is created on
 * the first getInstance call and reused after that.
 */
package com.me.devicemanagement.framework.server.pushnotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushNotificationExtendedUtil {

	private Logger logger = Logger.getLogger(PushNotificationExtendedUtil.class.getName());

	public static final int LOW_BANDWIDTH_PUSH_NOTIFICATION = 16;
	
	private static PushNotificationExtendedUtil pushNotificationUtil = null;
	
	public static PushNotificationExtendedUtil getInstance() {
		// The instance is built lazily on the first call, and later calls return the same object.
		if (pushNotificationUtil == null) {
			pushNotificationUtil = new PushNotificationExtendedUtil();
		}
		return pushNotificationUtil;
	}

	/**
	 * Insert user ids to PushNotificationDetails table for the particular module type
	 * 
	 * @param userIds
	 * @param moduleName
	 * @return the id of the inserted row, or null on failure
	 */
	public Long addPushNotifyUsersByModuleName(String userIds, String moduleName) {
		Long pushNotificationId = null;
		try {
			// Only one trailing comma is removed, because the pattern is anchored at the end:
			// "1,2," becomes "1,2" but "1,2,," becomes "1,2,". A null userIds throws here, is
			// caught below and gives a null result.
			userIds = userIds.replaceAll(",$", "");
			DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
			Row row = new Row("PushNotificationDetails");
			row.set("PUSH_NOTIFICATION_USERS", userIds);
			row.set("MODULE_NAME", moduleName);
			dataObject.addRow(row);
			SyMUtil.getPersistence().add(dataObject);
			// The id is read from the row held in the data object after add, not from the row
			// built above.
			row = dataObject.getRow("PushNotificationDetails");
			pushNotificationId = (Long) row.get("PUSH_NOTIFICATION_ID");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in addPushNotifyUsersByModuleName", e);
		}
		return pushNotificationId;
	}
	
	/**
	 * Update user ids in PushNotificationDetails table for the particular module type
	 * 
	 * @param userIds
	 * @param moduleName
	 * @return the id of the updated or inserted row, or null on failure
	 */
	public Long updatePushNotifyUsersByModuleName(String userIds, String moduleName) {
		Long pushNotificationId = null;
		try {
			userIds = userIds.replaceAll(",$", "");
			SelectQuery selectQuery = getModuleCriteriaQuery(moduleName);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				// Only the single row returned by getRow is given the new user list, even if more
				// rows share the module name.
				Row row = dataObject.getRow("PushNotificationDetails"); 
				pushNotificationId = (Long) row.get("PUSH_NOTIFICATION_ID");
				row.set("PUSH_NOTIFICATION_USERS", userIds);
				dataObject.updateRow(row);
				SyMUtil.getPersistence().update(dataObject);
			} else {
				// The add path strips a trailing comma again, so "1,," passed in ends up stored as
				// "1".
				pushNotificationId = addPushNotifyUsersByModuleName(userIds, moduleName);
			}
		} catch(Exception e) {
			logger.log(Level.WARNING, "Exception in updatePushNotifyUsersByModuleName", e);
		}
		return pushNotificationId;
	}
	
	/**
	 * Gets user list for the particular module type
	 * 
	 * @param moduleName
	 * @return comma separated user ids, or an empty string if none
	 */
	public String getPushNotifyUsersByModuleName(String moduleName) {
		String pushNotifyUsers = "";
		try {
			SelectQuery selectQuery = getModuleCriteriaQuery(moduleName);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getRow("PushNotificationDetails");
				// A null users column leaves the empty-string default in place.
				if (row.get("PUSH_NOTIFICATION_USERS") != null) {
					pushNotifyUsers = (String) row.get("PUSH_NOTIFICATION_USERS");
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in getPushNotifyUsersByModuleName", e);
		}
		return pushNotifyUsers;
	}
	
	/**
	 * Returns the ids from pushNotifyUsers that have an AaaUser row joined to an AaaLogin row, and
	 * whose IntegratedApplicationUsers entry is missing or has status 2. If none qualify, the
	 * result is a one-element array holding "", not an empty array. A DataAccessException returns
	 * whatever was collected before it was thrown.
	 */
	public String[] getExistingUsers(String[] pushNotifyUsers) {
		StringJoiner pushNotifyUsersStr = new StringJoiner(",");
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			// The inner join drops users with no login row from the result, while the left join
			// keeps logins that have no integrated-application entry.
			query.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("AaaLogin", "IntegratedApplicationUsers", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.LEFT_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), pushNotifyUsers, QueryConstants.IN));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("IntegratedApplicationUsers", "*"));
			DataObject dobj = SyMUtil.getPersistenceLite().get(query);
			int size = dobj.size("AaaUser");
			if (size > 0) {
				Iterator userRows = dobj.getRows("AaaUser");
				int i = 0;
				while (userRows.hasNext()) {
					Row row = (Row) userRows.next();
					Long userId = (Long) row.get("USER_ID");
					// This matches rows inside the fetched data object, not with a new database
					// query, pairing each user with its login by USER_ID.
					Row loginRow = dobj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
					// -1 stands for "no login row", and no IntegratedApplicationUsers row is then
					// expected to match it.
					Long loginId = -1L;
					if(loginRow != null) {
						loginId = (Long) loginRow.get("LOGIN_ID");
					}
					Row iauRow = dobj.getRow("IntegratedApplicationUsers", new Criteria(Column.getColumn("IntegratedApplicationUsers", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
					// -1 marks a user with no IntegratedApplicationUsers row, which the check
					// below treats as kept.
					int status = -1;
					if(iauRow != null) {
						status = (int) iauRow.get("STATUS");
					}
					// users without an integrated application entry, or with status 2, are kept
					if (status == -1 || status == 2) {
						pushNotifyUsersStr.add(row.get("USER_ID").toString());
					}
					i++;
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Error while accessing database in DCPushNotificationUtil->getExistingUsers - ", e);
		}
		// Joining and then splitting gives the array: kept ids 5 and 9 produce "5,9", which splits
		// to ["5","9"].
		return pushNotifyUsersStr.toString().split(",");
	}
	
	/**
	 * Selects the id and user-list columns of rows whose MODULE_NAME equals moduleName exactly. If
	 * building the query fails, it returns null, and the caller's get then fails inside that
	 * caller's own catch.
	 */
	private SelectQuery getModuleCriteriaQuery(String moduleName) {
		SelectQuery selectQuery = null;
		try {
			selectQuery = new SelectQueryImpl(Table.getTable("PushNotificationDetails"));
			selectQuery.addSelectColumn(Column.getColumn("PushNotificationDetails", "PUSH_NOTIFICATION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PushNotificationDetails", "PUSH_NOTIFICATION_USERS"));
			Criteria moduleCriteria = new Criteria(Column.getColumn("PushNotificationDetails", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
			selectQuery.setCriteria(moduleCriteria);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in getModuleCriteriaQuery", e);
		}
		return selectQuery;
	}
	
}
