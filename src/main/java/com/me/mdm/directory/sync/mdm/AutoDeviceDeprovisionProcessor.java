/*
 * Turns a queued list of user resource IDs, which the log messages describe as deleted directory
 * users, into one deprovision request for their managed devices. processData parses the queue
 * payload and looks up the user the request is made under. It then asks
 * fetchDeviceIdsForDeletedUsers for matching device IDs and passes a non-empty result to
 * processDeviceDeprovision. The device lookup is shaped by feature flags: one decides whether
 * users with many devices are first dropped from the list in place, one widens the enrollment
 * types and lets computers through, and one lifts a 50-device cap. Every failure is caught and
 * logged in processData, so a bad payload or query error ends the run without deprovisioning
 * anything.
 */
package com.me.mdm.directory.sync.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.enrollment.EnrollmentSettingsHandler;
import com.me.mdm.server.enrollment.deprovision.DeprovisionRequest;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoDeviceDeprovisionProcessor {
	
	/**
	 * JSON key under which the queue payload carries the array of user resource IDs.
	 */
	private static String resource_ids = "resource_ids";
	/**
	 * RESOURCE_TYPE value excluded, together with 121, when the computers flag is off.
	 */
	private static int COMPUTER = 1;
	private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

	/**
	 * Entry point for a queue item; nothing is returned, and any exception, including a payload
	 * without the resource_ids key, is only logged.
	 */
	public static void processData(DCQueueData dcQueueData) {
		try {
			JSONObject resIdsJson = new JSONObject(dcQueueData.queueData.toString());
			List<Long> ADresIds = JSONUtil.getInstance()
					.convertLongJSONArrayTOList((JSONArray) resIdsJson.get(resource_ids));
			if (ADresIds != null && !ADresIds.isEmpty()) {
				Long customerID = dcQueueData.customerID;
				Long userID = EnrollmentSettingsHandler.getInstance().getDirectorySettingEnabledUserId(customerID);
				// This call may shrink the ADresIds list in place, so the later log of ADresIds
				// shows the filtered list, not the original payload.
				List<Long> deviceIds = fetchDeviceIdsForDeletedUsers(ADresIds, customerID);
				// A null result covers three cases: every user was filtered out, the query matched
				// nothing, or the 50-device cap was hit.
				if (deviceIds != null && !deviceIds.isEmpty()) {
					LOGGER.log(Level.INFO, "processing device deprovision for the device Ids -> {0}",
							new Object[] { deviceIds });
					processDeviceDeprovision(deviceIds, userID, customerID);
				} else {
					LOGGER.log(Level.INFO,
							"there are no users with valid devices that can be deprovisioned for userIds ->{0}. Hence exiting!!",
							ADresIds);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to process auto device deprovision for resourceIds. Exception ", e);
		}
	}

	/**
	 * Returns resource IDs of managed devices owned by the given users, or null when there is
	 * nothing to query or the count hits the cap.
	 */
	private static List<Long> fetchDeviceIdsForDeletedUsers(List<Long> ADresIds, Long customerID) throws Exception {
		boolean isFeatureParamEnabled = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("ComputersAutoDeprovision");
		boolean isMultiDeviceFeaturedEnabled = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("SingleUserMultiDeviceDeprovision");
		// The per-user device-count filter runs only when the multi-device flag is off; with it
		// on, users with any number of devices are kept.
		if(!isMultiDeviceFeaturedEnabled) {	
			fetchUserIdsBasedOnFeatureParam(ADresIds,isFeatureParamEnabled);
		}
		// Checked after filtering because the filter can empty the list, and an empty IN list
		// would be of no use.
		if (ADresIds != null && !ADresIds.isEmpty()) {
			LOGGER.log(Level.INFO, "fetching managed device Ids of deleted users -> {0} for customer -> {1}",
					new Object[] { ADresIds, customerID });
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			Join resourceTableJoin = new Join("Resource", "ManagedDevice", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			Join managedDeviceJoin = new Join("ManagedDevice", "ManagedUserToDevice", new String[] { "RESOURCE_ID" },
					new String[] { "MANAGED_DEVICE_ID" }, Join.INNER_JOIN);
			Join mdDeviceInfoJoin = new Join("ManagedDevice", "MdDeviceInfo", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			Join enrollmentRequestToDeviceJoin = new Join("ManagedDevice", "EnrollmentRequestToDevice",
					new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_DEVICE_ID" }, Join.INNER_JOIN);
			Join deviceEnrollmentRequestJoin = new Join("EnrollmentRequestToDevice", "DeviceEnrollmentRequest",
					new String[] { "ENROLLMENT_REQUEST_ID" }, new String[] { "ENROLLMENT_REQUEST_ID" },
					Join.INNER_JOIN);

			// Only devices whose MANAGED_STATUS is 2 are matched.
			Criteria managedStatusCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"),
					2, QueryConstants.EQUAL);
			Criteria enrollmentTypeCriteria = new Criteria(
					Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_TYPE"),
					new Object[] { 1, 2 },
					QueryConstants.IN);
			
			// The computers flag adds enrollment type 4 as an OR alternative, so the type
			// condition becomes IN {1, 2} OR = 4.
			if(isFeatureParamEnabled) {
				Criteria enrollmentByIntegCriteria = new Criteria(
						Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_TYPE"),
						4, QueryConstants.EQUAL);
				
				enrollmentTypeCriteria = enrollmentTypeCriteria.or(enrollmentByIntegCriteria);
			}
			Criteria resIdCriteria = new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_USER_ID"),
					ADresIds.toArray(), QueryConstants.IN);
			Criteria customerIdCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL);

			selectQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedDevice", "MANAGED_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedUserToDevice", "MANAGED_USER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_TYPE"));

			selectQuery.addJoin(resourceTableJoin);
			selectQuery.addJoin(managedDeviceJoin);
			selectQuery.addJoin(enrollmentRequestToDeviceJoin);
			selectQuery.addJoin(deviceEnrollmentRequestJoin);
			selectQuery.addJoin(mdDeviceInfoJoin);

			// The enrollment-type criteria, which may already hold an OR, is combined with AND as
			// a single operand, so the OR stays inside its own group.
			Criteria overallCriteria = managedStatusCriteria.and(resIdCriteria).and(enrollmentTypeCriteria)
					.and(customerIdCriteria);
			// With the computers flag off, resource types 1 and 121 are excluded; with it on, no
			// resource-type condition is added.
			if (!isFeatureParamEnabled) {
				Criteria notComputersCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"),
						new Integer[] { COMPUTER, 121 },QueryConstants.NOT_IN);
				overallCriteria = overallCriteria.and(notComputersCriteria);
			}
			
			selectQuery.setCriteria(overallCriteria);
			DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
			// Device IDs are read from the ManagedDevice rows of the result DataObject.
			Iterator<Row> rows = dataObject.getRows("ManagedDevice");
			List<Long> deviceIds = DBUtil.getColumnValuesAsList(rows, "RESOURCE_ID");
			// Unless the bulk flag is on, the cap is checked on the total number of devices across
			// all users: 49 devices go ahead, while 50 return null and nothing is deprovisioned.
			if (!MDMFeatureParamsHandler.getInstance().isFeatureEnabled("BulkDeviceAutoDeprovision")
					&& deviceIds.size() >= 50) {
				LOGGER.log(Level.INFO,
						"not proceeding with device deprovision further, since, the total count has reached more than 50 | total count -> {0}, total number of users -> {1}",
						new Object[] { deviceIds.size(), ADresIds.size() });
				return null;
			}
			return deviceIds;
		}
		return null;
	}

	// Removes from the given list every user who has more than 3 matching managed devices.
	private static void fetchUserIdsBasedOnFeatureParam(List<Long> aDresIds,boolean isFeatureEnabled) throws Exception {
		// Groups matching ManagedUserToDevice rows by user and counts device IDs per user, using
		// the same status and enrollment-type conditions as the main query.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedUserToDevice"));
		Join managedDeviceJoin = new Join("ManagedUserToDevice", "ManagedDevice", new String[] { "MANAGED_DEVICE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
		Join mdDeviceInfoJoin = new Join("ManagedDevice", "MdDeviceInfo", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
		Join enrollmentRequestToDeviceJoin = new Join("ManagedDevice", "EnrollmentRequestToDevice",
				new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_DEVICE_ID" }, Join.INNER_JOIN);
		Join deviceEnrollmentRequestJoin = new Join("EnrollmentRequestToDevice", "DeviceEnrollmentRequest",
				new String[] { "ENROLLMENT_REQUEST_ID" }, new String[] { "ENROLLMENT_REQUEST_ID" }, Join.INNER_JOIN);
		Column userIdColumn = new Column("ManagedUserToDevice","MANAGED_USER_ID");
		Column managedDeviceCountColumn = new Column("ManagedUserToDevice", "MANAGED_DEVICE_ID").count();
		managedDeviceCountColumn.setColumnAlias("MANAGED_DEVICES_COUNT");
		
		Criteria userIdsCriteria = new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_USER_ID"),
				aDresIds.toArray(), QueryConstants.IN);
		Criteria managedDevicesCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"),
				2, QueryConstants.EQUAL);
		Criteria enrollmentTypeCriteria = new Criteria(
				Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_TYPE"),
				new Integer[] { 1, 2 },
				QueryConstants.IN);
		// Passed the computers flag, so the count includes type 4 enrollments exactly when the
		// main query would match them.
		if(isFeatureEnabled) {
			Criteria enrollmentByIntegCriteria = new Criteria(
					Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_TYPE"),
					4, QueryConstants.EQUAL);
			
			enrollmentTypeCriteria = enrollmentTypeCriteria.or(enrollmentByIntegCriteria);
		}
	
		selectQuery.addJoin(managedDeviceJoin);
		selectQuery.addJoin(enrollmentRequestToDeviceJoin);
		selectQuery.addJoin(deviceEnrollmentRequestJoin);
		selectQuery.addJoin(mdDeviceInfoJoin);

		Criteria overallCriteria = userIdsCriteria.and(managedDevicesCriteria).and(enrollmentTypeCriteria);

		selectQuery.setCriteria(overallCriteria);
		selectQuery.addSelectColumn(userIdColumn);
		selectQuery.addSelectColumn(managedDeviceCountColumn);
		GroupByClause clause = new GroupByClause(Collections.singletonList(userIdColumn));
		selectQuery.setGroupByClause(clause);
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
		// With no grouped rows, no user has a matching device, so the list is cleared and the
		// caller skips the main query.
		if (ds.getSize() == 0) {
			aDresIds.clear();
		}
		// Users absent from the result are left in the list; only counted users can be removed.
		while (ds.next()) {
			Long userId = (Long)ds.getValue("MANAGED_USER_ID");
			Integer mappedDeviceCount = (Integer)ds.getValue("MANAGED_DEVICES_COUNT");
			// A count of 4 or more removes the user; a user with exactly 3 devices is kept.
			if(mappedDeviceCount > 3) {
				// userId is a Long, so this calls List.remove(Object) and removes by value, not by
				// index.
				aDresIds.remove(userId);
				LOGGER.log(Level.INFO,
						"removing userId -> {0} since it has more than 3 devices assigned. assigned devices count -> {1}",
						new Object[] { userId, mappedDeviceCount });
			}
			
		}
		
		LOGGER.log(Level.INFO, "users whose devices will be deprovisioned -> {0}", new Object[] { aDresIds });

	}

	/**
	 * Sends a single request that covers all given devices.
	 */
	private static void processDeviceDeprovision(List<Long> deviceIds, Long userId, Long customerID) throws Exception {
			LOGGER.log(Level.INFO, "processing automatic deprovision for customer -> {0} with device ids -> {1} ",
					new Object[] { customerID, deviceIds });

			// Wipe reason code 3, passed with the fixed values 1 and null to DeprovisionRequest.
			int wipeReason = 3;
			DeprovisionRequest deprovisionRequest = new DeprovisionRequest(
					customerID,
					userId, null,
					1,
					wipeReason,
					I18N.getMsg("mdm.deprovsiion.AD_user_deleted_remarks"),
					deviceIds);
			ManagedDeviceHandler.getInstance().deprovisionDevice(deprovisionRequest);
	}
}
