/*
 * Turns app blacklist and whitelist actions into MDM event-log entries, one per app or one per
 * app-and-target pair. The static printNetworkEventLog handles network-wide requests: it reads the
 * user and customer from the request filters, looks up display names for the listed app group ids
 * and logs one event per app. addEventLogEntry handles queued actions on specific groups or
 * devices: it resolves target names, turns the resource-to-collection payload into
 * collection-to-resources, joins collections to app groups in one query, and passes the resulting
 * maps to printEventLog. The user comes from the payload when present, otherwise from per-profile
 * properties mapped through collections. Both entry points catch and log every exception, so a
 * failure produces no event and nothing reaches the caller.
 */
package com.me.mdm.server.apps.blacklist.eventlogs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.mdm.server.apps.blacklist.constants.BlackListWhiteListConstants;
import com.me.mdm.server.audit.AuditLogHandlerInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlacklistWhitelistEventLogHandler implements AuditLogHandlerInterface {

	private static final Logger logger = Logger.getLogger("MDMAppMgmtLogger");

	/**
	 * Expects msg_header.filters.user_name and customer_id, and msg_body.app_group_ids;
	 * operationType 2 logs a whitelist event and any other value logs a blacklist event, each
	 * stamped with the current time rather than an action time.
	 */
	public static void printNetworkEventLog(JSONObject apiRequestJSON, Integer operationType) {
		try {
			logger.log(Level.INFO,
					"Entering into network blacklist whitelist audit logging --- API Request JSON -> {0} OperationType ---> {1} ",
					new Object[] { apiRequestJSON, operationType });
			JSONObject filter = apiRequestJSON.getJSONObject("msg_header").getJSONObject("filters");
			String associatedUserName = filter.get("user_name").toString();
			Long customerID = filter.getLong("customer_id");
			// Each id goes through toString before parsing, so 123 and "123" both become 123L.
			JSONArray app_group_ids = apiRequestJSON.getJSONObject("msg_body").getJSONArray("app_group_ids");
			List<Long> apps = new ArrayList<>();
			for (int i = 0; i < app_group_ids.length(); i++) {
				apps.add(Long.parseLong(app_group_ids.get(i).toString()));
			}
			// Only ids that have a MdAppGroupDetails row get a name, so unknown ids produce no
			// event, and repeated ids collapse into one map key and one event.
			HashMap<Long, String> appNameMap = getAppNameMap(apps);
			int eventId = 2047;
			String remarks = BlackListWhiteListConstants.EventConstants.APP_BLACKLISTED_FOR_ALL_DEVICES;
			// A null operationType fails unboxing here; the exception is caught below and no event
			// is logged.
			if (operationType == 2) {
				eventId = 2048;
				remarks = BlackListWhiteListConstants.EventConstants.APP_WHITELISTED_FOR_ALL_DEVICES;
			}
			for (String appName : appNameMap.values()) {
				MDMEventLogHandler.getInstance().addEvent(eventId, associatedUserName,
						remarks, Collections.singletonList(appName), customerID,
						System.currentTimeMillis());
			}
			logger.log(Level.INFO, "Printed event for network blacklist ---> App name map -> {0}", new Object[] { appNameMap });
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in printNetworkEventLog() ", ex);
		}
	}

	@Override
	public void addEventLogEntry(DCQueueData dcQueueData) {
		try {
			logger.log(Level.INFO,
					"Processing queue data for printing blacklist whitelist event logs. dcQueuData -> {0} ",
					new Object[] { dcQueueData });
			JSONObject eventDetails = new JSONObject(dcQueueData.queueData.toString());

			List resourceOrGroupList = JSONUtil.convertJSONArrayToList((JSONArray) eventDetails.get("resourceList"));
			Boolean isGroup = (Boolean) eventDetails.get("isGroup");
			Boolean association = (Boolean) eventDetails.get("association");
			Long customerID = eventDetails.getLong("customerId");
			Long actionTime = eventDetails.getLong("eventTimeStamp");
			// The null default matters: when no user is in the payload, the profile maps below are
			// read so that each app can be attributed to the user who associated it.
			String associatedUserName = eventDetails.optString("associatedUserName", null);
			HashMap profileCollnMap = null;
			HashMap profileProperties = null;
			if (associatedUserName == null) {
				// toMap converts the whole payload each call, returning nested objects as maps and
				// arrays as lists, which these raw HashMap casts depend on.
				profileCollnMap = (HashMap) eventDetails.toMap().get(BlackListWhiteListConstants.Properties.PROFILE_COLLN_MAP);
				profileProperties = (HashMap) eventDetails.toMap().get(BlackListWhiteListConstants.Properties.PROFIL_PROPERTIES);
			}

			Map<Long, String> resNameMap = getResNameMap(resourceOrGroupList, isGroup);
			HashMap resCollnMap = (HashMap) eventDetails.toMap().get(BlackListWhiteListConstants.Properties.RES_COLLN_MAP);
			// Inverts the payload so that each collection id lists every resource it was applied
			// to.
			HashMap collnToRespMap = getCollnToRespMap(resCollnMap);
			// Uses the same codes as printNetworkEventLog: 2047 when association is true
			// (blacklist), 2048 otherwise (whitelist).
			int eventConstant = association ? 2047 : 2048;
			String event = association
					? BlackListWhiteListConstants.EventConstants.APP_BLACKLISTED_FOR_SPECIFIC_GROUPS_AND_DEVICES
					: BlackListWhiteListConstants.EventConstants.APP_WHITELISTED_FOR_SPECIFIC_GROUPS_AND_DEVICES;

			// Only collections that appear in the payload are queried, so apps in other
			// collections are never logged.
			Map<String, HashMap> appNameAndAppToResMap = getAppNameAndAppToResMap(new ArrayList<>(collnToRespMap.keySet()),
					collnToRespMap, profileCollnMap, profileProperties);
			Map<Long, String> appNameMap = appNameAndAppToResMap.get(BlackListWhiteListConstants.APP_NAME_MAP);
			Map<Long, ArrayList<Long>> appToRes = appNameAndAppToResMap.get(BlackListWhiteListConstants.APP_RES_MAP);
			Map<Long, String> appUserMap = appNameAndAppToResMap.get(BlackListWhiteListConstants.APP_USER_MAP);

			printEventLog(appNameMap, resNameMap, appToRes, associatedUserName, customerID, event, eventConstant,
					actionTime, appUserMap);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in addEventLogEntry for blacklist whitelist action ", ex);
		}
	}

	private static void printEventLog(Map<Long, String> appGrpToName, Map<Long, String> resNameMap,
			Map<Long, ArrayList<Long>> appToRes, String associatedUserName, Long customerID, String event,
			int eventConstant, Long actionTime, Map<Long, String> appUserMap) {
		logger.log(Level.INFO,
				"Entering into print event log with attributes ----> App name map -> {0}, resNameMap -> {1}, appToRes -> {2}, userName -> {3}, customerId -> {4}, event -> {5}, appUserMap -> {6}",
				new Object[] { appGrpToName, resNameMap, appToRes, associatedUserName, customerID, event, appUserMap });
		for (Map.Entry<Long, String> appNameMap : appGrpToName.entrySet()) {
			String appName = appNameMap.getValue();
			Long appGrpId = appNameMap.getKey();
			List resList = appToRes.get(appGrpId);
			// Without a request-level user, fall back to the user who associated this app
			String userName = associatedUserName != null ? associatedUserName : appUserMap.get(appGrpId);
			// An app with no resource list yields no events, because the null check ends the loop
			// at once.
			for (int i = 0; resList != null && i < resList.size(); i++) {
				// Resource ids are parsed through toString because the lists may hold Integer or
				// Long values from JSON.
				String resName = resNameMap.get(Long.parseLong(resList.get(i).toString()));
				List<Object> remarkArgs = new ArrayList<Object>();
				ArrayList<String> remParams = new ArrayList<>();
				remParams.add(appName);
				remParams.add(resName);
				remarkArgs.add(getRemarkArgs(remParams));
				// Any missing piece, such as a resource whose name was not found, skips only that
				// one event and logs a warning.
				if (userName != null && customerID != null && appName != null && resName != null) {
					MDMEventLogHandler.getInstance().addEvent(eventConstant, userName, event,
							remarkArgs, customerID, actionTime);
				}
				else {
					logger.log(Level.WARNING, "Some null values present in the mandatory params userName -> {0}, appName -> {1}, resName -> {2}, customerId -> {3}" , new Object[] {userName,appName,resName,customerID});
				}
			}
		}
		logger.log(Level.INFO, "printEventLog() method completed");
	}

	/**
	 * The inner join drops collections that have no app group row, so such collections never reach
	 * the maps built from this query.
	 */
	private static SelectQuery getAppNameSelectQuery(List collnIds) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BlacklistAppToCollection"));
		Criteria collnIdCriteria = new Criteria(Column.getColumn("BlacklistAppToCollection", "COLLECTION_ID"),
				collnIds.toArray(), QueryConstants.IN);
		selectQuery.addJoin(new Join("BlacklistAppToCollection", "MdAppGroupDetails", new String[] { "APP_GROUP_ID" },
				new String[] { "APP_GROUP_ID" }, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("BlacklistAppToCollection", "COLLECTION_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "GROUP_DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "PLATFORM_TYPE"));
		selectQuery.setCriteria(collnIdCriteria);
		return selectQuery;
	}

	private static HashMap<Long, String> getAppNameMap(List appGroupIds) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdAppGroupDetails"));
		Criteria appGroupIdCriteria = new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"),
				appGroupIds.toArray(), QueryConstants.IN);
		selectQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MdAppGroupDetails", "GROUP_DISPLAY_NAME"));
		selectQuery.setCriteria(appGroupIdCriteria);
		HashMap<Long, String> appNameList = new HashMap<>();
		DataObject dataObject = DataAccess.get(selectQuery);
		Iterator itr = dataObject.getRows("MdAppGroupDetails");
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			Long appGroupId = (Long) row.get("APP_GROUP_ID");
			String name = row.get("GROUP_DISPLAY_NAME").toString();
			appNameList.put(appGroupId, name);
		}
		return appNameList;
	}

	/**
	 * Builds three maps keyed by app group id (names, target resources and associating user),
	 * returned under the APP_NAME_MAP, APP_RES_MAP and APP_USER_MAP keys.
	 */
	private static Map<String, HashMap> getAppNameAndAppToResMap(List collnIds, Map<String, ArrayList<Long>> collnToRes,
			HashMap profileCollnMap, HashMap profileProp) throws Exception {
		HashMap<String, HashMap> resultMap = new HashMap<>();
		HashMap<Long, String>  appNameMap = new HashMap<>();
		HashMap<Long, ArrayList<Long>> appToRes = new HashMap<>();
		HashMap<Long, String> appUserMap = new HashMap<>();
		SelectQuery selectQuery = getAppNameSelectQuery(collnIds);
		// The user map is built only when both profile maps were read, which happens only when the
		// payload has no user name.
		HashMap<Long, String> collnUserMap = profileCollnMap != null && profileProp != null
				? getCollnUserMap(profileCollnMap, profileProp) : new HashMap<>();

		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
		while (ds.next()) {
			Long collnId = (Long) ds.getValue("COLLECTION_ID");
			Long appGrpId = (Long) ds.getValue("APP_GROUP_ID");
			String appName = ds.getValue("GROUP_DISPLAY_NAME").toString();
			appNameMap.put(appGrpId, appName);
			// The stored user can be null when the collection has no associating user;
			// printEventLog then skips that app's events.
			appUserMap.put(appGrpId, collnUserMap.get(collnId));
			if (collnToRes.containsKey(collnId)) {
				// If two collections resolve to one app group, whichever row comes last overwrites
				// the resource list and user.
				appToRes.put(appGrpId, collnToRes.get(collnId));
			}
		}
		resultMap.put(BlackListWhiteListConstants.APP_NAME_MAP, appNameMap);
		resultMap.put(BlackListWhiteListConstants.APP_RES_MAP, appToRes);
		resultMap.put(BlackListWhiteListConstants.APP_USER_MAP, appUserMap);
		return resultMap;
	}

	/**
	 * Group targets are named from Resource by RESOURCE_ID and device targets from
	 * ManagedDeviceExtn by MANAGED_DEVICE_ID, and both tables provide the NAME column.
	 */
	private static Map<Long, String> getResNameMap(List resourceIds, Boolean isGroup) throws Exception {
		String tableName = "ManagedDeviceExtn";
		String columnName = "MANAGED_DEVICE_ID";
		if (isGroup) {
			tableName = "Resource";
			columnName = "RESOURCE_ID";
		}

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		Criteria resIdCriteria = new Criteria(Column.getColumn(tableName, columnName), resourceIds.toArray(),
				QueryConstants.IN);
		selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "NAME"));
		selectQuery.setCriteria(resIdCriteria);
		DataObject dataObject = DataAccess.get(selectQuery);
		Map<Long, String> resNameMap = new HashMap<Long, String>();
		Iterator rows = dataObject.getRows(tableName);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long resId = (Long) row.get(columnName);
			String name = row.get("NAME").toString();
			resNameMap.put(resId, name);
		}
		return resNameMap;
	}

	/**
	 * Maps each profile's collection to the user in its ASSOCIATED_BY_USER_NAME property; profiles
	 * without that property are skipped, and if two profiles share a collection the one iterated
	 * last wins.
	 */
	private static HashMap<Long, String> getCollnUserMap(HashMap<Long, Long> profileCollnMap,
			HashMap<Long, HashMap> profileProperties) {
		HashMap<Long, String> collnToUserMap = new HashMap<>();
		for (Map.Entry<Long, HashMap> profileProp : profileProperties.entrySet()) {
			String associatedUser = (String) profileProp.getValue().get(BlackListWhiteListConstants.Properties.ASSOCIATED_BY_USER_NAME);
			if(associatedUser != null) {
				collnToUserMap.put(profileCollnMap.get(profileProp.getKey()), associatedUser);

			}
		}
		return collnToUserMap;
	}

	// Each value holds the resource list at index 0 and the collection list at index 1
	private static HashMap<Long, List<Long>> getCollnToRespMap(HashMap<String, List> resCollnMap) {
		// Example: {A: [[1,2],[10]], B: [[3],[10,11]]} gives 10 -> [1,2,3] and 11 -> [3]; repeated
		// resource ids are kept, so each copy later yields its own event.
		HashMap<Long, List<Long>> collnResMap = new HashMap<>();
		for (Map.Entry<String, List> resColl : resCollnMap.entrySet()) {
			List resCollnMapValue = resColl.getValue();
			List<Long> resList = (List) resCollnMapValue.get(0);
			List<Long> collnList = (List) resCollnMapValue.get(1);
			for (int i = 0; i < collnList.size(); i++) {
				// Collection ids go through toString so that Integer and Long values from JSON end
				// up as the same Long key.
				Long collId = Long.parseLong(collnList.get(i).toString());
				if (collnResMap.containsKey(collId)) {
					List coll = collnResMap.get(collId);
					coll.addAll(resList);
					collnResMap.put(collId, coll);
				} else {
					// Copies the list so that a later addAll for a shared collection does not
					// change the payload's own list.
					collnResMap.put(collId, new ArrayList<>(resList));
				}
			}
		}
		return  collnResMap;
	}

	public static String getRemarkArgs(ArrayList<String> remArgs) {
		String remark = "";
		for (int i = 0; i < remArgs.size(); i++) {
			remark = remark + remArgs.get(i) + "@@@";
		}
		// Strips the trailing separator; with an empty list the end index is -3 and substring
		// throws.
		return remark.substring(0, remark.length() - "@@@".length());
	}
}
