/*
 * Builds in-memory persistence DataObjects for a system-tools collection and its config data, and
 * turns a URL-encoded JSON target string into filter DataObjects. createCollectionDO builds a
 * Collection row with setCollectionRow, reads its COLLECTION_ID, and copies that value into the
 * status, version, schedule, active-period, read-write-status and optional customer rows, so every
 * child row points at the same collection. createConfigDataDO links a ConfigDataStatus row to its
 * ConfigData row in the same way, and createMultipleConfigDataDO repeats it to gather many config
 * rows into one object. Nothing here writes to the database; callers get the DataObject or list
 * back.
 */
package com.me.dc.tools.systemtools.api.v1.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.filter.PersistFilter;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.tools.systemtools.api.v1.model.SystemToolsCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SystemToolsCollectionUtil {

	private static SystemToolsCollectionUtil systoolsconfigUtil = null;
	private static Logger systoolsconfigLog = Logger.getLogger("SystemToolsCollectionUtil");
	private static String sourceClass = ConfigCollectionUtil.class.getName();
	Hashtable configClassPaths = null;

	private SystemToolsCollectionUtil() {
	}

	/**
	 * Creates the instance on the first call and returns that same instance on later calls.
	 */
	public static SystemToolsCollectionUtil getInstance() {
		systoolsconfigUtil = (systoolsconfigUtil == null) ? new SystemToolsCollectionUtil() : systoolsconfigUtil;
		return systoolsconfigUtil;
	}

	/**
	 * Every row is stamped with the same time value, so the creation, modification and DB-updated
	 * times all match. The version columns carry that time in seconds. A DataAccessException while
	 * assembling the object is logged and rethrown as a SyMException with code 1001.
	 */
	public DataObject createCollectionDO(SystemToolsCollection collnObject, int status) throws SyMException {
		Long customerID = null;
		Properties collectionRetryProps = null;
		long time = System.currentTimeMillis();
		Row collectionRow = new Row("Collection");
		setCollectionRow(collectionRow, collnObject, time);
		Row collectionStatus = new Row("CollectionStatus");
		// The child rows take their COLLECTION_ID from the Collection row, so setCollectionRow
		// must run before these copies.
		collectionStatus.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
		collectionStatus.set("STATUS", status);
		collectionStatus.set("DB_UPDATED_TIME", time);
		systoolsconfigLog.log(Level.FINEST, "CollectionStatus row constructed...");
		Row collnVersionRow = new Row("CollectionVersion");
		collnVersionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
		setCollnVersionRow(collnVersionRow, time);
		Row schExecutionRow = new Row("CollSchExecution");
		schExecutionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
		setSchExecutionRow(schExecutionRow);
		Row collnTimePeriodRow = new Row("CollnActivePeriod");
		collnTimePeriodRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
		setCollnActivePeriodRow(collnTimePeriodRow, collnObject);
		customerID = collnObject.customerId;
		// The customer relation row is always created but is filled and added only when a customer
		// id is present.
		Row collnToCustomer = new Row("CollnToCustomerRel");
		if (customerID != null) {
			collnToCustomer.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
			collnToCustomer.set("CUSTOMER_ID", customerID);
			collnToCustomer.set("DB_UPDATED_TIME", time);
		}
		Row rwCollnRow = new Row("CollectionRWStatus");
		setCollectionRWStatus(rwCollnRow, collectionRow);
		try {
			DataObject collectionDO = DataAccess.constructDataObject();
			collectionDO.addRow(collectionRow);
			collectionDO.addRow(collectionStatus);
			collectionDO.addRow(collnVersionRow);
			collectionDO.addRow(schExecutionRow);
			collectionDO.addRow(collnTimePeriodRow);
			collectionDO.addRow(rwCollnRow);
			if (customerID != null) {
				collectionDO.addRow(collnToCustomer);
			}
			if (collectionRetryProps != null) {
				Row collectionRetry = CollectionUtil.constructCollectionRetryRow(null, collectionRetryProps);
				if (collectionRetry != null) {
					collectionDO.addRow(collectionRetry);
				}
			}
			return collectionDO;
		} catch (DataAccessException ex) {
			systoolsconfigLog.log(Level.WARNING, "Caught exception while constructing Collection instance.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * A null or empty target string skips decoding and returns an empty list. Otherwise the string
	 * is URL-decoded as UTF-8, parsed as a JSON object and handed with the login id and config
	 * type to PersistFilter. Any decode, parse or filter error is logged at SEVERE and rethrown
	 * unchanged.
	 */
	public static List addTargetData(SystemToolsCollection collnObj, Long loginID) throws Exception {

		List filterDOList = new ArrayList();
		String targetString = collnObj.targetData;
		String configType = collnObj.configType;

		try {

			if (targetString != null && !targetString.equals("")) {
				targetString = URLDecoder.decode(targetString, "UTF-8");
				JSONObject targets = new JSONObject(targetString);
				filterDOList = PersistFilter.getInstance().getNewTargetDOList(targets, loginID, configType);
			}

		} catch (Exception ex) {
			systoolsconfigLog.log(Level.SEVERE, "Caught exception while adding target Data.", ex);
			throw ex;
		}
		return filterDOList;
	}

	/**
	 * A description that is empty or only whitespace is stored as "--", so "   " becomes "--"
	 * while " a " stays as given. The collection type and apply type are fixed at 1, and
	 * SHOW_IN_VIEW is always true.
	 */
	public void setCollectionRow(Row collectionRow, SystemToolsCollection collnObject, long time) {

		int collectionType = 1;
		Integer applyAlways = 1;

		String description = "--";
		description = collnObject.description;

		if (description.trim().equals("")) {
			description = "--";
		}

		collectionRow.set("COLLECTION_NAME", collnObject.label);
		collectionRow.set("CREATION_TIME", time);
		collectionRow.set("MODIFIED_TIME", time);
		collectionRow.set("IS_SINGLE_CONFIG", collnObject.isSingleConfig);
		collectionRow.set("IS_CONFIG_COLLECTION", collnObject.isConfigCollection);
		collectionRow.set("DESCRIPTION", description);
		collectionRow.set("COLLECTION_TYPE", Integer.valueOf(collectionType));
		collectionRow.set("PLATFORM_ID", Integer.valueOf(collnObject.platform));
		collectionRow.set("IS_CONFIG_COLLECTION", collnObject.isConfigCollection);
		collectionRow.set("SHOW_IN_VIEW", true);
		collectionRow.set("APPLY_TYPE", applyAlways);
		collectionRow.set("DB_UPDATED_TIME", time);

	}

	public void setCollnVersionRow(Row collnVersionRow, long time) {
		// The time is turned from milliseconds to whole seconds and cut to an int, so
		// 1,234,567,890,123 ms becomes 1,234,567,890 in all three version columns.
		Long versionTime = time / 1000L;
		collnVersionRow.set("VERSION", versionTime.intValue());
		collnVersionRow.set("TARGET_VERSION", versionTime.intValue());
		collnVersionRow.set("RESET_VERSION", versionTime.intValue());
	}

	public void setSchExecutionRow(Row schExecutionRow) {
		schExecutionRow.set("EXECUTION_OPTION", 3);
		schExecutionRow.set("EXECUTION_OPTION", 3);
	}

	/**
	 * The active period is fixed at -1 for both start and end whatever collection is passed in.
	 */
	public void setCollnActivePeriodRow(Row collnTimePeriodRow, SystemToolsCollection collnObject) {
		collnTimePeriodRow.set("START_TIME", -1);
		collnTimePeriodRow.set("END_TIME", -1);
	}

	/**
	 * Links the read-write status row to the collection by its COLLECTION_ID and leaves the
	 * replication window off.
	 */
	public void setCollectionRWStatus(Row rwCollnRow, Row collectionRow) {
		rwCollnRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
		rwCollnRow.set("IS_REPWINDOW_ENABLED", false);
	}

	/**
	 * The loop runs max(configCount, 1) times. With configCount 3, one DataObject holds three
	 * ConfigData rows and three ConfigDataStatus rows, all with the same configId and status. On
	 * any failure the method logs the error and returns null.
	 */
	public static DataObject createMultipleConfigDataDO(SystemToolsCollection collnObj, int configCount, int configId,
			int status) {
		DataObject configDO = null;
		try {
			// At least one config is always created, even when configCount is 0
			for (int i = 0; i < configCount || i == 0; i++) {
				// After the first pass only the two rows are copied out of each new object and
				// added to the first one, so the result stays a single DataObject.
				if (configDO != null) {
					DataObject configNewDo = createConfigDataDO(collnObj, configId, status);
					Row configrow = configNewDo.getRow("ConfigData");
					Row configdataStatus = configNewDo.getRow("ConfigDataStatus");
					configDO.addRow(configrow);
					configDO.addRow(configdataStatus);
				} else {
					configDO = createConfigDataDO(collnObj, configId, status);
				}
			}
		} catch (Exception e) {
			systoolsconfigLog.log(Level.SEVERE, "Error while adding config with Add More", e);
			configDO = null;
		}
		return configDO;
	}

	/**
	 * CONFIG_TYPE is 1 when the collection's config type equals "Computer" in any case and 2 for
	 * any other value. A blank description is stored as "--", as in setCollectionRow.
	 */
	public static DataObject createConfigDataDO(SystemToolsCollection collnObj, int configId, int status)
			throws SyMException {
		String description = "--";
		int configType = 2;

		description = collnObj.description;

		if (description.trim().equals("")) {
			description = "--";
		}

		if (collnObj.configType.equalsIgnoreCase("Computer")) {
			configType = 1;
		}

		long time = System.currentTimeMillis();

		Row configDataRow = new Row("ConfigData");
		configDataRow.set("CONFIG_ID", configId);
		configDataRow.set("LABEL", collnObj.label);
		configDataRow.set("CREATION_TIME", time);
		configDataRow.set("MODIFIED_TIME", time);
		configDataRow.set("DB_UPDATED_TIME", time);
		configDataRow.set("DESCRIPTION", description);
		configDataRow.set("CONFIG_TYPE", configType);

		Row configDataStatusRow = new Row("ConfigDataStatus");
		// The status row takes its CONFIG_DATA_ID from the ConfigData row just built, so both rows
		// refer to the same config entry.
		configDataStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
		configDataStatusRow.set("CONFIG_STATUS", status);
		try {
			DataObject configDO = DataAccess.constructDataObject();
			configDO.addRow(configDataRow);
			configDO.addRow(configDataStatusRow);
			return configDO;
		} catch (DataAccessException ex) {
			// The DataAccessException is wrapped in a SyMException with code 1001 without being
			// logged here.
			throw new SyMException(1001, ex);
		}
	}
}
