/*
 * Builds InvComputer rows from agent inventory scan data and hands them to each InventoryData for
 * storing. populateComputerData collects the resources whose scan JSON has any of the keys 20, 4,
 * 24, 2 or 1, and loads their stored InvComputer rows with one IN query. For each resource it then
 * fills a row from key 20 through createComputerRow and from the other keys through
 * setAdditionalData. A row with no stored match is handed over as an addition and marks the scan
 * as first; a matched row is handed over as an update. updateComputerSpaceData separately re-sums
 * disk space for difference scans, then sets the percentage columns in one batch update.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.inventory.InvQueueData.InvBulkPopulatorUtil;
import com.adventnet.sym.server.inventory.InvQueueData.InvManufacturerUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvComputerDataPopulator {
	/**
	 * Class name passed to every SyMLogger call so log entries can be traced to this class.
	 */
	private static String sourceClass = "InvComputerDataPopulator";

	private static Logger logger = Logger.getLogger("InventoryLog");
	
	/**
	 * Built per instance from the scan data store, which is why createComputerRow is an instance
	 * method while the other methods are static.
	 */
	private InvManufacturerUtil invManufacturerUtil = null;
	
	public InvComputerDataPopulator(ProcessedScanDataStore processedScanDataStore) {
		this.invManufacturerUtil = new InvManufacturerUtil(processedScanDataStore);
	}
	
	/**
	 * Loads all stored InvComputer rows for the given resource IDs in a single IN query, so
	 * populateComputerData does not query once per computer. Returns null when the list is empty
	 * or the query throws; the exception is only logged, so callers must check for null.
	 */
	private static DataObject getINVComputerDO(ArrayList<Long> rids) {
		DataObject dataObject = null;
		try {
			if (rids.size() > 0) {
				Criteria criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.setCriteria(criteria);
				dataObject = DataAccess.get(query);
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getINVComputerDO", "Exception while getting invcomputer DO", e);

		}
		return dataObject;
	}
	
	/**
	 * Difference scans hold key 20 as an object that InventoryDataHandler.getJSONObject unwraps,
	 * while full scans hold an array whose first element is used. Returns null when a full scan
	 * has no array under key 20; an empty array makes getJSONObject(0) throw.
	 */
	private static JSONObject getComputerData(JSONObject inventoryData, boolean isDiffData) throws Exception {
		JSONObject computerData = null;
		if (isDiffData) {
			computerData = inventoryData.optJSONObject(Integer.toString(20));
			computerData = InventoryDataHandler.getJSONObject(computerData);
		} else {
			JSONArray jsonArray = inventoryData.optJSONArray(Integer.toString(20));
			if (jsonArray != null) {
				computerData = jsonArray.getJSONObject(0);
			}
		}
		return computerData;
	}
	
	/**
	 * Fills disk totals, computer type, asset tag, installation year, service tag and description
	 * from scan keys 4, 24, 2 and 1, then always sets COMPUTER_ID. Sections missing from the scan
	 * leave their columns untouched. Any exception is logged and rethrown so the caller can mark
	 * that resource as failed.
	 */
	public static Row setAdditionalData(InventoryData invData, Row computerRow) throws Exception {
		try {
			JSONObject inventoryData = invData.agentData;
			JSONObject logicalDisk = null;
			JSONObject sysEnclosure = null;
			JSONObject bios = null;
			JSONObject os = null;
			JSONArray logicalDiskArray = null;
			// Difference scans carry each section as an object for the handler helpers to convert;
			// full scans carry arrays, and only element 0 of keys 24, 2 and 1 is read.
			if (invData.isDiffScan == true) {
				logicalDisk = inventoryData.optJSONObject(Integer.toString(4));
				logicalDiskArray = InventoryDataHandler.getJSONArray(logicalDisk);
				sysEnclosure = inventoryData.optJSONObject(Integer.toString(24));
				sysEnclosure = InventoryDataHandler.getJSONObject(sysEnclosure);
				bios = inventoryData.optJSONObject(Integer.toString(2));
				bios = InventoryDataHandler.getJSONObject(bios);
				os = inventoryData.optJSONObject(Integer.toString(1));
				os = InventoryDataHandler.getJSONObject(os);
			} else {
				logicalDiskArray = inventoryData.optJSONArray(Integer.toString(4));
				JSONArray systemEnclosureArray = inventoryData.optJSONArray(Integer.toString(24));
				if (systemEnclosureArray != null) {
					sysEnclosure = systemEnclosureArray.getJSONObject(0);
				}
				JSONArray biosArray = inventoryData.optJSONArray(Integer.toString(2));
				if (biosArray != null) {
					bios = biosArray.getJSONObject(0);
				}
				JSONArray osArray = inventoryData.optJSONArray(Integer.toString(1));
				if (osArray != null) {
					os = osArray.getJSONObject(0);
				}
			}
			if (logicalDiskArray != null) {
				// The same disk array is read twice: false asks for the total size and true for
				// the free space, and both are converted to GB before being stored.
				Long diskSize = InventoryComputerDataHandler.getHardDiskSpaceInfo(logicalDiskArray, false);
				Long diskFreeSpace = InventoryComputerDataHandler.getHardDiskSpaceInfo(logicalDiskArray, true);
				computerRow.set("TOTAL_SIZE_GB", InvBulkPopulatorUtil.getSizeInGB(diskSize));
				computerRow.set("FREE_SPACE_GB", InvBulkPopulatorUtil.getSizeInGB(diskFreeSpace));
			}
			if (sysEnclosure != null) {
				computerRow.set("COMPUTER_TYPE", InventoryComputerDataHandler.getComputerType(sysEnclosure));
				computerRow.set("ASSET_TAG", InventoryDataHandler.getValueFromJSONObject(sysEnclosure, 2402));
			}
			if (bios != null) {
				computerRow.set("YEAR_OF_INSTALLATION", InventoryComputerDataHandler.getYearOfInstallation(bios));
			}
			// The service tag source depends on the OS type: osType 2 reads field 109 of the OS
			// section, and every other type reads field 206 of the BIOS section. If the chosen
			// section is missing, the tag keeps whatever the row already held.
			if (invData.osType == 2) {
				if (os != null) {
					computerRow.set("SERVICETAG", InventoryDataHandler.getValueFromJSONObject(os, 109));
				}
			} else if (bios != null) {
				computerRow.set("SERVICETAG", InventoryDataHandler.getValueFromJSONObject(bios, 206));
			}
			if (os != null) {
				computerRow.set("DESCRIPTION", InventoryDataHandler.getValueFromJSONObject(os, 112));
			}
			computerRow.set("COMPUTER_ID", invData.resourceID);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "setAdditionalData", "Exception while updating additional computer data", e);
			throw e;
		}
		return computerRow;
	}
	
	/**
	 * Copies the key-20 columns from the scan object into the given row, then derives the MB and
	 * GB RAM columns from TOTAL_RAM_MEMORY and stamps the update time and manufacturer ID. A null
	 * classObject returns the row unchanged. Any failure is logged and wrapped in a SyMException
	 * with code 1001.
	 */
	public Row createComputerRow(JSONObject classObject, ArrayList columnsList, Row computerRow) throws SyMException {
		String sourceMethod = "createComputerRow-overloaded";
		try {
			if (classObject != null) {
				computerRow = InvBulkPopulatorUtil.createInvRowByClassID(classObject, computerRow, columnsList);
				// TOTAL_RAM_MEMORY must already have been set by createInvRowByClassID; the cast
				// assumes that column holds a Long.
				Long ramMemory = (Long) computerRow.get("TOTAL_RAM_MEMORY");
				computerRow.set("TOTAL_RAM_MEMORY_MB", InvBulkPopulatorUtil.getSizeInMB(ramMemory));
				computerRow.set("TOTAL_RAM_MEMORY_GB", InvBulkPopulatorUtil.getSizeInGB(ramMemory));
				computerRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
				computerRow.set("MANUFACTURER_ID", invManufacturerUtil.getManufacturerID(classObject, 20));
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Formed row : {0}", new Object[] { computerRow });
			return computerRow;
		} catch (Exception ex2) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex2);
			throw new SyMException(1001, ex2);
		}
	}
	
	/**
	 * Populate inventory details of Computers.
	 * 
	 * @param invDataList
	 */
	public void populateComputerData(ArrayList<InventoryData> invDataList) {
		String sourceMethod = "populateComputerData";
		// Holds the IDs of resources that are valid and carry at least one relevant key; the
		// second loop processes only these.
		ArrayList applicableList = new ArrayList();
		String strTableName = null;
		DataObject invCompDO = null;
		Row row = null;
		strTableName = InvDBUtil.getTableName(20);
		ArrayList columnsList = InvDBUtil.getInvTableColumnList(20);
		/*
		 * Only resources whose scan data has at least one of the classes read below are processed.
		 */

		try {
			for (InventoryData invData : invDataList) {
				if (invData.isValidData()) {
					JSONObject inventoryData = invData.agentData;
					if (inventoryData.has(Integer.toString(20)) || inventoryData.has(Integer.toString(4)) 
							|| inventoryData.has(Integer.toString(24)) || inventoryData.has(Integer.toString(2)) 
							|| inventoryData.has(Integer.toString(1))) {
						applicableList.add(invData.resourceID);
					}
				}
			}
			// Inside the same try as the filtering loop, so a failure here leaves invCompDO null,
			// and every applicable resource is then treated as new.
			invCompDO = getINVComputerDO(applicableList);

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating computer data", e);
		}
		for (InventoryData invData : invDataList) {
			if (invData.isValidData() && applicableList.contains(invData.resourceID)) {
				try {
					JSONObject computerData = null;
					// Starts empty and is replaced by the stored row's own DataObject when a match
					// is found, so updates go through the loaded data.
					DataObject updationDO = new WritableDataObject();
					DataObject additionDO = null;
					Criteria criteria = null;
					String serviceTagFromDB = null;
					computerData = getComputerData(invData.agentData, invData.isDiffScan);
					// Reset on each pass so a row left from the previous resource is never reused.
					row = null;
					if ((invCompDO != null) && !invCompDO.isEmpty()) {
						criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
						row = invCompDO.getRow("InvComputer", criteria);
						if (row != null) {
							serviceTagFromDB = (String) row.get("SERVICETAG");
							ArrayList list = new ArrayList();
							list.add("InvComputer");
							updationDO = invCompDO.getDataObject(list, row);
						}
					}
					// No stored row means this is the resource's first scan; if the table name
					// could not be resolved, row stays null and the resource is skipped without
					// error.
					if ((strTableName != null) && (row == null)) {
						row = new Row(strTableName);
						invData.isFirstScan = Boolean.TRUE;
					}
					if (row != null) {
						row = createComputerRow(computerData, columnsList, row);
						row = setAdditionalData(invData, row);
						String serviceTag = (String) row.get("SERVICETAG");
						// History is only decided when both the new and the stored service tag are
						// real values, not "Not Specified" or "--". It is then set true when they
						// match, ignoring case, and false when they differ; otherwise the flag is
						// left as it was.
						if ((serviceTag != null) && (!serviceTag.equalsIgnoreCase("Not Specified")) && (!serviceTag.equalsIgnoreCase("--"))
								&& (serviceTagFromDB != null) && (!serviceTagFromDB.equalsIgnoreCase("Not Specified"))
								&& (!serviceTagFromDB.equalsIgnoreCase("--"))) {
							invData.isHistoryNeeded = !serviceTag.equalsIgnoreCase(serviceTagFromDB) ? false : true;
						}
						// First scans get a fresh DataObject holding the new row as an addition.
						// Existing rows are updated both in their own DataObject and in the
						// bulk-loaded invCompDO, so the shared copy stays current.
						if (invData.isFirstScan) {
							additionDO = new WritableDataObject();
							additionDO.addRow(row);
							invData.setAdditionDataToDO(additionDO);
							SyMLogger.debug(logger, sourceClass, "populateComputerData", "DO to be populated (added) with InvComputer row : {0}",
									new Object[] { row });

						} else {
							updationDO.updateRow(row);
							invData.setUpdatationDataToDO(updationDO);
							invCompDO.updateRow(row);
						}
					}
				} catch (Exception e) {
					SyMLogger.error(logger, sourceClass, "populateComputerData", "Exception while populating computer data for "+invData.computerName, e);
					invData.errorCode = 2000L;
					invData.failureMsg = "Problem in populating computer data";
				}
			}
		}
	}
	
	/**
	 * Recomputes total disk size, free space and disk free / used percentages of the computers from difference scans.
	 * 
	 * @param invDataList
	 */
	public static void updateComputerSpaceData(ArrayList<InventoryData> invDataList) {
		String sourceMethod = "updateComputerSpaceData";
		ArrayList<Long> rids = new ArrayList<>();
		for (InventoryData invData : invDataList) {
			try {
				if (invData.isValidData() && invData.isDiffScan == true) {
					// The ID is added before the queries run, so the percentage update still
					// covers this computer even if its sum update throws.
					rids.add(invData.resourceID);
					Criteria ridC;
					SelectQuery sumQuery;
					Join join;
					Column column;
					DerivedColumn totalSize, totalFreeSpace;
					UpdateQuery updateQuery;
					ridC = new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
					sumQuery = new SelectQueryImpl(Table.getTable("InvLogicalDisk"));
					join = new Join("InvLogicalDisk", "InvHWComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" },
							Join.INNER_JOIN);
					column = Column.getColumn("InvLogicalDisk", "SIZE_GB").summation();
					column.setColumnAlias("TOTAL_SIZE_SUM");
					sumQuery.addSelectColumn(column);
					sumQuery.addJoin(join);
					sumQuery.setCriteria(ridC);
					// Each sum is a correlated SELECT used as a DerivedColumn, so the database
					// computes it inside the UPDATE rather than the code reading it first.
					totalSize = new DerivedColumn("TOTAL_SIZE_SUM", sumQuery);

					sumQuery = new SelectQueryImpl(Table.getTable("InvLogicalDisk"));
					join = new Join("InvLogicalDisk", "InvHWComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" },
							Join.INNER_JOIN);
					column = Column.getColumn("InvLogicalDisk", "FREE_SPACE_GB").summation();
					column.setColumnAlias("FREE_SPACE_SUM");
					sumQuery.addSelectColumn(column);
					sumQuery.addJoin(join);
					sumQuery.setCriteria(ridC);

					totalFreeSpace = new DerivedColumn("FREE_SPACE_SUM", sumQuery);

					updateQuery = new UpdateQueryImpl("InvComputer");
					updateQuery.setUpdateColumn("TOTAL_SIZE_GB", totalSize);
					updateQuery.setUpdateColumn("FREE_SPACE_GB", totalFreeSpace);
					updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
					Criteria ridCriteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
					updateQuery.setCriteria(ridCriteria);
					DBHandlerFactoryProvider.getDBHandler().update(updateQuery);

				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, "populateComputerData", "Exception while updating computer space data for computer "+invData.computerName, e);
			}
		}
		try {

			UpdateQuery updateQuery = new UpdateQueryImpl("InvComputer");
			// Multiplying by 100 before dividing keeps integer division from dropping to zero:
			// with 30 GB free of 120 GB, 30*100/120 gives 25, while 30/120*100 would give 0.
			Column diskPerIntermediateVal = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn("InvComputer", "FREE_SPACE_GB"), 100);
			Column diskPerFinalValue = Column.createOperation(Operation.operationType.DIVIDE, diskPerIntermediateVal, Column.getColumn("InvComputer", "TOTAL_SIZE_GB"));
			// Used space is total minus free; with 120 GB total and 30 GB free, the used
			// percentage is 90*100/120 = 75.
			Column usedSpaceValue = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("InvComputer", "TOTAL_SIZE_GB"),Column.getColumn("InvComputer", "FREE_SPACE_GB"));
			Column usedPerIntermediateVal = Column.createOperation(Operation.operationType.MULTIPLY, usedSpaceValue, 100);
			Column usedPerFinalValue = Column.createOperation(Operation.operationType.DIVIDE, usedPerIntermediateVal, Column.getColumn("InvComputer", "TOTAL_SIZE_GB"));
			// Each step is typed as an integer, so the stored percentages are whole numbers.
			diskPerIntermediateVal.setType(Types.INTEGER);
			diskPerFinalValue.setType(Types.INTEGER);
			usedSpaceValue.setType(Types.INTEGER);
			usedPerIntermediateVal.setType(Types.INTEGER);
			usedPerFinalValue.setType(Types.INTEGER);
			updateQuery.setUpdateColumn("DISK_FREE_PERCENTAGE", diskPerFinalValue);
			updateQuery.setUpdateColumn("DISK_USED_PERCENTAGE", usedPerFinalValue);
			updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
			Criteria ridCriteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
			updateQuery.setCriteria(ridCriteria);
			DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while updating computer's additional data : ", e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while updating computer's additional data : ", e);
		}
	}
}
