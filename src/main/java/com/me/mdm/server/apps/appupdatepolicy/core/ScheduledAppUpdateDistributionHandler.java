/*
 * Collects what a scheduled app update distribution needs for one collection and returns it as a
 * Properties map. executeScheduledAppUpdateDistribution runs three separate persistence queries:
 * group profile rows, resource profile rows, and the package-to-update-config rows for the given
 * config and customer. It packs the results under fixed keys. Slot start and end times come from
 * the first DeploymentWindowTemplate row of the config result. No state is kept between calls.
 */
package com.me.mdm.server.apps.appupdatepolicy.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.apps.appupdatepolicy.util.AppUpdatePolicyDBHandler;

import java.util.Properties;

public class ScheduledAppUpdateDistributionHandler {

	public Properties executeScheduledAppUpdateDistribution(Long appUpdateConfigID, Long collectionID, Long customerID) throws Exception {
		// The group and resource lookups depend only on the collection; the update config query is
		// built separately from the config and customer IDs.
		DataObject groupDO = fetchGroupDO(collectionID);

		DataObject resourceDO = fetchResourceDO(collectionID);

		SelectQuery appScheduledUpdateQuery = null;

		DataObject appScheduledUpdateObject = null;

		appScheduledUpdateQuery = AppUpdatePolicyDBHandler.getPackageToAppUpdateConfigQuery(appUpdateConfigID, customerID);

		appScheduledUpdateObject = MDMUtil.getPersistence().get(appScheduledUpdateQuery);

		Properties properties = new Properties();

		properties.put("groupDO", groupDO);
		properties.put("resourceDO", resourceDO);
		// The value is the string "false", not a Boolean, so readers must compare strings.
		properties.put("anytimeDistribution", "false");

		Integer slotStartTime = getSlotStartTime(appScheduledUpdateObject);
		Integer slotEndTime = getSlotEndTime(appScheduledUpdateObject);

		// When the config query returns nothing, both slot keys are left out; putting a null into
		// Properties, a Hashtable, would throw NullPointerException.
		if (null != slotStartTime && null != slotEndTime) {
			properties.put("slotStartTime", slotStartTime);
			properties.put("slotEndTime", slotEndTime);
		}

		// The whole config DataObject is passed on, not just the window times.
		properties.put("appGroupDO", appScheduledUpdateObject);

		return properties;
	}

	private DataObject fetchGroupDO(Long autoUpdateCollectionId) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RecentProfileForGroup"));
		Criteria collnCriteria = new Criteria(new Column("RecentProfileForGroup", "COLLECTION_ID"), autoUpdateCollectionId, QueryConstants.EQUAL);
		Criteria markedForDeleteCriteria = new Criteria(new Column("RecentProfileForGroup", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);

		// Only rows for this collection that are not marked for delete are kept. The result may be
		// empty.
		selectQuery.setCriteria(collnCriteria.and(markedForDeleteCriteria));
		selectQuery.addSelectColumn(new Column("RecentProfileForGroup", "*"));

		DataObject groupDO = MDMUtil.getPersistence().get(selectQuery);

		return groupDO;
	}

	private DataObject fetchResourceDO(Long autoUpdateCollectionId) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
		Criteria collnCriteria = new Criteria(new Column("RecentProfileForResource", "COLLECTION_ID"), autoUpdateCollectionId, QueryConstants.EQUAL);
		Criteria markedForDeleteCriteria = new Criteria(new Column("RecentProfileForResource", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);

		selectQuery.setCriteria(collnCriteria.and(markedForDeleteCriteria));
		selectQuery.addSelectColumn(new Column("RecentProfileForResource", "*"));

		DataObject resourceDO = MDMUtil.getPersistence().get(selectQuery);

		return resourceDO;
	}

	/**
	 * Returns null for an empty DataObject. Otherwise it reads only the first
	 * DeploymentWindowTemplate row, so any further window rows are ignored.
	 */
	private Integer getSlotStartTime(DataObject appScheduledDataObject) throws DataAccessException {
		Integer slotStartTime = null;
		if (!appScheduledDataObject.isEmpty()) {
			Row row = appScheduledDataObject.getFirstRow("DeploymentWindowTemplate");
			slotStartTime = (Integer) row.get("WINDOW_START_TIME");
		}

		return slotStartTime;
	}

	/**
	 * Mirrors getSlotStartTime but reads WINDOW_END_TIME from the same first row.
	 */
	private Integer getSlotEndTime(DataObject appScheduledDataObject) throws DataAccessException {
		Integer slotEndTime = null;
		if (!appScheduledDataObject.isEmpty()) {
			Row row = appScheduledDataObject.getFirstRow("DeploymentWindowTemplate");
			slotEndTime = (Integer) row.get("WINDOW_END_TIME");
		}

		return slotEndTime;
	}
}
