/*
 * Reconciles the hardware inventory that agents report for a batch of computers with the stored
 * hardware tables, one hardware class at a time. populateHardwareData reads the classes to process
 * and splits the batch into two groups: resources whose agent data carries the class, and
 * full-scan resources whose data lacks it. It loads the stored rows for each group with one joined
 * query. Reporting resources go through diff-section or full key-matching paths, and each entry
 * ends in addHardwareData, updateHardwareData or deleteRemovedHardware. New, changed and removed
 * rows are handed to the InventoryData or the shared ProcessedScanDataStore rather than written
 * through DataAccess, and audit history and removal alerts are gathered along the way. The static
 * disk-drive helpers at the end are the exception: they read and update free space directly in the
 * database.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.inventory.InvQueueData.InvBulkPopulatorUtil;
import com.adventnet.sym.server.inventory.InvQueueData.InvManufacturerUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvHardwareBulkPopulator {

	/**
	 * Class name passed as the source to every SyMLogger call in this class.
	 */
	private static String sourceClass = "InvHardwareBulkPopulator";

	/**
	 * Shared logger named InventoryLog; all output of this class goes through it, directly or
	 * through SyMLogger.
	 */
	private static Logger logger = Logger.getLogger("InventoryLog");

	/**
	 * Category value handed to InventoryDataHandler.createInvComponentRow when addHardwareData
	 * creates the InvComponent row for a new hardware entry.
	 */
	private static int hardwareCategory = 2;

	/**
	 * Store shared with the rest of scan processing; every InvHWData is built from it, and
	 * createInvHWRow appends new InvHW rows to its inventoryNWAddDO.
	 */
	private ProcessedScanDataStore processedScanDataStore;

	/**
	 * Only the instance methods (the add, update, delete and populate paths) use the store, so
	 * populateHardwareData needs a constructed populator; the static helpers can be called without
	 * one.
	 */
	public InvHardwareBulkPopulator(ProcessedScanDataStore processedScanDataStore) {
		this.processedScanDataStore = processedScanDataStore;
	}

	/**
	 * Get Hardware ComponentType DO
	 * 
	 * @return DataObject
	 */
	public static DataObject getHardwareComponentTypeDO() {
		// The logged method name differs from the real one. When the query fails, this returns
		// null, and populateHardwareData then processes no hardware class at all.
		String sourceMethod = "getComponentTypeDO";
		try {
			// These four ids are matched against InvComponentType.COMPONENT_TYPE with comparator
			// 9; each returned row's COMPONENT_TYPE becomes one hwClassID in populateHardwareData.
			ArrayList componentIds = new ArrayList();
			componentIds.add(Integer.valueOf(1));
			componentIds.add(Integer.valueOf(20));
			componentIds.add(Integer.valueOf(24));
			componentIds.add(Integer.valueOf(18));

			Table invObjTable = Table.getTable("InvComponentType");
			SelectQuery query = new SelectQueryImpl(invObjTable);
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(new Column("InvComponentType",
					"COMPONENT_TYPE"), componentIds.toArray(),
					9);
			query.setCriteria(criteria);
			// The query runs through the persistence handle from SyMUtil, and the resulting
			// DataObject holds the matching InvComponentType rows.
			DataObject dobj = SyMUtil.getPersistence().get(query);
			return dobj;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured.", ex);
		}
		return null;
	}
	
	
	/**
	 * Loads, in one query, all stored hardware of one class for the given computers. It takes
	 * InvHWComponent rows whose COMPUTER_ID is in rids and joins InvComponent, InvHW and
	 * InvManufacturer, plus the class table and, for classes 37 and 25, the user relation. The
	 * returned DataObject is the working set that the populate methods search and change in
	 * memory.
	 */
	private static DataObject getINVHardwareDO(int hwClassID,
			ArrayList<Long> rids) {

		DataObject dobj = new WritableDataObject();
		try {
			// An empty rids list skips the query and returns the empty WritableDataObject, so
			// callers can always call getRows on the result. The same empty object comes back when
			// the query throws.
			if (rids.size() > 0) {
				String componentID = "COMPONENT_ID";
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvHWComponent"));
				Criteria criteria = new Criteria(Column.getColumn(
						"InvHWComponent", "COMPUTER_ID"),
						rids.toArray(), 8);

				Join join0 = new Join("InvHWComponent", "InvComponent",
						new String[] { componentID }, new String[] { componentID },
						2);
				Join join1 = new Join("InvHWComponent", "InvHW",
						new String[] { "HW_ID" }, new String[] { "HW_ID" },
						2);
				Join join2 = new Join("InvHW", "InvManufacturer",
						new String[] { "MANUFACTURER_ID" },
						new String[] { "MANUFACTURER_ID" }, 2);

				query.addJoin(join0);
				query.addJoin(join1);
				query.addJoin(join2);
				
				// Classes 14, 6, 26 and 10 get no per-class table. Every other class joins the
				// table named by InvDBUtil.getTableName, which lets the update path find the class
				// row by COMPONENT_ID; a null table name leaves the join out.
				if (hwClassID != 14
						&& hwClassID != 6
						&& hwClassID != 26
						&& hwClassID != 10) {
					String strTable = InvDBUtil.getTableName(hwClassID);
					if (strTable != null) {
						Join join = new Join("InvHWComponent", strTable,
								new String[] { componentID },
								new String[] { componentID }, 2);
						query.addJoin(join);
					}
				}
				
				// Only classes 37 and 25 load the InvHWInstalledToUserRel and InvSystemUsers rows,
				// joined with type 1 rather than 2. The per-user matching in
				// deleteRemovedHardwares, getComponentIDs and populateFullHWData reads these rows
				// from the DataObject.
				if(hwClassID == 37 || hwClassID == 25){
					Join join4 = new Join("InvHWComponent",
							"InvHWInstalledToUserRel",
							new String[] { "COMPONENT_ID" },
							new String[] { "HW_INSTALLED_ID" }, 1);
					query.addJoin(join4);
					
					Join usersJoin = new Join("InvHWInstalledToUserRel", "InvSystemUsers", new String[] {"USER_COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, 1);
					query.addJoin(usersJoin);
					
				}
				
				
				// Selecting all columns keeps full rows of every joined table in the DataObject,
				// not only InvHWComponent.
				query.addSelectColumn(Column.getColumn( null, "*"));
				query.setCriteria(criteria);
				dobj = SyMUtil.getPersistence().get(query);
			}
		} catch (Exception ex) {
			// The error is logged with the class name and the resource ids, and dobj stays the
			// empty object created above.
			String obj = InvDBUtil.getInvObjectName(hwClassID);
			SyMLogger
					.error(logger, sourceClass, "getINVHardwareDO",
							"Exception while getting " + obj
									+ " DataObject for : " + rids.toString(),
							ex);
		}
		return dobj;
	}
	

	/**
	 * Collects the resourceIDs of valid entries whose agent data has a key equal to hwClassID as a
	 * decimal string. For example, hwClassID 4 selects entries with key "4". Invalid entries are
	 * skipped, and on an exception the list built so far is returned.
	 */
	public static ArrayList getApplicableList(int hwClassID, ArrayList<InventoryData> invDataList){
		ArrayList applicableList = new ArrayList();
		try{
			for(InventoryData invData : invDataList){
				if(invData.isValidData()){
					JSONObject inventoryData = invData.agentData;
					if(inventoryData.has(Integer.toString(hwClassID))){
							applicableList.add(invData.resourceID);	
					}
				}
			}
		}catch(Exception e){
			SyMLogger.error(logger,sourceClass, "getApplicableList", "Exception while getting applicable list for classID :" +hwClassID, e);
		}
		return applicableList;
	}
	
	/**
	 * Collects the resourceIDs of valid full-scan entries whose agent data lacks the hwClassID
	 * key. Diff scans are left out, so a class missing from a diff scan never puts that resource's
	 * stored rows into the deletion DataObject of populateHardwareData.
	 */
	public static ArrayList getRemovalList(int hwClassID, ArrayList<InventoryData> invDataList){
		ArrayList deletionList = new ArrayList();
		try{
			for(InventoryData invData : invDataList){
				if(invData.isValidData()){
					JSONObject inventoryData = invData.agentData;
					if(!inventoryData.has(Integer.toString(hwClassID)) && !invData.isDiffScan){
							deletionList.add(invData.resourceID);	
					}
				}
			}
		}catch(Exception e){
			SyMLogger.error(logger,sourceClass, "getApplicableList", "Exception while getting applicable list for classID :" +hwClassID, e);
		}
		return deletionList;
	}
	

	/**
	 * Gets the component criteria for the current hardware
	 * 
	 * @param hwRow
	 * @param hardwareDO
	 * @param sid
	 * @return hwCompCrit
	 * @throws Exception
	 */
	public static Criteria getHardwareComponentCriteria(Row hwRow,
			DataObject hardwareDO, String sid, InvHWData invHWData, InventoryData invData) throws Exception {
		// Matches an InvHWComponent row on the InvHW row's HW_ID and the agent's DEVICE_ID; a null
		// hwRow yields null. With a SID, the match is narrowed to components linked to that user
		// through getComponentIDs. If the user has no linked component, the criteria stay
		// unrestricted.
		Criteria hwCompCrit = null;
		if (hwRow != null) {
			Object hwId = hwRow.get("HW_ID");
			hwCompCrit = new Criteria(new Column("InvHWComponent", "HW_ID"),
					hwId, 0).and(new Criteria(new Column(
					"InvHWComponent", "DEVICE_ID"), invHWData.deviceId,
					0));

			if (sid != null) {
				// The component ids are compared against COMPONENT_ID with comparator 8.
				ArrayList componentIDs = getComponentIDs(hardwareDO, sid, invData);
				if (!componentIDs.isEmpty()) {
					hwCompCrit = hwCompCrit.and(new Criteria(new Column(
							"InvHWComponent", "COMPONENT_ID"), componentIDs
							.toArray(), 8));
				}
			}
		}
		return hwCompCrit;
	}

	/**
	 * Gets the matching row from dataObject
	 * 
	 * @param dataObject
	 * @return
	 * @throws Exception
	 */
	public static Row getHardwareRowFromDO(DataObject dataObject,
			InvHWData invHWData, InventoryData invData) throws Exception {
		// Searches only rows already loaded in dataObject, matching HW_NAME (fourth argument
		// false), COMPONENT_TYPE, CUSTOMER_ID and MANUFACTURER_ID together. A changed name or
		// manufacturer therefore yields null, which sends updateHardwareData into its fallback
		// path.
		Criteria hwNameCrit = new Criteria(Column.getColumn("InvHW", "HW_NAME"),
				invHWData.hardwareName, 0, false);
		Criteria compTypeCrit = new Criteria(Column.getColumn("InvHW",
				"COMPONENT_TYPE"), Integer.valueOf(invHWData.hwType), 0);
		Criteria custIDCrit = new Criteria(Column.getColumn("InvHW",
				"CUSTOMER_ID"), invData.customerID, 0);
		Criteria manufacturerIDCri = new Criteria(new Column("InvHW",
				"MANUFACTURER_ID"), invHWData.manufacturerId,
				0);
		// When InvManufacturerUtil.isUVHValue accepts the manufacturer id, no lookup happens and
		// null is returned.
		if (!InvManufacturerUtil.isUVHValue(invHWData.manufacturerId)) {
			Row hardwareRow = dataObject.getRow("InvHW", hwNameCrit.and(
					compTypeCrit).and(custIDCrit).and(manufacturerIDCri));
			return hardwareRow;
		}
		return null;
	}

	/*
	 * Gets the InvHW row matching the hardware name, component type, customer and manufacturer,
	 * first from the data object and otherwise from the database
	 */
	public static Row getHardwareRow(DataObject dataObject,
			InvHWData invHWData, InventoryData invData) throws Exception {
		// Unlike getHardwareRowFromDO, this falls back to a database query. An InvHW row with the
		// same customer, name, type and manufacturer that is referenced only by computers outside
		// the loaded batch is therefore found and reused. It is called by addHardwareData and
		// populateFullHWData.
		SyMLogger.debug(logger, sourceClass, "getHardwareRow",
				"Started method : getHardwareRow(...)");
		Row hardwareRow = null;
		if (!InvManufacturerUtil.isUVHValue(invHWData.manufacturerId)) {
			hardwareRow = getHardwareRowFromDO(dataObject, invHWData, invData);
			if(hardwareRow == null){
				// Construct criteria to get HW row
				Criteria hwNameCrit = new Criteria(Column.getColumn("InvHW",
						"HW_NAME"), invHWData.hardwareName,
						0, false);
				Criteria compTypeCrit = new Criteria(Column.getColumn("InvHW",
						"COMPONENT_TYPE"), Integer.valueOf(invHWData.hwType), 0);
				Criteria custIDCrit = new Criteria(Column.getColumn("InvHW",
						"CUSTOMER_ID"), invData.customerID, 0);
				Criteria manufacturerIDCri = new Criteria(new Column("InvHW",
						"MANUFACTURER_ID"), invHWData.manufacturerId,
						0);
				SelectQuery query = new SelectQueryImpl(Table
						.getTable("InvHW"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.setCriteria(hwNameCrit.and(compTypeCrit).and(custIDCrit)
						.and(manufacturerIDCri));

				// DataAccess.get reads straight from the database; when several InvHW rows match,
				// only the first row of the result is taken.
				DataObject dobj = DataAccess.get(query);
				if (dobj != null && !dobj.isEmpty()) {
					hardwareRow = dobj.getRow("InvHW");
				}

				SyMLogger.debug(logger, sourceClass, "getHardwareRow",
						"InvHW row : {0}", new Object[] { hardwareRow });
				SyMLogger.debug(logger, sourceClass, "getHardwareRow",
						"Ended method : getHardwareRow(...)");
			}
		}
		return hardwareRow;
	}

	

	/**
	 * Fills a fresh InvHW row from the agent data and appends it to the shared inventoryNWAddDO,
	 * so the row lives in the store rather than being written here. DETECTED_TIME is the current
	 * time in milliseconds. A null hardwareName returns null without touching the store, and any
	 * failure becomes SyMException 1001.
	 */
	public Row createInvHWRow(Row newhwRow, InvHWData invHWData, InventoryData invData) throws SyMException{
		String sourceMethod = "getInvHWRow";
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Method called.");
		try {
			if (invHWData.hardwareName != null) {

				newhwRow.set("CUSTOMER_ID", invData.customerID);
				newhwRow.set("HW_NAME", invHWData.hardwareName);
				newhwRow.set("COMPONENT_TYPE", new Integer(invHWData.hwType));
				newhwRow.set("DETECTED_TIME", Long.valueOf(System.currentTimeMillis()));
				newhwRow.set("MANUFACTURER_ID", invHWData.manufacturerId);

				SyMLogger.debug(logger, sourceClass, sourceMethod,
						"New Hardware is identified : " + invHWData.hardwareName);
				// The caller reads HW_ID from this same row object right afterwards to link the
				// new InvHWComponent row to it.
				processedScanDataStore.inventoryNWAddDO.addRow(newhwRow);
			} else {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Method ended.");
				return null;
			}

		} catch (DataAccessException ex) {
			throw new SyMException(1001, ex);
		} catch (Exception ex) {
			throw new SyMException(1001, ex);
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Method ended.");
		return newhwRow;
	}

	
	/**
	 * A BIOS row without RELEASE_DATE gets 0 for both RELEASE_DATE and YEAR_OF_INSTALLATION; a
	 * present date is left as the column mapping set it.
	 */
	private static Row setBiosDetails(Row row){
		Object releaseDate = row.get("RELEASE_DATE");
		if(releaseDate == null){
			row.set("RELEASE_DATE" , 0);
			row.set("YEAR_OF_INSTALLATION", 0);
		}
		return row;
	}
	
	/**
	 * Derives FREQUENCY as 2000 divided by SPEED, rounded to two decimals. SPEED 4 gives 0.25,
	 * then 250, then 500.0; SPEED 3 gives 666.666…, formatted as "666.67". SPEED 0 stores 0.0.
	 * SPEED must already be an Integer, or the cast throws and setAdditionalData logs it.
	 */
	private static Row setPhysicalMemDetails(Row row){
		int speed = (Integer)row.get("SPEED");
		double frequency = 0.0D;
		if(speed != 0){
			frequency = Math.pow(speed, -1);
			frequency = frequency * 1000;
			frequency = frequency * 2;
			
			// The separators are forced to '.' and ',' so the formatted text parses back with
			// Double.valueOf under any default locale; a comma as decimal separator would make
			// that parse fail.
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');
			DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
			
			frequency = Double.valueOf(df.format(frequency));
		}
		row.set("FREQUENCY", frequency);
		return row;
	}
	
	private static Row setDeviceInfData(Row row){
		// DRIVER_INF_DATE is expected as text of epoch digits. The placeholders "-", "--" and ""
		// become 0, and any other non-numeric text throws NumberFormatException, which
		// setAdditionalData logs.
		String dfd = row.get("DRIVER_INF_DATE").toString();
		Long driverInfDate = 0L;
		if(dfd != null && !dfd.equalsIgnoreCase("-") && !dfd.equalsIgnoreCase("--") && !dfd.equalsIgnoreCase("")){
			driverInfDate = Long.parseLong(dfd);
		}
		row.set("DRIVER_INF_DATE", driverInfDate);
		return row;
	}

	/**
	 * Fills the GB columns for class 37 rows: FREE_SPACE goes through getSizeInGBDouble and SIZE
	 * through getSizeInGB. Both source values must be non-null Longs, or the unboxing throws.
	 */
	private static Row setMappedLogicalDiskData(Row row) {
		long free_space = (Long) row.get("FREE_SPACE");
		long size = (Long) row.get("SIZE");
		row.set("FREE_SPACE_GB", InvBulkPopulatorUtil.getSizeInGBDouble(free_space));
		row.set("SIZE_GB", InvBulkPopulatorUtil.getSizeInGB(Long.valueOf(size)));
		return row;
	}

	/**
	 * Counts used memory slots from the class 27 entries of the same agent data. When MEMORY_TYPE
	 * is "5", only entries whose property 2703 equals 11 count; otherwise only entries whose 2703
	 * differs from 11 count. FREE_SLOTS is NO_OF_SLOTS minus that count, and CAPACITY is divided
	 * by 1048576 and rounded to two decimals. For example, NO_OF_SLOTS 4 with three counted
	 * entries gives USED_SLOTS 3 and FREE_SLOTS 1, and CAPACITY 8388608 gives 8.0.
	 */
	private static Row setPhyMemSlotDetails(Row retRow, InventoryData invData) {
		String sourceMethod = "setPhyMemDetails";
		try {
			JSONArray valueArray;
			// A diff scan stores class 27 as a JSON object, which
			// InventoryDataHandler.getJSONArray turns into an array; a full scan stores it
			// directly as an array.
			if(invData.isDiffScan){
				JSONObject logDiskObj = invData.agentData.optJSONObject(Integer.toString(27));
				valueArray = InventoryDataHandler.getJSONArray(logDiskObj);
			}else{
				valueArray = invData.agentData.optJSONArray(Integer.toString(27));
			}
			String memStr = (String) retRow.get("MEMORY_TYPE");
			int condition = 1;
			if(memStr.equalsIgnoreCase("5")){
				condition = 0;
			}else{
				condition = 1;
			}
			int noOfSlots = (Integer) retRow.get("NO_OF_SLOTS");
			int usedSlots;
			int count = 0;
			if(valueArray != null && valueArray.length() > 0){
				int length = valueArray.length();
				for(int i = 0; i < length; i++){
					JSONObject valueObject = valueArray.getJSONObject(i); 
					if(valueObject != null){
						String propertyValue = valueObject.optString(Integer.toString(2703),"");
						if(condition == 0){
							// Integer.parseInt throws on an empty or non-numeric 2703 value. That
							// aborts the count and skips all three column sets below; the catch
							// only logs it.
							if(Integer.parseInt(propertyValue) == 11){
								count++;
							}
							continue;
						} else if(condition == 1){
							if(Integer.parseInt(propertyValue) != 11){
								count++;
							}
							continue;
						}
					}
				}
				
			}
			usedSlots = count;
			int freeSlots = noOfSlots-usedSlots;
			
			// A capacity of 0 stays 0.0. Locale.US keeps '.' as the decimal separator so the
			// formatted value parses back to double.
			double capacity = Double.valueOf(retRow.get("CAPACITY").toString());
			if(capacity != 0){
				DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
				capacity = Double.valueOf(twoDForm.format(capacity/(1024*1024)));
			}
			retRow.set("CAPACITY_IN_GB", capacity);
			retRow.set("USED_SLOTS", usedSlots);
			retRow.set("FREE_SLOTS", freeSlots);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Caught java exception in getInvObjectDO(...).", ex);

		}
		return retRow;
	}
	
	/**
	 * Fills SIZE_GB, FREE_SPACE_GB and rounded percentages for logical disks. SIZE 200 with
	 * FREE_SPACE 50 leaves 150 used, giving USED_PERCENTAGE 75 and FREE_PERCENTAGE 25. SIZE 3 with
	 * FREE_SPACE 1 rounds to 67 and 33. Both columns must be non-null Longs, or the unboxing
	 * throws.
	 */
	private static Row setLogicalDiskDetails(Row row) {
		Long diskSize = (Long) row.get("SIZE");
		Long diskFreeSpace = (Long) row.get("FREE_SPACE");
		row.set("SIZE_GB", InvBulkPopulatorUtil.getSizeInGB(diskSize));
		row.set("FREE_SPACE_GB", InvBulkPopulatorUtil.getSizeInGB(diskFreeSpace));
		long diskUsedSpace = diskSize - diskFreeSpace;
		int diskUsedPercentage = (int) Math.round((double) (diskUsedSpace*100L) / diskSize.longValue());
		int diskFreePercentage = (int) Math.round((double) (diskFreeSpace.longValue()*100L) / diskSize.longValue());
		row.set("USED_PERCENTAGE", diskUsedPercentage);
		row.set("FREE_PERCENTAGE", diskFreePercentage);
		return row;
	}

	/**
	 * Applies class-specific derived columns after the raw property columns are set; classes
	 * without a case pass through unchanged. Helper exceptions are logged and swallowed, so the
	 * row comes back with whatever the helper had set before it failed.
	 */
	private static Row setAdditionalData(Row retRow, int nClassID, InventoryData invData) {
		String sourceMethod = "setAdditionalDataForHW";
		try {
			switch (nClassID) {
			case 2:
				setBiosDetails(retRow);
				break;
			case 4:
				setLogicalDiskDetails(retRow);
				break;
			case 5:
			case 8:
			case 15:
				setDeviceInfData(retRow);
				break;
			case 27:
				setPhysicalMemDetails(retRow);
				break;
			case 28:
				setPhyMemSlotDetails(retRow,invData);
				break;
			case 37:
				setMappedLogicalDiskData(retRow);
				break;
			default:
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Caught java exception in getInvObjectDO(...).", ex);
		}
		return retRow;
	}

	/**
	 * Adds disk totals to a class 13 row. Property 1306 of the same entry is the total size in
	 * bytes. Free space is summed by InventoryComputerDataHandler.getHardDiskSpaceInfo over the
	 * class 4 logical disks in the same agent data, keyed by property 1305 of this disk.
	 */
	public static Row setAdditionHWDetails(Row row, InventoryData invData,
			JSONObject hardDiskObj) throws Exception {
		Long diskSize = 0L;
		if (hardDiskObj != null) {
			String diskSizeStr = InventoryDataHandler.getValueFromJSONObject(
					hardDiskObj, 1306);
			// The placeholder sizes "--", "-" and "" leave diskSize at 0 and TOTAL_SIZE untouched
			// here.
			if (diskSizeStr != null && !diskSizeStr.equalsIgnoreCase("--")
					&& !diskSizeStr.equalsIgnoreCase("-") && !diskSizeStr
					.equalsIgnoreCase("")) {
				diskSize = Long.parseLong(diskSizeStr);
				row.set("TOTAL_SIZE", diskSize);
				row.set("TOTAL_SIZE_GB", InvBulkPopulatorUtil.getSizeInGB(diskSize));
			}
		}

		JSONArray logDiskArray = null;
		if (invData.agentData.has(Integer.toString(4))) {
			if (invData.isDiffScan) {
				JSONObject logDiskObj = invData.agentData
						.optJSONObject(Integer
								.toString(4));
				logDiskArray = InventoryDataHandler.getJSONArray(logDiskObj);
			} else {
				logDiskArray = invData.agentData.optJSONArray(Integer
						.toString(4));
			}
		}
		// When class 4 data is present, TOTAL_SIZE is written again from diskSize, so a disk
		// without a usable size gets TOTAL_SIZE 0 and FREE_SPACE 0. Free space is computed only
		// when diskSize is non-zero.
		if (logDiskArray != null) {
			Long diskFreeSpace = 0L;
			if (diskSize != 0L) {
				diskFreeSpace = InventoryComputerDataHandler
						.getHardDiskSpaceInfo(logDiskArray, true, hardDiskObj
								.get(String.valueOf(1305))
								.toString()).longValue();
			}
			row.set("TOTAL_SIZE", diskSize);
			row.set("FREE_SPACE", diskFreeSpace);
			row.set("TOTAL_SIZE_GB", InvBulkPopulatorUtil.getSizeInGB(diskSize));
			row.set("FREE_SPACE_GB", InvBulkPopulatorUtil.getSizeInGB(diskFreeSpace));
		}
		return row;
	}

	/**
	 * Builds an unsaved row for the class table of hwClassID from one agent entry. Each metadata
	 * row in columnList supplies PROPERTY_ID, COLUMN_NAME and DATATYPE, and
	 * InvWMIDataHandler.setColumnValueInRow converts the agent value for that property id into the
	 * column. Returns null when the class has no table, and a row without values when the entry or
	 * columnList is null. The caller sets COMPONENT_ID.
	 */
	public static Row createHWRowByClassID(JSONObject hwClassObject,
			int hwClassID, ArrayList columnList, InventoryData invData) throws SyMException {
		String sourceMethod = "createInvRowByClassID-overloaded";
		try {
			String strTableName = InvDBUtil.getTableName(hwClassID);
			if (strTableName == null) {
				return null;
			}
			Row retRow = new Row(strTableName);

			if (hwClassObject != null && columnList != null) {
				int totalColumns = columnList.size();

				for (int i = 0; i < totalColumns; i++) {
					Row rowProps = (Row) columnList.get(i);
					Integer objPropID = (Integer) rowProps.get("PROPERTY_ID");
					String strPropName = (String) rowProps.get("COLUMN_NAME");
					Integer objDatatype = (Integer) rowProps.get("DATATYPE");
					// optString with a default never returns null, so a missing property is passed
					// on as the empty string and the null check below always passes.
					String strVal = hwClassObject.optString(Integer
							.toString(objPropID.intValue()), "");

					SyMLogger.debug(logger, sourceClass, sourceMethod,
							"Agent data for " + strPropName + " is : "
									+ strVal);

					if (strVal != null) {
						retRow = InvWMIDataHandler.setColumnValueInRow(retRow,
								strPropName, strVal, objPropID, objDatatype);

					}
				}
				// Derived columns are computed only after all raw columns are set, because helpers
				// such as setLogicalDiskDetails read SIZE and FREE_SPACE back from the row.
				setAdditionalData(retRow, hwClassID, invData);
				if(hwClassID == 13){
					setAdditionHWDetails(retRow, invData, hwClassObject);
				}
			}

			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Formed row : {0}", new Object[] { retRow });
			return retRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Caught java exception in getInvObjectDO(...).", ex);

			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Builds the audit history entry for one hardware change through
	 * InvHistoryHandler.getHWAuditData, using the computer name held statically in
	 * InventoryDataPopulator. operationType is passed through unchanged: callers use 1 or 4 for
	 * additions and 3 for removals. Every failure becomes SyMException 1001.
	 */
	private static JSONObject constructHWHistory(Row hwRow, Row hwcompRow,
			int operationType, String strMfgName) throws SyMException {
		String sourceMethod = "constructHWHistory";
		JSONObject hash = new JSONObject();
		try {
			InvHistoryHandler historyObj = new InvHistoryHandler(
					InventoryDataPopulator.computerName);

			hash = historyObj.getHWAuditData(null, null, null, hwRow, null,
					operationType, hwcompRow, strMfgName, null);
		} catch (SyMException e) {
			SyMLogger
					.error(logger, sourceClass, sourceMethod,
							"SyMException occurred while constructing hardware history data : ",
							e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred while constructing hardware history data : ",
					e);
			throw new SyMException(1001, e);
		}

		return hash;

	}

	/**
	 * Adds one agent hardware entry for the current resource. It reuses or creates the InvHW row,
	 * creates new InvComponent and InvHWComponent rows, optionally adds the user link and the
	 * class row, and hands these to invData.setAdditionDataToDO as one DataObject. Returns the
	 * history entry, or an empty object when the entry is null or its name is empty.
	 */
	private JSONObject addHardwareData(JSONObject hardwareData,
			ArrayList columnList, int hwType, String sid,
			DataObject hardwareDO, InventoryData invData) throws SyMException {
		String sourceMethod = "addHardwareData";
		// Stays 1 when an existing InvHW row is reused and becomes 4 when a new one is created;
		// the value ends up in the audit entry.
		int operationType = 1;
		JSONObject addedHardwares = new JSONObject();
		try {
			if (hardwareData != null) {
				InvHWData invHWData = new InvHWData(processedScanDataStore);
				invHWData.setInvHWData(hardwareData, hwType);
				
				// An empty hardware name skips the entry entirely, so it produces no rows and no
				// history.
				if("".equals(invHWData.hardwareName)){
				SyMLogger.info(logger, sourceClass, sourceMethod,
				 				  "HW Name retrieved is (empty). So continuing without processing");
				} else {
					DataObject hardwareAddDO = new WritableDataObject();

					// Get new hardware rows
					
					Row hardwareRow = getHardwareRow(hardwareDO, invHWData, invData);
					if(hardwareRow == null){
						operationType = 4;
						hardwareRow = new Row("InvHW");
						hardwareRow = createInvHWRow(hardwareRow, invHWData, invData);
						
					}

					// Get new component rows
					Row newComponentRow = InventoryDataHandler
							.createInvComponentRow(hardwareCategory,
									invData.resourceID);

					// The new component id from createInvComponentRow ties together every row
					// added below: InvHWComponent, the user link and the class row all carry it.
					Row newHWCompRow = new Row("InvHWComponent");
					newHWCompRow.set("COMPONENT_ID", newComponentRow.get("COMPONENT_ID"));
					newHWCompRow.set("COMPUTER_ID", newComponentRow
							.get("COMPUTER_ID"));
					newHWCompRow.set("HW_ID", hardwareRow.get("HW_ID"));
					// Type 22 gets no status columns. Types 12, 14 and 15 also get the status
					// description, read with the third argument true.
					if(hwType != 22){
						newHWCompRow.set("COMPONENT_STATUS", InventoryDataHandler.getHWComponentStatus(hardwareData, hwType, false));
						if(hwType == 12 || hwType == 14 || hwType == 15){
							newHWCompRow.set("COMPONENT_STATUS_DESCRIPTION", InventoryDataHandler.getHWComponentStatus(hardwareData, hwType, true));
						}
					}
					
					String descMWI = InventoryDataHandler.getHWComponentDesc(hardwareData, hwType);
					// A missing description is stored as "--", so COMPONENT_DESC always holds a
					// value when isComponentRowModified later compares against it.
					if(descMWI == null){
						descMWI="--";
					}
					newHWCompRow.set("COMPONENT_DESC", descMWI);
					newHWCompRow.set("DEVICE_ID", invHWData.deviceId);

					// Get new row additions to dataobject
					hardwareAddDO.addRow(newComponentRow);
					hardwareAddDO.addRow(newHWCompRow);

					// if SID criteria exists then add to InvHWInstalledToUserRel this new entry.
					if (sid != null) {
						Object userID = invData.invUserData.getUserID(sid);
						if (userID != null
								&& (((Integer) userID).intValue() != 0 || invData.isUserScan)) {
							Row hwUserRow = new Row("InvHWInstalledToUserRel");
							hwUserRow.set("HW_INSTALLED_ID", newComponentRow
									.get("COMPONENT_ID"));
							hwUserRow
									.set(
											"USER_COMPONENT_ID",
											invData.invUserData
													.getUserComponentIDFromAll(sid,
															false));
							hardwareAddDO.addRow(hwUserRow);
						}
					}

					Row hwObjectRow = null;
					// Get the row of corresponding HW class ID and add it to
					// dataobject if not null
					if (!(hwType == 14
							|| hwType == 6
							|| hwType == 26 || hwType == 10)) {

						// Same exclusion as in getINVHardwareDO: types 14, 6, 26 and 10 get no
						// class row. A null result (no class table) adds nothing.
						hwObjectRow = createHWRowByClassID(hardwareData,
								hwType, columnList, invData);
						if (hwObjectRow != null) {
							hwObjectRow.set("COMPONENT_ID", newComponentRow
									.get("COMPONENT_ID"));
							hardwareAddDO.addRow(hwObjectRow);
						}
					}

					// History is built before the rows are handed over. If it throws,
					// setAdditionDataToDO is never reached, so none of this entry's component rows
					// are queued.
					addedHardwares = constructHWHistory(hardwareRow, newHWCompRow,
							operationType, invHWData.strMfgName);
					
					invData.setAdditionDataToDO(hardwareAddDO);

				}
			}

		} catch (DataAccessException e) {

			// Each failure kind is logged separately and rethrown as SyMException 1001; the array
			// version of addHardwareData catches it per entry.
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"DataAccessException occurred while populating hardware data : ",
					e);
			throw new SyMException(1001, e);
		} catch (SyMException e) {

			SyMLogger.error(logger, sourceClass, sourceMethod,
					"SyMException occurred while populating hardware data : ",
					e);
			throw new SyMException(1001, e);
		} catch (Exception e) {

			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred while populating hardware data : ", e);
			throw new SyMException(1001, e);
		}
		return addedHardwares;
	}

	/*
	 * gets component ids of the corresponding user details
	 * holds on to the same to get the correspoding hardware rows within the user details
	 */
	private static ArrayList getComponentIDs(DataObject dataObject, String sid, InventoryData invData)
			throws SyMException {

		// Returns the HW_INSTALLED_ID values of InvHWInstalledToUserRel rows in dataObject whose
		// USER_COMPONENT_ID is the SID's user component from getUserComponentIDFromAll. The rows
		// must already be loaded, which getINVHardwareDO does only for classes 37 and 25. An
		// unknown SID gives an empty list.
		String sourceMethod = "getComponentIds";
		ArrayList compIDs = new ArrayList();

		try {

			Object userCompID = invData.invUserData.getUserComponentIDFromAll(sid,
					false);

			if (userCompID != null) {
				Criteria criteria = new Criteria(new Column(
						"InvHWInstalledToUserRel", "USER_COMPONENT_ID"),
						userCompID, 0);

				// get rows of InvHWInstalledToUserRel corresponding to the criteria of usercompID
				Iterator iterator = dataObject.getRows(
						"InvHWInstalledToUserRel", criteria);

				// appending the hardwareinstalledIDs into Array and sending it back
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					compIDs.add(row.get("HW_INSTALLED_ID"));
				}
			}

		} catch (DataAccessException e) {

			SyMLogger
					.error(logger, sourceClass, sourceMethod,
							"DataAccessException occurred while getting mapped hardwares for user : ",
							e);
			throw new SyMException(1001, e);
		} catch (Exception e) {

			SyMLogger
					.error(logger, sourceClass, sourceMethod,
							"Exception occurred while getting mapped hardwares for user : ",
							e);
			throw new SyMException(1001, e);
		}
		return compIDs;
	}

	/**
	 * Writes the removal alert and access-log entry through
	 * InvAlertsHandler.doMailAccessLogEntries. The extra device details come from
	 * getAdditionalHWDetails for the component id, and absent values become "--". The device id
	 * shown is taken from those details.
	 */
	private static void logRemovedHardwares(Long compID, int hwType, String deviceId, Row hwRow) {

		InvAlertsHandler alertsHandler = new InvAlertsHandler();
		Properties additionalDetails = alertsHandler.getAdditionalHWDetails(
				compID, hwType);
		Object driverDate = additionalDetails.get("DRIVER_INF_DATE");
		Object deviceID = additionalDetails.get("DEVICE_ID");
		Object hwId = additionalDetails.get("HARDWARE_ID");
		Object locationInf = additionalDetails.get("LOCATION_INFORMATION");
		Object locationPath = additionalDetails.get("LOCATION_PATH");

		Properties props = new Properties();
		props.put("state", "Deleted");
		props.put("hwName", hwRow.get("HW_NAME").toString());
		props.put("comp", InventoryDataPopulator.computerName);
		props.put("domain", InventoryDataPopulator.domainName);
		props.put("hwType", InvDBUtil.getInvObjectName(hwType));
		props.put("deviceId", deviceID == null ? "--" : deviceID.toString());
		// Types 5, 8 and 15 format the driver date through InvAlertsHandler.getDriverInfDate,
		// defaulting to "0". Type 37 reports the raw date and uses "--" only for the location
		// path. Every other type reports "--" for all four device fields.
		if (hwType == 5
				|| hwType == 8
				|| hwType == 15) {
			props.put("driverInf", InvAlertsHandler
					.getDriverInfDate(driverDate == null ? "0" : driverDate
							.toString()));
			props.put("hwId", hwId == null ? "--" : hwId.toString());
			props.put("locInf", locationInf == null ? "--" : locationInf
					.toString());
			props.put("locPath", locationPath == null ? "--" : locationPath
					.toString());
		} else if (hwType == 37) {
			props.put("driverInf", driverDate == null ? "--" : driverDate
					.toString());
			props.put("hwId", hwId == null ? "--" : hwId.toString());
			props.put("locInf", locationInf == null ? "--" : locationInf
					.toString());
			props.put("locPath", "--");
		} else {
			props.put("driverInf", "--");
			props.put("hwId", "--");
			props.put("locInf", "--");
			props.put("locPath", "--");
		}
		if (props != null) {
			alertsHandler.doMailAccessLogEntries(props);
		}

	}

	/**
	 * This method used to delete hardware component for resource.
	 * 
	 * @param hardwareDO
	 * @param hwRow
	 * @param hwcompRow
	 * @throws SyMException
	 */
	private static  JSONObject deleteRemovedHardware(DataObject hardwareDO, Row hwRow,
			Row hwcompRow, InvHWData invHWData, InventoryData invData ) throws SyMException {

		// Removes one stored component. Its id is recorded with invData.addDeleteComponentID, its
		// InvComponent row is deleted from the working DataObject, the removal history (operation
		// 3) is built, and the alert is logged. A null hwcompRow does nothing and returns an empty
		// object.
		String sourceMethod = "deleteHardware";
		JSONObject listDeletedHistory = new JSONObject();
		try {
			if (hwcompRow != null) {
				Long componentID = (Long) hwcompRow.get("COMPONENT_ID");
				invData.addDeleteComponentID(componentID);
				// Criterion for the delete row
				Criteria deleteCriteria = new Criteria(new Column(
						"InvComponent", "COMPONENT_ID"), componentID,
						0);

				// Delete the row
				hardwareDO.deleteRows("InvComponent", deleteCriteria);
				listDeletedHistory = constructHWHistory(hwRow, hwcompRow,
						3, invHWData.strMfgName);
				logRemovedHardwares(componentID, invHWData.hwType, invHWData.deviceId, hwRow);

			}

		} catch (DataAccessException e) {

			SyMLogger.error(logger, sourceClass, sourceMethod,
					"DataAccessException occurred while deleting hardware data : ",
					e);
			throw new SyMException(1001, e);
		} catch (Exception e) {

			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred while deleting hardware data : ", e);
			throw new SyMException(1001, e);
		}
		return listDeletedHistory;
	}

	private JSONObject deleteHardwareData(JSONObject hardwareData, int hwType,
			String sid, DataObject hardwareDO, InventoryData invData) throws SyMException {
		// Removes one hardware entry that a diff scan reports as gone. Only the loaded DataObject
		// is searched; when no InvHW row or no matching InvHWComponent row is found, nothing is
		// deleted and an empty history object is returned.
		String sourceMethod = "deleteHardwareData";
		JSONObject lisDeletedHistory = new JSONObject();
		try {
			if (hardwareData != null) {
				InvHWData invHWData = new InvHWData(processedScanDataStore);
				invHWData.setInvHWData(hardwareData, hwType);

				// get the hardware row from dataObject
				Row hwRow = getHardwareRowFromDO(hardwareDO, invHWData, invData);
				if (hwRow != null) {

					// get the hardware component criteria
					Criteria hwCompCrit = getHardwareComponentCriteria(hwRow,hardwareDO, sid,
							invHWData, invData);

					// get the row of InvHWcomponent for the hwComCriteria
					Row hwCompRow = null;

					// Type 17 entries can repeat the same name and device id. The candidate rows
					// are therefore walked, and the first one whose InvMonitor serial-number key
					// fits is taken. Other types take the first matching row.
					if (invHWData.hwType == 17)
					{
						Iterator hwCompIte = hardwareDO.getRows("InvHWComponent",
								hwCompCrit);
						hwCompRow = getUnprocessedHWCompRow(hwCompIte, invData, invHWData, hardwareData, hardwareDO);
					} else {
						hwCompRow = hardwareDO.getRow("InvHWComponent", hwCompCrit);
					}
					
					if (hwCompRow != null) {
						// delete the hardware details from inventory only if component_id exists for the respective hardware
						lisDeletedHistory = deleteRemovedHardware(hardwareDO, hwRow, hwCompRow, invHWData, invData);
					}
				}
			}
		} catch (Exception e) {

			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred while deleting hardware data : ", e);
			throw new SyMException(1001, e);
		}
		return lisDeletedHistory;
	}

	/**
	 * check for component row status and description modification.
	 * 
	 * @param hwCompRow
	 * @param hwType 
	 * @param hardwareData 
	 * 
	 */
	private static Row isComponentRowModified(Row hwCompRow, int hwType, JSONObject hardwareData) {

		// Copies changed status, status description and description values from the agent entry
		// into hwCompRow. It returns the row only if at least one value changed; null means no
		// update is needed. A null value from the agent leaves the stored value as it is.
		boolean toBeUpdated = false;
		if (hwType != 22) {
			String status = InventoryDataHandler.getHWComponentStatus(hardwareData, hwType, false);
			if (status != null
					&& !hwCompRow.get("COMPONENT_STATUS").toString().equals(status)) {
				hwCompRow.set("COMPONENT_STATUS", status);
				toBeUpdated = true;
			}
			if(hwType == 12 || hwType == 14 || hwType == 15){
				String statusDesc = InventoryDataHandler.getHWComponentStatus(hardwareData, hwType, true);
				if (statusDesc != null
						&& !hwCompRow.get("COMPONENT_STATUS_DESCRIPTION").toString().equals(statusDesc)) {
					hwCompRow.set("COMPONENT_STATUS_DESCRIPTION", statusDesc);
					toBeUpdated = true;
				}
			}
		}
		String descInWMI = InventoryDataHandler.getHWComponentDesc(hardwareData, hwType);
		if (descInWMI != null
				&& !hwCompRow.get("COMPONENT_DESC").toString().equals(descInWMI)) {

			hwCompRow.set("COMPONENT_DESC", descInWMI);
			toBeUpdated = true;
		}

		if (toBeUpdated) {
			return hwCompRow;
		} else {
			return null;
		}
	}

	/*
	 * check for printer hardware details and update the changed values in the row
	 */
	private static Row isPrinterDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		// Copies each type 25 property that differs from the stored row into dbRow. Numeric
		// properties treat "--", "-" and "" as 0, and boolean ones treat them as false, before
		// comparing. The row is returned whether or not anything changed, so the caller updates it
		// on every pass. Any parse or cast error is logged and rethrown.
		String sourceMethod = "isPrinterDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2502);
			if (temp.compareTo((String) dbRow.get("DRIVER_NAME")) != 0) {
				bVal = true;
				dbRow.set("DRIVER_NAME", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2503);
			// A changed port name is trimmed to the PORT_NAME column length reported by InvDBUtil
			// before it is stored.
			if (temp.compareTo((String) dbRow.get("PORT_NAME")) != 0) {
				int printerPortLen = InvDBUtil.getColumnLength("InvPrinter", "PORT_NAME");
				temp = InvDBUtil.getTrimmedValue(temp, printerPortLen);
				bVal = true;
				dbRow.set("PORT_NAME", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2504);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			// new Integer throws NumberFormatException on any other non-numeric text; the
			// exception is logged and rethrown, and the later fields are not compared.
			if (((Integer) dbRow.get("HORIZONTAL_RESOLUTION")).intValue() != new Integer(
					temp).intValue()) {
				bVal = true;
				dbRow.set("HORIZONTAL_RESOLUTION",
						new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2505);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("VERTICAL_RESOLUTION")).intValue() != new Integer(
					temp).intValue()) {
				bVal = true;
				dbRow.set("VERTICAL_RESOLUTION",
						new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2506);
			if (temp.compareTo((String) dbRow.get("LOCATION")) != 0) {
				bVal = true;
				dbRow.set("LOCATION", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2507);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("PRINTER_STATE")).intValue() != new Integer(
					temp).intValue()) {
				bVal = true;
				dbRow.set("PRINTER_STATE", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2508);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("PRINTER_STATUS")).intValue() != new Integer(
					temp).intValue()) {
				bVal = true;
				dbRow.set("PRINTER_STATUS",
						new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2509);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "false";
			}
			if (((Boolean) dbRow.get("IS_SHARED_PRINTER")).booleanValue() != Boolean
					.valueOf(temp).booleanValue()) {
				bVal = true;
				dbRow.set("IS_SHARED_PRINTER", Boolean.valueOf(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2510);
			if (temp.compareTo((String) dbRow.get("SERVER_NAME")) != 0) {
				bVal = true;
				dbRow.set("SERVER_NAME", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2513);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "false";
			}
			if (((Boolean) dbRow.get("DEFAULT")).booleanValue() != Boolean
					.valueOf(temp).booleanValue()) {
				bVal = true;
				dbRow.set("DEFAULT", Boolean.valueOf(temp));
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured.", ex);
			throw ex;
		}
	}

	/*
	 * checks for modification in Processor hardware get the values for speed, stepping , family and chip socket type , version , voltage, cores, architecture and if values are different update them in the row
	 */
	private static Row isProcessorDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		// Copies each processor property that differs from dbRow into it and returns the same row
		// in all cases. Clock speed and core count become 0 when the agent value is missing or not
		// all digits, so "2.4" and "" (StringUtils.isNumeric is false for both) compare as 0.
		String sourceMethod = "isProcessorDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					303);
			if ((temp == null)
					|| ((temp != null) && (!(StringUtils.isNumeric(temp.trim()))))) {
				temp = "0";
			}
			if (((Integer) dbRow.get("CLOCK_SPEED")).intValue() != new Integer(
					temp).intValue()) {
				bVal = true;
				dbRow.set("CLOCK_SPEED", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					305);
			if (temp.compareTo((String) dbRow.get("STEPPING")) != 0) {
				bVal = true;
				dbRow.set("STEPPING", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					306);
			// The family goes through InvWMIDataHandler.getProcessorFamilyFromDB. An empty or "--"
			// value becomes "Other", and an empty lookup result keeps the raw agent value.
			if (temp != null) {
				String processorFamily;
				if (!(((temp.trim().equalsIgnoreCase("")) || (temp.trim()
						.equalsIgnoreCase("--")))))
					processorFamily = InvWMIDataHandler
							.getProcessorFamilyFromDB(temp);
				else {
					processorFamily = "Other";
				}
				if ((processorFamily != null)
						&& (processorFamily.trim().length() > 0))
					temp = processorFamily;
				if (temp.compareTo((String) dbRow.get("FAMILY")) != 0) {
					bVal = true;
					dbRow.set("FAMILY", temp);
				}
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					307);
			if (temp.compareTo((String) dbRow.get("CHIP_SOCKET_TYPE")) != 0) {
				bVal = true;
				dbRow.set("CHIP_SOCKET_TYPE", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					308);
			if (temp.compareTo((String) dbRow.get("VOLTAGE_CAPABILITY")) != 0) {
				bVal = true;
				dbRow.set("VOLTAGE_CAPABILITY", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					310);
			if (temp.compareTo((String) dbRow.get("VERSION")) != 0) {
				bVal = true;
				dbRow.set("VERSION", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					313);
			if ((temp == null)
					|| ((temp != null) && (!(StringUtils.isNumeric(temp.trim()))))) {
				temp = "0";
			}
			// A failure reading or parsing the core count stores 0 and logs it without aborting
			// the remaining comparisons.
			try {
				if (((Integer) dbRow.get("NO_OF_CORES")).intValue() != new Integer(
						temp).intValue()) {
					bVal = true;
					dbRow.set("NO_OF_CORES", new Integer(temp));
				}
			} catch (Exception e) {
				dbRow.set("NO_OF_CORES", Integer.valueOf(0));
				SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occured while getting processor cores from database or from wmi DO. 0 will be inserted instead",e);
				SyMLogger.debug(logger, sourceClass,sourceMethod,"the value from the wmi DO is "	+ temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 314);
			// The raw agent value is compared with the stored column, but on a difference the
			// value stored is the one mapped by getProcessorArchitecture.
			if(temp != null && (temp.compareTo((String) dbRow.get("ARCHITECTURE")) != 0)){
					bVal = true;
					String processorArchitecture = InvWMIDataHandler.getProcessorArchitecture(temp);
					dbRow.set("ARCHITECTURE", processorArchitecture);
				}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Copies changed network adapter values into dbRow and returns it in all cases. Placeholder
	 * values become false for the booleans and 0 for the DHCP times and INDEX, and a null DNS
	 * search order is stored as "--".
	 */
	private static Row isNWAdapterDataModified(JSONObject hardwareData, Row dbRow)
			throws Exception {
		String sourceMethod = "isNWAdapterDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2203);
			if (temp.compareTo((String) dbRow.get("DNS_DOMAIN")) != 0) {
				bVal = true;
				dbRow.set("DNS_DOMAIN", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2204);
			if (temp.compareTo((String) dbRow.get("DNS_HOST_NAME")) != 0) {
				bVal = true;
				dbRow.set("DNS_HOST_NAME", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2205);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "false";
			}
			if (((Boolean) dbRow.get("IS_DHCP_ENABLED")).booleanValue() != Boolean
					.valueOf(temp).booleanValue()) {
				bVal = true;
				dbRow.set("IS_DHCP_ENABLED", Boolean.valueOf(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2207);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Long) dbRow.get("DHCP_EXPIRED")).longValue() != new Long(
					temp).longValue()) {
				bVal = true;
				dbRow.set("DHCP_EXPIRED", new Long(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2206);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Long) dbRow.get("DHCP_LEASE_OBTAINED")).longValue() != new Long(
					temp).longValue()) {
				bVal = true;
				dbRow.set("DHCP_LEASE_OBTAINED", new Long(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2208);
			if (temp.compareTo((String) dbRow.get("DHCP_SERVER")) != 0) {
				bVal = true;
				dbRow.set("DHCP_SERVER", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2209);
			if (temp.compareTo((String) dbRow.get("IP_ADDR")) != 0) {
				bVal = true;
				dbRow.set("IP_ADDR", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2219);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "false";
			}
			if (((Boolean) dbRow.get("IS_PRIMARY")).booleanValue() != Boolean
					.valueOf(temp).booleanValue()) {
				bVal = true;
				dbRow.set("IS_PRIMARY", Boolean.valueOf(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2212);
			if (temp.compareTo((String) dbRow.get("IP_SUBNET")) != 0) {
				bVal = true;
				dbRow.set("IP_SUBNET", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2210);
			if (temp.compareTo((String) dbRow.get("DEFAULT_IP_GATEWAY")) != 0) {
				bVal = true;
				dbRow.set("DEFAULT_IP_GATEWAY", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2218);
			if (temp.compareTo((String) dbRow.get("NET_CONNECTION_STATUS")) != 0) {
				bVal = true;
				dbRow.set("NET_CONNECTION_STATUS", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2214);

			if ("--".equalsIgnoreCase(temp)|| "-".equalsIgnoreCase(temp) || "".equalsIgnoreCase(temp)) {
				temp = "0";
			}
			if (((Long) dbRow.get("INDEX")).longValue() != new Long(temp).longValue()) {
				bVal = true;
				dbRow.set("INDEX", new Long(temp));
			}
			
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					2215);
			if(null == temp){
				temp = "--";
			}
			if (temp.compareTo((String) dbRow.get("DNS_SERVER_SEARCH_ORDER")) != 0) {
				bVal = true;
				dbRow.set("DNS_SERVER_SEARCH_ORDER", temp);
			}
			
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Same pattern for type 7: ADAPTER_RAM, both resolutions and INSTALL_DATE treat placeholders
	 * as 0 and are compared as numbers; the row is returned whether or not it changed.
	 */
	private static Row isVideoControllerDataModified(JSONObject hardwareData, Row dbRow)
			throws Exception {
		String sourceMethod = "isVideoControllerDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					702);
			if (temp.compareTo((String) dbRow.get("COMPATIBILITY")) != 0) {
				bVal = true;
				dbRow.set("COMPATIBILITY", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					703);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Long) dbRow.get("ADAPTER_RAM")).longValue() != new Long(
					temp).longValue()) {
				bVal = true;
				dbRow.set("ADAPTER_RAM", new Long(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					704);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("HORIZONTAL_RESOLUTION")).intValue() != new Integer(
					temp).intValue()) {
				bVal = true;
				dbRow.set("HORIZONTAL_RESOLUTION", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					705);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("VERTICAL_RESOLUTION")).intValue() != new Integer(
					temp).intValue()) {
				bVal = true;
				dbRow.set("VERTICAL_RESOLUTION", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					706);
			if (temp.compareTo((String) dbRow.get("DRIVER_VERSION")) != 0) {
				bVal = true;
				dbRow.set("DRIVER_VERSION", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					707);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Long) dbRow.get("INSTALL_DATE")).longValue() != new Long(
					temp).longValue()) {
				bVal = true;
				dbRow.set("INSTALL_DATE", new Long(temp));
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Same pattern for type 9: string columns are compared directly, and both baud rates are
	 * parsed as integers with placeholders as 0.
	 */
	private static Row isModemDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		String sourceMethod = "isModemDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,	902);
			if (temp.compareTo((String) dbRow.get("TYPE")) != 0) {
				bVal = true;
				dbRow.set("TYPE", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 903);
			if (temp.compareTo((String) dbRow.get("ATTACHED_TO_PORT")) != 0) {
				bVal = true;
				dbRow.set("ATTACHED_TO_PORT", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 904);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("MAX_BAUD_RATE_TO_PHONE")).intValue() != new Integer(
					temp).intValue()) {
				bVal = true;
				dbRow.set("MAX_BAUD_RATE_TO_PHONE",
						new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 905);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("MAX_BAUD_RATE_TO_PORT")).intValue() != new Integer(
					temp).intValue()) {
				bVal = true;
				dbRow.set("MAX_BAUD_RATE_TO_PORT",
						new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 906);
			if (temp.compareTo((String) dbRow.get("MODEL")) != 0) {
				bVal = true;
				dbRow.set("MODEL", temp);
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Same pattern for type 36, with three differences. PRODUCT is written whenever the agent
	 * value is "--". INSTALL_DATE reads a null stored value as 0. HOSTING_BOARD treats
	 * placeholders and a null stored value as true.
	 */
	private static Row isMotherBoardDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		String sourceMethod = "isMotherBoardDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3601);
			if (temp.compareTo((String) dbRow.get("SERIAL_NUMBER")) != 0) {
				bVal = true;
				dbRow.set("SERIAL_NUMBER", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3603);
			if (temp.compareTo((String) dbRow.get("MODEL")) != 0) {
				bVal = true;
				dbRow.set("MODEL", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3604);
			if (temp.compareTo((String) dbRow.get("PRODUCT")) != 0||temp.equalsIgnoreCase("--")) {
				bVal = true;
				dbRow.set("PRODUCT", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3607);
			if (temp.compareTo((String) dbRow.get("VERSION")) != 0) {
				bVal = true;
				dbRow.set("VERSION", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3608);
			if (temp.equalsIgnoreCase("--") || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			// Long.parseLong throws on any other non-digit text, which aborts the remaining
			// comparisons; updateModifiedHWDetails turns it into SyMException 1001.
			Object value = dbRow.get("INSTALL_DATE");
			Long tempIns = Long.parseLong(temp);
			Long insDate = value != null ? Long.parseLong(String.valueOf(value)) : 0L;
			if (insDate.compareTo(tempIns) != 0){
				bVal = true;
				dbRow.set("INSTALL_DATE", tempIns);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3605);
			if (temp.compareTo((String) dbRow.get("PART_NUMBER")) != 0) {
				bVal = true;
				dbRow.set("PART_NUMBER", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,3606);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "true";
			}
			Boolean tempHos = Boolean.parseBoolean(temp);
			value = dbRow.get("HOSTING_BOARD");
			Boolean dbHos = value != null ? Boolean.parseBoolean(String.valueOf(value)) : Boolean.TRUE;
			// Both sides are boxed through Boolean.valueOf, which yields the shared TRUE and FALSE
			// instances, so the reference comparison does compare the values.
			if (dbHos != tempHos) {
				bVal = true;
				dbRow.set("HOSTING_BOARD", tempHos);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3610);
			if (temp.compareTo((String) dbRow.get("PRIMARY_BUS_TYPE")) != 0) {
				bVal = true;
				dbRow.set("PRIMARY_BUS_TYPE", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3611);
			if (temp.compareTo((String) dbRow.get("SECONDARY_BUS_TYPE")) != 0) {
				bVal = true;
				dbRow.set("SECONDARY_BUS_TYPE", temp);
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Copies changed mapped-drive values into dbRow without tracking a flag; FREE_SPACE and SIZE
	 * also refresh their GB columns through getSizeInGBDouble. Placeholders become true for
	 * PERSISTENT and 0 for the sizes, and stored nulls are read as true and 0.
	 */
	private static Row isMappedDriveDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		String sourceMethod = "isMappedDriveDataModified";
		try {
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3702);
			if (temp.compareTo((String) dbRow.get("CONNECTION_STATE")) != 0) {
				dbRow.set("CONNECTION_STATE", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3704);
			if (temp.compareTo((String) dbRow.get("DISPLAY_TYPE")) != 0) {
				dbRow.set("DISPLAY_TYPE", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3705);
			if (temp.compareTo((String) dbRow.get("ACCESS_MASK")) != 0) {
				dbRow.set("ACCESS_MASK", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3706);
			if (temp.equalsIgnoreCase("--") || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "true";
			}
			Boolean tempHos = Boolean.parseBoolean(temp);
			Object value = dbRow.get("PERSISTENT");
			Boolean dbHos = value != null ? Boolean.parseBoolean(String.valueOf(value)) : Boolean.TRUE;
			if (dbHos != tempHos) {
				dbRow.set("PERSISTENT", tempHos);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3707);
			if (temp.compareTo((String) dbRow.get("PROVIDER_NAME")) != 0) {
				dbRow.set("PROVIDER_NAME", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3708);
			if (temp.compareTo((String) dbRow.get("REMOTE_PATH")) != 0) {
				dbRow.set("REMOTE_PATH", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3709);
			if (temp.compareTo((String) dbRow.get("RESOURCE_TYPE")) != 0) {
				dbRow.set("RESOURCE_TYPE", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3711);
			if (temp.compareTo((String) dbRow.get("USER_NAME")) != 0) {
				dbRow.set("USER_NAME", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3712);
			if (temp.compareTo((String) dbRow.get("DEVICE_ID")) != 0) {
				dbRow.set("DEVICE_ID", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3713);
			if (temp.compareTo((String) dbRow.get("FILE_SYSTEM")) != 0) {
				dbRow.set("FILE_SYSTEM", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3714);
			if (temp.equalsIgnoreCase("--") || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			value = dbRow.get("FREE_SPACE");
			// Values are trimmed before Long.parseLong, so " 100 " parses as 100; any other
			// non-digit text throws and aborts the remaining comparisons.
			Long tempIns = Long.parseLong(temp.trim());
			Long insDate = (value != null) ? Long.parseLong(String.valueOf(value).trim()) : 0L;
			if (insDate.compareTo(tempIns) != 0){
				dbRow.set("FREE_SPACE", tempIns);
				dbRow.set("FREE_SPACE_GB", InvBulkPopulatorUtil.getSizeInGBDouble(tempIns.longValue()));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3715);
			if (temp.equalsIgnoreCase("--") || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			value = dbRow.get("SIZE");
			tempIns = Long.parseLong(temp.trim());
			insDate = (value != null) ? Long.parseLong(String.valueOf(value).trim()) : 0L;
			if (insDate.compareTo(tempIns) != 0){
				dbRow.set("SIZE", tempIns);
				dbRow.set("SIZE_GB", InvBulkPopulatorUtil.getSizeInGBDouble(tempIns.longValue()));
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Checks whether the parsed hardware row differs from the database row.
	 * 
	 * @param nClassID
	 * @param dbRow
	 * @param parsedRow
	 * @throws SyMException
	 */
	private static boolean isHWDataModified(int nClassID, Row dbRow, Row parsedRow)
			throws SyMException {

		// Delegates to InvWMIDataHandler.isWMIDataSyncWithDB and reports true when the freshly
		// built row is out of sync with dbRow; errors become SyMException 1001.
		String sourceMethod = "isHWDataModified";
		boolean bRet = false;
		try {
			if (!InvWMIDataHandler.isWMIDataSyncWithDB(parsedRow, dbRow, nClassID)) {
				bRet = true;
			}

		}catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, InventoryDataPopulator.computerName	+ ": Error occured for while checking hardware data is modified or not : ",	ex);
			throw new SyMException(1001, ex);
		}
		return bRet;
	}

	/**
	 * Copies changed BIOS VERSION, RELEASE_DATE, YEAR_OF_INSTALLATION and SMBIOS_VERSION values
	 * into dbRow and returns it in all cases.
	 */
	private static Row isBIOSDataModified(JSONObject hardwareData, Row dbRow)
			throws Exception {
		String sourceMethod = "isBIOSDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					203);
			if (temp.compareTo((String) dbRow.get("VERSION")) != 0) {
				bVal = true;
				dbRow.set("VERSION", temp);
			}

			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					205);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Long) dbRow.get("RELEASE_DATE")).longValue() != new Long(
					temp).longValue()) {
				bVal = true;
				dbRow.set("RELEASE_DATE", new Long(temp));
			}

			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					205);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0
					|| temp.compareTo("") == 0) {
				temp = "0";
			}
			// The year is taken from RELEASE_DATE as epoch milliseconds in the default time zone.
			// A year from 2000 to the current year is used as is. A five-digit year from 20000 to
			// 20999 is divided by 10, so 20150 gives 2015. Anything else, including 0 (the epoch
			// year), leaves yr at 0.
			int yr = 0;

			Long dateval = new Long(temp);
			Date date = new Date(dateval.longValue());
			Calendar cobj = Calendar.getInstance();
			cobj.clear();
			cobj.setTime(date);
			Calendar cobj1 = Calendar.getInstance();
			cobj1.clear();
			cobj1.setTime(new Date(System.currentTimeMillis()));
			int releaseYr = cobj.get(Calendar.YEAR);
			if (releaseYr <= cobj1.get(Calendar.YEAR) && releaseYr >= 2000) {
				yr = releaseYr;
			} else if ((releaseYr / 1000) == 20) {
				yr = releaseYr / 10;
			}			
			// The stored year is replaced only by a positive year no later than the current one.
			// This also rejects results such as 2099 from the division above, and it means a yr of
			// 0 never overwrites the stored value.
			if ((((Integer) dbRow.get("YEAR_OF_INSTALLATION")).intValue() != yr)
					&& yr > 0 && yr <= cobj1.get(Calendar.YEAR)) {
				bVal = true;
				dbRow.set("YEAR_OF_INSTALLATION", new Integer(yr));
			}

			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData,
					208);
			String dbValue = (String) dbRow.get("SMBIOS_VERSION");
			// A placeholder SMBIOS version never overwrites the stored value, and the comparison
			// ignores case.
			if (!temp.equalsIgnoreCase(dbValue)
					&& !temp.equalsIgnoreCase("--")
					&& !temp.equalsIgnoreCase("-")) {
				bVal = true;
				dbRow.set("SMBIOS_VERSION", temp);
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Dispatches to the per-class comparison: 25 to isPrinterDataModified, 3 to
	 * isProcessorDataModified, 22 to isNWAdapterDataModified, 7 to isVideoControllerDataModified,
	 * 9 to isModemDataModified, 2 to isBIOSDataModified, 36 to isMotherBoardDataModified and 37 to
	 * isMappedDriveDataModified. Other classes rebuild the row with createHWRowByClassID and copy
	 * it over dbRow only when isHWDataModified reports a difference. Returns null for types 14, 6,
	 * 26 and 10, for a null dbRow, and for an unchanged rebuilt row.
	 */
	private static Row updateModifiedHWDetails(JSONObject hardwareData,
			int hwType, Row dbRow, ArrayList columnsList , InventoryData invData)
			throws SyMException {

		String sourceMethod = "updateModifiedHWDetails";
		Row updatedRow = null;

		try {
			if (hwType != 14
					&& hwType != 6
					&& hwType != 26
					&& hwType != 10
					&& dbRow != null) {

				if (hwType == 25) {

					updatedRow = isPrinterDataModified(hardwareData, dbRow);

				} else if (hwType == 3) {

					updatedRow = isProcessorDataModified(hardwareData, dbRow);

				} else if (hwType == 22) {

					updatedRow = isNWAdapterDataModified(hardwareData, dbRow);
					// For type 22, the component id is also appended with a trailing comma to the
					// static InvDataPopulator.hwComponentsUpdated, whether or not anything
					// changed.
					InvDataPopulator.hwComponentsUpdated.append(dbRow.get("COMPONENT_ID")+",");

				} else if (hwType == 7) {

					updatedRow = isVideoControllerDataModified(hardwareData,
							dbRow);

				} else if (hwType == 9) {

					updatedRow = isModemDataModified(hardwareData, dbRow);
				} else if (hwType == 2){

					updatedRow = isBIOSDataModified(hardwareData, dbRow);

				}else if (hwType == 36) {

					updatedRow = isMotherBoardDataModified(hardwareData, dbRow);

				}else if (hwType == 37){
					updatedRow = isMappedDriveDataModified(hardwareData, dbRow);
				} else {

					Row hwObjectRow = createHWRowByClassID(hardwareData, hwType, columnsList, invData);
					if (hwObjectRow != null && isHWDataModified(hwType, dbRow, hwObjectRow)) {
						// Setting COMPONENT_ID first means setAll copies the stored component id
						// back along with the new values, so the updated row stays keyed to the
						// same component.
						hwObjectRow.set("COMPONENT_ID", dbRow.get("COMPONENT_ID"));
						dbRow.setAll(hwObjectRow.getValues());
						updatedRow = dbRow;
					}
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw new SyMException(1001, ex);
		}
		return updatedRow;
	}
	
	/**
	 * Returns the first row from the iterator whose COMPONENT_ID is not yet in processedCompIds
	 * and records that id there. Repeated calls with the same list therefore hand out each row at
	 * most once; null means every row is taken.
	 */
	private static Row getUnprocessedHWCompRow(Iterator hwCompRows, ArrayList processedCompIds) {
		Row unProcessedRow = null;
		while (hwCompRows.hasNext()) {
			Row row = (Row) hwCompRows.next();
			Long compID = (Long) row.get("COMPONENT_ID");
			if (!processedCompIds.contains(compID)) {
				processedCompIds.add(compID);
				unProcessedRow = row;
				break;
			}
		}
		return unProcessedRow;
	}
	
	/**
	 * Reads the agent's serial number from property 1711 and turns "-" into "--". The same value
	 * is appended to type 17 keys in getNormalizedData and getUnprocessedHWCompRow.
	 */
	private static String getMonitorSerialNumber(JSONObject hardwareData) {
		String serialNumber = InventoryDataHandler.getValueFromJSONObject(hardwareData, 1711);
		if(serialNumber.equalsIgnoreCase("-")){
			serialNumber = "--";
		}
		return serialNumber;
	}
	
	/**
	 * Picks the stored type 17 component that corresponds to one agent entry. A key is name,
	 * device id, manufacturer name, "0" and serial number, so "Mon", "D1", "M" and serial "S9"
	 * give "MonD1M0S9"; the stored serial comes from each candidate's InvMonitor row. Diff scans
	 * accept only a key equal to the agent's, ignoring case. Full scans also accept a candidate
	 * whose key is neither in invData.hardwareKeys nor in processedHWCompList. The chosen
	 * component id is added to processedHWCompList, and any error prints a stack trace and returns
	 * null.
	 */
	private static Row getUnprocessedHWCompRow(Iterator hwCompRows, InventoryData invData, InvHWData invHWData, JSONObject hardwareData, DataObject hardwareDO) {
		Row unProcessedRow = null;
		try {
			String serialNumber = getMonitorSerialNumber(hardwareData);
			String hardwareKeyFromAgent = invHWData.hardwareName.concat(invHWData.deviceId).concat(invHWData.strMfgName).concat("0").concat(serialNumber);
			boolean process = Boolean.FALSE;
			while (hwCompRows.hasNext()) {
				Row row = (Row) hwCompRows.next();
				Long compID = (Long) row.get("COMPONENT_ID");
				Row dbRow = hardwareDO.getRow("InvMonitor", new Criteria(Column.getColumn("InvMonitor", "COMPONENT_ID"), compID, 0));
				String serialNumberDB = dbRow.get("SERIAL_NUMBER").toString();
				String hardwareKeyFromDB = invHWData.hardwareName.concat(invHWData.deviceId).concat(invHWData.strMfgName).concat("0").concat(serialNumberDB);
				if (invData.isDiffScan && hardwareKeyFromDB.equalsIgnoreCase(hardwareKeyFromAgent)) {
					process = Boolean.TRUE;
				} else if (!invData.isDiffScan && (hardwareKeyFromDB.equalsIgnoreCase(hardwareKeyFromAgent)
						|| (!invData.hardwareKeys.contains(hardwareKeyFromDB) && !invData.processedHWCompList.contains(hardwareKeyFromDB)))) {
					process = Boolean.TRUE;
				}
				if (process) {
					invData.processedHWCompList.add(compID);
					unProcessedRow = row;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unProcessedRow;
	}

	/*
	 * Method to update the particular hardware agent data with DB
	 */
	private void updateHardwareData(JSONObject hardwareData, int hwType,
			ArrayList columnsList, String sid, DataObject hardwareDO, InventoryData invData)
			throws SyMException {

		// Applies one agent entry as an update. If the InvHW row and the component are found in
		// the loaded DataObject, the component row and the class row are compared, and changed
		// rows go to invData.setUpdatationDataToDO. Otherwise the resource's component with the
		// same DEVICE_ID and type is logged as removed and queued for deletion, and the entry is
		// added again through addHardwareData. All exceptions are printed and swallowed.
		String sourceMethod = "updateHardwareData";
		

		try {
			if (hardwareData != null) {

				InvHWData invHWData = new InvHWData(processedScanDataStore);
				invHWData.setInvHWData(hardwareData, hwType);
				boolean isManChange = Boolean.FALSE;

				Row hwRow = getHardwareRowFromDO(hardwareDO, invHWData, invData);
				if(hwRow != null){
					// get the hardware component criteria
					Criteria hwCompCrit = getHardwareComponentCriteria(hwRow, hardwareDO, sid, invHWData, invData);

					// get the row of InvHWcomponent for the hwComCriteria
					Row hwCompRow = null;

					if (invHWData.hwType == 17)
					{
						Iterator hwCompIte = hardwareDO.getRows("InvHWComponent",
								hwCompCrit);
						hwCompRow = getUnprocessedHWCompRow(hwCompIte, invData, invHWData, hardwareData, hardwareDO);
					}else {
						hwCompRow = hardwareDO.getRow("InvHWComponent", hwCompCrit);
					}

					if (hwCompRow != null) {
						// update the component row if any changes
						Long compID = (Long) hwCompRow.get("COMPONENT_ID");
						// The related rows of the component, taken from hardwareDO with
						// getDataObject for these tables, form updateDO, so the update carries the
						// component's full row set; the class table joins the list below.
						ArrayList list = new ArrayList();
						list.add("InvHW");
						list.add("InvHWComponent");
						list.add("InvComponent");
						list.add("InvManufacturer");
						list.add("InvHWInstalledToUserRel");
						
						DataObject updateDO = new WritableDataObject();
						updateDO.merge(hardwareDO.getDataObject(list, hwCompRow));
						// A changed component row is updated inside updateDO; an unchanged one
						// leaves updateDO holding only the merged copies.
						Row newCompRow = isComponentRowModified(hwCompRow, hwType, hardwareData);
						if (newCompRow != null) {
							updateDO.updateRow(newCompRow);
						}

						if (hwType != 14
								&& hwType != 6
								&& hwType != 26
								&& hwType != 10) {
							String strTable = InvDBUtil.getTableName(hwType);
							if (strTable != null) {
								Criteria criteria = new Criteria(Column
										.getColumn(strTable, "COMPONENT_ID"),
										compID, 0);
								// The class row is found by COMPONENT_ID, which only works because
								// getINVHardwareDO joined the class table into hardwareDO.
								Row dbRow = hardwareDO.getRow(strTable, criteria);
								list.add(strTable);
								updateDO.merge(hardwareDO.getDataObject(list, dbRow));

								// get the other hardware details
								dbRow = updateModifiedHWDetails(hardwareData, hwType, dbRow,
										columnsList, invData);
								if (dbRow != null) {
									updateDO.updateRow(dbRow);
								}
							}
						}
						invData.setUpdatationDataToDO(updateDO);
					}else {
						isManChange = Boolean.TRUE;
					}
				} else {
					isManChange = Boolean.TRUE;
				}

				// Reached when the name or manufacturer no longer matches a stored InvHW row, or
				// when no component matches; the stored component is then searched by resource and
				// DEVICE_ID alone.
				if (isManChange) {
					try {
						// get the rows of InvHWcomponent for the resource
						Criteria resIDCriteria = new Criteria(Column.getColumn(
								"InvHWComponent", "COMPUTER_ID"),
								invData.resourceID, 0);
						Criteria devIDCriteria = new Criteria(Column.getColumn(
								"InvHWComponent", "DEVICE_ID"),
								invHWData.deviceId, 0);
						Iterator iterator = hardwareDO.getRows("InvHWComponent",
								resIDCriteria.and(devIDCriteria));

						// for each row get Hardware's Id which Matches the dev
						// id from diff
						while (iterator.hasNext()) {
							Row hwCompRow = (Row) iterator.next();
							Long hw_id = (Long) hwCompRow.get("HW_ID");
							Criteria compTypeCriteria = new Criteria(Column.getColumn("InvHW","COMPONENT_TYPE"), new Integer(hwType), 0);
							Criteria hwIDCriteria = new Criteria(Column.getColumn("InvHW","HW_ID"), hw_id, 0);
							new Criteria(Column.getColumn("InvHW","HW_NAME"), invHWData.hardwareName, 0);

							// The first component whose InvHW row has the same type wins; its
							// MANUFACTURER_ID replaces the agent's, so
							// getHardwareComponentCriteria can match the stored component.
							hwRow = hardwareDO.getRow("InvHW", hwIDCriteria
									.and(compTypeCriteria));
							if (hwRow != null) {
								break;
							}
						}
						if (hwRow != null) {
							invHWData.manufacturerId = hwRow.get("MANUFACTURER_ID");	
							if (hwRow != null) {
								// get the hardware component criteria
								Criteria hwCompCrit = getHardwareComponentCriteria(
										hwRow, hardwareDO, sid, invHWData, invData);
								Row hwcompRow = hardwareDO.getRow("InvHWComponent",
										hwCompCrit);
								if (hwcompRow != null) {
									Long componentID = (Long) hwcompRow
											.get("COMPONENT_ID");
									// The history entry built here is not kept. The old component
									// is logged as removed and its id queued for deletion before
									// the new version is added.
									constructHWHistory(hwRow, hwcompRow,
											3,
											invHWData.strMfgName);
									logRemovedHardwares(componentID,
											invHWData.hwType, invHWData.deviceId, hwRow);
									invData.addDeleteComponentID(componentID);
								}
								
								// addHardwareData creates new component rows, so the changed
								// hardware ends up as a new component rather than an edited one.
								addHardwareData(hardwareData, columnsList, hwType, sid, hardwareDO, invData);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Builds the hardware keys for the given agent hardware list.
	 * 
	 * @param hardwaresForSID
	 * @param hwType
	 * @return keys
	 * @throws SyMException
	 */
	private static ArrayList getNormalizedData(JSONArray hardwaresForSID, int hwType)
			throws SyMException {
		// Builds keys with user id 0; the array versions of deleteHardwareData and
		// updateHardwareData use this form.
		return getNormalizedData(hardwaresForSID, hwType, 0);
	}
	
	/**
	 * Builds one match key per agent entry by joining hardware name, device id, manufacturer name
	 * and user id, plus the serial number for type 17. For example, name "Disk", device "D1",
	 * manufacturer "M" and user 0 give "DiskD1M0". deleteRemovedHardwares rebuilds the same key
	 * from stored rows, so both sides must use the same parts in the same order.
	 */
	private static ArrayList getNormalizedData(JSONArray hardwaresForSID, int hwType, int user_id)
			throws SyMException {
		String sourceMethod = "getNormalizedData";
		ArrayList hardwareKeys = new ArrayList();

		try {

			// get(0) throws on an empty array, which surfaces as SyMException 1001. A first
			// element that is JSON null (JSONObject.NULL equals null) yields no keys.
			if (hardwaresForSID != null && hardwaresForSID.get(0) != null && !hardwaresForSID.get(0).equals(null)) {
				int noOFHardwares = hardwaresForSID.length();
				for (int i = 0; i < noOFHardwares; i++) {
					try {
						JSONObject hardwareData = hardwaresForSID.getJSONObject(i);
						// get the HW Name, device ID and manufacturer name from
						// the agent data
						String hardwareName = InventoryDataHandler
								.getHWName(hardwareData, hwType);
						String deviceId = InventoryDataHandler.getDeviceID(
								hardwareData, hwType);
						int propertyID = InvObject
								.getManufacturerPropertyID(hwType);
						String strMfgName = InventoryDataHandler
								.getManufacturerName(hardwareData, propertyID);
						String hardwareKey = hardwareName.concat(deviceId)
								.concat(strMfgName).concat(
										Integer.toString(user_id));
						if(hwType == 17 ){
							String serialNumber = getMonitorSerialNumber(hardwareData);
							hardwareKey = hardwareKey.concat(serialNumber);
						}
						hardwareKeys.add(hardwareKey);
					} catch (NullPointerException e) {
						SyMLogger.error(logger, sourceClass, sourceMethod,"NullPointerException occurred while deleting removed hardware data : ",	e);
					} 
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,	InventoryDataPopulator.computerName + ": Error occured for while creating key to check removed hardware : ",	ex);
			throw new SyMException(1001, ex);
		}

		return hardwareKeys;
	}

	/**
	 * This method used to delete hardware components which are removed from
	 * resource.
	 * 
	 * @param hardwareKeys
	 * @param hardwareUpdateDO
	 * @throws SyMException
	 */
	private JSONObject deleteRemovedHardwares(ArrayList hardwareKeys, int hwType,
			String sid, DataObject hardwareUpdateDO, InventoryData invData) throws SyMException {
		// Deletes the resource's stored components whose key is not in hardwareKeys, building each
		// stored key the same way as getNormalizedData. Each found key is removed from
		// hardwareKeys. Two identical agent entries therefore keep two stored copies, while a
		// third identical stored copy is deleted. Type 25 with a SID adds user matching before the
		// key is built.
		String sourceMethod = "deleteRemovedHardwares";
		JSONObject listDeletedHistory = new JSONObject();
		Integer user_id = 0;
		if(sid != null){
			user_id = invData.invUserData.getUserID(sid);
		}
		try {
			// get the rows of InvHWcomponent for the resource
			Criteria resIDCriteria = new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), invData.resourceID, 0);
			Iterator iterator = hardwareUpdateDO.getRows("InvHWComponent", resIDCriteria);

			// for each row get hardware's hwID from HWCompTable
			while (iterator.hasNext()) {
				Row hwCompRow = (Row) iterator.next();
				Row sysUserrow = null;
					// The user link of the component is looked up only for type 25 with a positive
					// user id.
					if (hwType == 25 && user_id>0) {
						Long compId = (Long) hwCompRow.get("COMPONENT_ID");
						Criteria sysUserCrit = new Criteria(
								Column
										.getColumn(
												"InvHWInstalledToUserRel",
												"HW_INSTALLED_ID"), compId,
								0);
						sysUserrow = hardwareUpdateDO.getRow(
								"InvHWInstalledToUserRel", sysUserCrit);
					} 

					// Taken together, these conditions skip a component exactly when hwType is 25,
					// user_id is non-zero and no user link was found.
					if (sysUserrow == null && hwType == 25 && !(hwType == 25 && user_id == 0)) {
						continue;
					}
				Long hw_id = (Long) hwCompRow.get("HW_ID");
				Criteria compTypeCriteria = new Criteria(Column.getColumn("InvHW",
								"COMPONENT_TYPE"), new Integer(hwType), 0);
				Criteria hwIDCriteria = new Criteria(Column.getColumn("InvHW",
						"HW_ID"), hw_id, 0);

				// gets the DO's row from InvHW for the component id;
				Row hwRow = hardwareUpdateDO.getRow("InvHW", hwIDCriteria.and(compTypeCriteria));

				if (hwRow != null) {
					String hwname = (String) hwRow.get("HW_NAME");
					String dev_id = (String) hwCompRow.get("DEVICE_ID");
					Object manID = hwRow.get("MANUFACTURER_ID");
					String manName = InvManufacturerUtil.getManufacturerNameFromID(hardwareUpdateDO, manID);

					int userID = 0;
					if (sid != null) { 

						// With a SID whose user id is 0, the user component for the SID is read
						// from the database (InvSystemUsers for this computer). Otherwise it comes
						// from the loaded user link, and a component linked to a different user is
						// skipped.
						if (hwType == 25 && user_id == 0) {
							SelectQuery query = new SelectQueryImpl(
									Table.getTable("InvSystemUsers"));

							Criteria Criteria1 = new Criteria(Column
									.getColumn("InvSystemUsers", "COMPUTER_ID"),
									invData.resourceID, 0);

							query.addSelectColumn(Column.getColumn(null, "*"));
							query.setCriteria(Criteria1);

							DataObject dobj = SyMUtil.getPersistence().get(
									query);

							Criteria sidCriteria = new Criteria(Column.getColumn("InvSystemUsers","SID"),sid,0);
							Object userCompIDforSID = dobj.getValue("InvSystemUsers", "COMPONENT_ID",sidCriteria);
							if(userCompIDforSID != null){
							userID = invData.invUserData.getUserIDFromComponentID(userCompIDforSID);
							}
						}
						else {
							Object compIDFromDB = hwCompRow
									.get("COMPONENT_ID");
							Criteria hwInstalledIDCrit = new Criteria(
									Column.getColumn("InvHWInstalledToUserRel",
											"HW_INSTALLED_ID"), compIDFromDB,
									0);

							Row hwUserCompoRow = hardwareUpdateDO.getRow(
									"InvHWInstalledToUserRel",
									hwInstalledIDCrit);

							Object userCompIDFromDB = hwUserCompoRow
									.get("USER_COMPONENT_ID");
							Criteria sidCriteria = new Criteria(Column.getColumn("InvSystemUsers","SID"),sid,0);
							Criteria compIDCriteria = new Criteria(Column.getColumn("InvSystemUsers","COMPONENT_ID"),userCompIDFromDB,0);
							
							Object userCompIDforSID = hardwareUpdateDO.getValue("InvSystemUsers", "COMPONENT_ID",sidCriteria.and(compIDCriteria));
							if(userCompIDforSID!= null && userCompIDforSID.equals(userCompIDFromDB)){
								userID = invData.invUserData.getUserIDFromComponentID(userCompIDFromDB);
							} else {
								continue;
							}

						}

					}

					// Type 25 scanned without a known user always gets user id 1 in the stored
					// key, and the deletion step below skips any type 25 component whose userID is
					// 1.
					if(hwType == 25 && user_id== 0){
						userID = 1;
					}

					String userIDStr = Integer.toString(userID);
					String hardwareKeyFromDB = hwname.concat(dev_id).concat(
							manName).concat(userIDStr);
					
					boolean toBeDeleted = Boolean.FALSE;
					// Stored type 17 keys append the InvMonitor serial number, with "--" and ""
					// mapped to "-"; a missing InvMonitor row leaves the key without a serial.
					if(hwType == 17){
						Row serialRow = hardwareUpdateDO.getRow("InvMonitor", new Criteria(Column.getColumn("InvMonitor", "COMPONENT_ID"), hwCompRow.get("COMPONENT_ID"), 0));
						if(serialRow != null){
							String serialNumber = serialRow.get("SERIAL_NUMBER").toString();
							if(serialNumber.equalsIgnoreCase("--") || serialNumber.equalsIgnoreCase("")){
								serialNumber = "-";
							}
							hardwareKeyFromDB = hardwareKeyFromDB.concat(serialNumber);
						}
					}
					if (!hardwareKeys.contains(hardwareKeyFromDB)) {
						toBeDeleted = Boolean.TRUE;
					} else {
						hardwareKeys.remove(hardwareKeyFromDB);
					}
					if(toBeDeleted){
						
						// A bare InvHWData carries just what deleteRemovedHardware and
						// logRemovedHardwares read: device id, manufacturer name and id, and type.
						InvHWData invHWData = new InvHWData(processedScanDataStore);
						invHWData.deviceId = dev_id;
						invHWData.strMfgName = manName;
						invHWData.hwType = hwType;
						invHWData.manufacturerId = manID;
						if(!(userID == 1 && hwType == 25)){
							listDeletedHistory = deleteRemovedHardware(hardwareUpdateDO, hwRow, hwCompRow, invHWData, invData);
						}
					}
				}
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod,"Deleted Hardware history list : {0}",new Object[] { listDeletedHistory });
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured ", ex);
			throw new SyMException(1001, ex);
		}
		return listDeletedHistory;
	}

	
	/**
	 * Full-scan reconciliation for one hardware class and, when sid is given, one user. Stored
	 * components missing from the agent list are deleted first. Then each agent entry either
	 * updates its matching stored component or is added. alertType filters the history: additions
	 * are kept unless it is 0 or 2, and deletions unless it is 1 or 2. So 0 keeps only deletions,
	 * 1 only additions and 2 neither. Exceptions other than a per-entry NullPointerException are
	 * printed and end the pass.
	 */
	private JSONArray populateFullHWData(JSONArray hardwareData, int hwClassID,
			DataObject invHardwareDO, InventoryData invData, String sid, int alertType) throws SyMException {
		String sourceMethod = "populateFullHWData";
		JSONArray listHistory = new JSONArray();
		ArrayList columnList = InvDBUtil.getInvTableColumnList(hwClassID);
		
		try {
			if (hardwareData != null) {
				int user_id = 0;
				if(sid != null){
					user_id = invData.invUserData.getUserID(sid);
				}
				
				DataObject hardwareUpdateDO = new WritableDataObject();
				hardwareUpdateDO.merge(invHardwareDO);
				
				ArrayList hardwareKeys = getNormalizedData(hardwareData,
						hwClassID, user_id);
				// The processed list is reset for each class and user, so type 17 matching starts
				// fresh, while keys keep being appended to invData.hardwareKeys.
				invData.processedHWCompList = new ArrayList();
				invData.hardwareKeys.addAll(hardwareKeys);
				// An empty key list, such as when every entry failed key building, means no
				// deletion is attempted.
				if (hardwareKeys.size() > 0) {
					JSONObject deletedHash = deleteRemovedHardwares(
							hardwareKeys, hwClassID, sid, invHardwareDO, invData);
					logger.log(Level.INFO,"DELETED HASH :"+deletedHash.toString());
					if(deletedHash != null && deletedHash.length() > 0 && alertType != 1 && alertType != 2 ){
						listHistory.put(deletedHash);
					}
				}

				if (hardwareData != null && hardwareData.length() > 0) {
					int noOFHardwares = hardwareData.length();
					// update and add the hardware data to DO
					for (int i = 0; i < noOFHardwares; i++) {
						try {
							JSONObject hardware = hardwareData
									.getJSONObject(i);
							InvHWData invHWData= new InvHWData(processedScanDataStore);
							invHWData.setInvHWData(hardware, hwClassID);
							
							// The InvHW lookup may hit the database; a null result always means
							// the entry is added.
							Row hwRow = getHardwareRow(invHardwareDO, invHWData, invData);

							Boolean isAdd = Boolean.FALSE;
							if (hwRow == null) {
								isAdd = Boolean.TRUE;
							} else {
								
								Criteria hwCompCrit = getHardwareComponentCriteria(hwRow, invHardwareDO, sid, invHWData, invData);

								Row hwCompRow = null;

								if (invHWData.hwType == 17){
									Iterator hwCompIte = invHardwareDO.getRows("InvHWComponent", hwCompCrit);
									hwCompRow = getUnprocessedHWCompRow(hwCompIte, invData, invHWData, hardware, invHardwareDO);
								} else if(invHWData.hwType == 25 && user_id > 0){
									Criteria userIdcrit  = new Criteria(new Column(
											"InvSystemUsers", "SID"), sid, 0);
									Row userCompRow = invHardwareDO.getRow("InvSystemUsers", userIdcrit);
									if(userCompRow != null){
										Long userCompId  = (Long) userCompRow.get("COMPONENT_ID");
										Criteria userCrit  = new Criteria(new Column(
												"InvHWInstalledToUserRel", "USER_COMPONENT_ID"), userCompId, 0);
										Iterator useriter = invHardwareDO.getRows("InvHWInstalledToUserRel", userCrit);
										ArrayList compIDs = new ArrayList();
										 while (useriter.hasNext()) {
							                    Row userRow = (Row) useriter.next();
							                    compIDs.add(userRow.get("HW_INSTALLED_ID"));
							                }
										 hwCompCrit = hwCompCrit.and(new Criteria(new Column(
													"InvHWComponent", "COMPONENT_ID"), compIDs
													.toArray(), 8));
										 hwCompRow = invHardwareDO.getRow("InvHWComponent", hwCompCrit);
									}
								}else {
									hwCompRow = invHardwareDO.getRow("InvHWComponent", hwCompCrit);
								}

								// A matched component goes through updateHardwareData, which
								// repeats the InvHW and component lookup itself.
								if (hwCompRow != null) {
									updateHardwareData(hardware, hwClassID,
											columnList, sid, invHardwareDO, invData);
								} else {
									isAdd = Boolean.TRUE;
								}
							}
							if (isAdd) {
								JSONObject addedHash = addHardwareData(
										hardware, columnList, hwClassID, sid, invHardwareDO, invData);
								if(addedHash != null && addedHash.length() > 0){
									if(alertType != 0 && alertType != 2){
										// Type 25 scanned without a user is added but produces no
										// history entry.
										if(!(user_id == 0 && invHWData.hwType == 25)){
											listHistory.put(addedHash);
										}
									}
								}
								
							}
						} catch (NullPointerException e) {
							SyMLogger.error(logger, sourceClass,
									sourceMethod,
									"NullPointerException occurred while checking unchanged data : ",
									e);
						}
					}

					
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return listHistory;
	}

	/**
	 * Runs populateFullHWData once for each SID key of a per-user agent object, passing the SID so
	 * that matching and keys are restricted to that user.
	 */
	private JSONArray populateUserFullHWData(JSONObject hardwareData, int hwClassID,
			DataObject invHardwareDO, InventoryData invData, int alertType) throws SyMException {
		String sourceMethod = "populateUserFullHWData";
		JSONArray listHistory = new JSONArray();
		String hwName = InvDBUtil.getInvObjectName(hwClassID);
		try {
			if (hardwareData != null) {

				Iterator<String> sidIte = hardwareData.keys();
				while (sidIte.hasNext()) {
					String sid = sidIte.next();

					JSONArray hardwaresForSID = hardwareData
							.optJSONArray(sid);
					listHistory = populateFullHWData(hardwaresForSID, hwClassID, invHardwareDO, invData, sid, alertType);
				}
				
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occurred while populating hardware data : "
							+ hwName, e);
			throw new SyMException(1001, e);
		}

		return listHistory;
	}
	
	/**
	 * Adds each entry of an added-hardware array and collects the non-empty history entries. A
	 * failing entry is logged and skipped, so the remaining entries are still added.
	 */
	private JSONArray addHardwareData(JSONArray addedHardwares, int hwClassID, 
			DataObject invHardwareDO, InventoryData invData, String sid) throws SyMException {
		String sourceMethod = "addHardwareData";
		String hardwareName = InvDBUtil.getInvObjectName(hwClassID);
		ArrayList columnList = InvDBUtil.getInvTableColumnList(hwClassID);
		JSONArray listHistory = new JSONArray();
		int noOFHardwares=addedHardwares.length();
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Going to populate added hardware for...."+hardwareName);
		for (int i = 0; i < noOFHardwares; i++) {
			try {
				JSONObject hardware = addedHardwares.getJSONObject(i);
				JSONObject addedHash = addHardwareData(hardware, columnList,
						hwClassID, sid, invHardwareDO, invData);
				if (addedHash != null &&  addedHash.length() > 0) {
					listHistory.put(addedHash);
				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occurred while adding new hardware data : ", e);
				
			}
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Completed populating added hardware for...."+hardwareName);
		
		return listHistory;
	}
	
	/**
	 * Removes each entry of a removed-hardware array. Before the loop, processedHWCompList is
	 * reset and hardwareKeys is replaced by the keys of the removed entries (user id 0). A failing
	 * entry is logged and skipped.
	 */
	private JSONArray deleteHardwareData(JSONArray removedHardwares, int hwClassID, 
			DataObject invHardwareDO, InventoryData invData, String sid) throws SyMException {
		String sourceMethod = "deleteHardwareData";
		JSONArray listHistory = new JSONArray();
		int noOFHardwares=removedHardwares.length();
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Going to populate removed hardware");
		invData.processedHWCompList = new ArrayList();
		invData.hardwareKeys = getNormalizedData(removedHardwares, hwClassID);
		for (int i = 0; i < noOFHardwares; i++) {
			try {
				JSONObject hardware = removedHardwares.getJSONObject(i);
				JSONObject  deletedHash = deleteHardwareData(hardware, hwClassID, sid, invHardwareDO, invData);  
				if (deletedHash != null && deletedHash.length() > 0) {
					listHistory.put(deletedHash);
				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occurred while deleting removed hardware data : ", e);
			}
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Completed deleting removed hardwares");
		return listHistory;
	}

	/**
	 * Updates each entry of an updated-hardware array, with the same reset of processedHWCompList
	 * and hardwareKeys; a failing entry is logged and skipped. No history is gathered for updates,
	 * so the returned array is empty.
	 */
	private JSONArray updateHardwareData(JSONArray updatedHardwares, int hwClassID, 
			DataObject invHardwareDO, InventoryData invData, String sid) throws SyMException {
		String sourceMethod = "updateHardwareData";
		InvDBUtil.getInvObjectName(hwClassID);
		ArrayList columnList = InvDBUtil.getInvTableColumnList(hwClassID);
		JSONArray listHistory = new JSONArray();
		int noOFHardwares=updatedHardwares.length();
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Going to update hardware details");
		invData.processedHWCompList = new ArrayList();
		invData.hardwareKeys = getNormalizedData(updatedHardwares, hwClassID);
		for (int i = 0; i < noOFHardwares; i++) {
			try {
				JSONObject hardware = updatedHardwares.getJSONObject(i);
				updateHardwareData(hardware, hwClassID,
						columnList, sid, invHardwareDO, invData);
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occurred while updating modified hardware data : ", e);
				
			}
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Completed updating modified hardwares");
		return listHistory;
	}
	

	/**
	 * Handles a diff scan for a class without users. Key "0" holds added entries, "1" removed ones
	 * and "2" updated ones, processed in that order with no SID. optJSONArray yields null for a
	 * non-array section, and the null checks skip it. Added history is dropped for alertType 0 or
	 * 2, and removal history for 1 or 2.
	 */
	private JSONArray populateDiffHWData(JSONObject hardwareData, int hwClassID, DataObject invHardwareDO, InventoryData invData, int alertType) throws SyMException, Exception {
		String sourceMethod = "populateDiffHWData";
		JSONArray listHistory = new JSONArray();
		
		if (hardwareData != null) {
			JSONArray addedHardwares = new JSONArray();
			JSONArray removedHardwares = new JSONArray();
			JSONArray updatedHardwares = new JSONArray();
			if (hardwareData != null) {
				if (hardwareData.has("0")) {
					addedHardwares = hardwareData.optJSONArray("0");
				} 
				if (hardwareData.has("1")) {
					removedHardwares = hardwareData.optJSONArray("1");
				}
				if (hardwareData.has("2")) {
					updatedHardwares = hardwareData.optJSONArray("2");
				}
				if(addedHardwares != null && addedHardwares.length() > 0){
					JSONArray addedHistory = addHardwareData(addedHardwares,hwClassID, invHardwareDO, invData, null);
					if(!(alertType == 0 || alertType == 2)){
						for(int i = 0 ; i < addedHistory.length() ; i++){
							listHistory.put(addedHistory.getJSONObject(i));
						}
					}
					
				}
				if(removedHardwares != null && removedHardwares.length() > 0){
					JSONArray deletedHistory = deleteHardwareData(removedHardwares,hwClassID, invHardwareDO, invData, null);
					if(!(alertType == 1 || alertType == 2)){
						for(int i = 0 ; i < deletedHistory.length() ; i++){
							listHistory.put(deletedHistory.getJSONObject(i));
						}
					}
					
				}
				if(updatedHardwares != null && updatedHardwares.length() > 0){
					JSONArray updatedHistory = updateHardwareData(updatedHardwares,hwClassID, invHardwareDO, invData, null);
					for(int i = 0 ; i < updatedHistory.length() ; i++){
						listHistory.put(updatedHistory.getJSONObject(i));
					}
				}
			}
		}
		return listHistory;
	}

	
	/**
	 * Per-user variant of populateDiffHWData. Sections "0" to "2" are objects keyed by SID, and
	 * each SID's array is handled with that SID. Section "3" goes through the full reconciliation
	 * of populateUserFullHWData, so stored components absent from that user's list are still
	 * deleted there.
	 */
	private JSONArray populateDiffUserHWData(JSONObject hardwareData, int hwClassID, DataObject invHardwareDO, InventoryData invData, int alertType) throws SyMException, Exception {
		String sourceMethod = "populateDiffUserHWData";
		JSONArray listHistory = new JSONArray();
		JSONObject addedHardwares = new JSONObject();
		JSONObject removedHardwares = new JSONObject();
		JSONObject updatedHardwares = new JSONObject();
		JSONObject unchangedHardwares = new JSONObject();
		if (hardwareData != null) {
			
			if (hardwareData.has("0")) {
				addedHardwares = hardwareData.optJSONObject("0");
			}
			if (hardwareData.has("1")) {
				removedHardwares = hardwareData.optJSONObject("1");
			}
			if (hardwareData.has("2")) {
				updatedHardwares = hardwareData.optJSONObject("2");
			}
			if (hardwareData.has("3")) {
				unchangedHardwares = hardwareData.optJSONObject("3");
			}
			if(addedHardwares != null && addedHardwares.length() > 0){
				Iterator<String> sidIte = addedHardwares.keys();
				while (sidIte.hasNext()) {
					String sid = sidIte.next();

					JSONArray hardwaresForSID = addedHardwares
							.optJSONArray(sid);
					if(hardwaresForSID != null){
						JSONArray addedHistory = addHardwareData(hardwaresForSID, hwClassID, invHardwareDO, invData, sid);
						if(!(alertType == 0 ||  alertType == 2)){
							for(int i = 0 ; i < addedHistory.length() ; i++){
								listHistory.put(addedHistory.getJSONObject(i));
							}
						}
					}
					
				}
			}
			if(removedHardwares != null && removedHardwares.length() > 0){
				Iterator<String> sidIte = removedHardwares.keys();
				while (sidIte.hasNext()) {
					String sid = sidIte.next();

					JSONArray hardwaresForSID = removedHardwares
							.optJSONArray(sid);
					if(hardwaresForSID != null){
						JSONArray deletedHistory = deleteHardwareData(hardwaresForSID, hwClassID, invHardwareDO, invData, sid);
						if(!(alertType == 1 || alertType == 2)){
							for(int i = 0 ; i < deletedHistory.length() ; i++){
								listHistory.put(deletedHistory.getJSONObject(i));
							}
						}
					}
				}
			}
			if(updatedHardwares != null && updatedHardwares.length() > 0){
				Iterator<String> sidIte = updatedHardwares.keys();
				while (sidIte.hasNext()) {
					String sid = sidIte.next();

					JSONArray hardwaresForSID = updatedHardwares
							.optJSONArray(sid);
					if(hardwaresForSID != null){
						JSONArray updatedHistory = updateHardwareData(hardwaresForSID, hwClassID, invHardwareDO, invData, sid);
						for(int i = 0 ; i < updatedHistory.length() ; i++){
							listHistory.put(updatedHistory.getJSONObject(i));
						}
					}
				}
			}
			if(unchangedHardwares != null && unchangedHardwares.length() > 0){
				JSONArray unchangedList = populateUserFullHWData(unchangedHardwares,
						hwClassID, invHardwareDO, invData, alertType);
				for(int i = 0 ; i < unchangedList.length() ; i++){
					listHistory.put(unchangedList.getJSONObject(i));
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod,"Completed checking an updating the hardwares");
			}
		}
		return listHistory;
	}
	
	/**
	 * Entry point for a batch. For each class from getHardwareComponentTypeDO, it loads stored
	 * rows for resources that reported the class and, separately, for full-scan resources that did
	 * not. It then processes each resource: reporting resources take the diff or full, plain or
	 * per-user path, and the rest have every stored component of the class in the deletion
	 * DataObject removed. History gathered in listHistory is appended to invData.hwAuditList. Any
	 * exception outside the per-resource deletion ends the whole batch with a log entry.
	 */
	public void populateHardwareData(ArrayList<InventoryData> invDataList){

		String sourceMethod = "populateHardwareData";
		try {
			DataObject componentDO = InvHardwareBulkPopulator
					.getHardwareComponentTypeDO();
			if (componentDO != null) {
				Iterator componentIte = componentDO
						.getRows("InvComponentType");
				while (componentIte.hasNext()) {

					Row compTypeRow = (Row) componentIte.next();
					if (compTypeRow != null) {
						int hwClassID = (Integer) compTypeRow
								.get("COMPONENT_TYPE");
						String hardwareName = InvDBUtil
								.getInvObjectName(hwClassID);

						SyMLogger.info(logger, sourceClass, sourceMethod,"Population started for hardware datatype " + hardwareName);
						
						// Both lists are computed once per class, so each needs only one query in
						// getINVHardwareDO rather than one per resource.
						ArrayList applicableList = getApplicableList(hwClassID, invDataList);
						ArrayList deletionList = getRemovalList(hwClassID, invDataList);
						
						 DataObject invHardwareDO = getINVHardwareDO(hwClassID, applicableList);
						 DataObject invDelHardwareDO = getINVHardwareDO(hwClassID, deletionList);
						
						for(InventoryData invData : invDataList){
							
							// ALERTTYPE from InvUtil.AuditGenerate decides which kinds of history
							// are kept for this resource and class.
							Hashtable hashAuditGenerate = InvUtil.AuditGenerate(invData.resourceID, hwClassID);
						    int alertType = (Integer)hashAuditGenerate.get("ALERTTYPE");
						    JSONArray listHistory = new JSONArray();
							 boolean isUserScan = invData.isUserScan;
							 if (applicableList.contains(invData.resourceID)){

								 // Class 4 data marks the resource with isSWNotification.
								 if(hwClassID == 4){
									invData.isSWNotification = Boolean.TRUE;	 
								 }
								 // Classes 37 and 25 always take the per-user path, whose agent
								 // data is an object keyed by SID.
								 if (hwClassID == 37 || hwClassID == 25){
									 isUserScan = true;
								 }
								 JSONArray list = new JSONArray();
									// A diff scan carries the class as an object of change
									// sections; a full scan carries an array, or a SID-keyed
									// object for per-user classes.
									if(invData.isDiffScan){
										JSONObject hardwareData = invData.agentData.optJSONObject(Integer.toString(hwClassID));
										
										if(hardwareData != null){
											if(!isUserScan){
												list = populateDiffHWData(hardwareData, hwClassID, invHardwareDO, invData, alertType);
											}else{
												list = populateDiffUserHWData(hardwareData, hwClassID, invHardwareDO, invData, alertType);
											}
											
										}
										
									}else{
										if(!isUserScan){
											JSONArray hardwareData = invData.agentData.optJSONArray(Integer.toString(hwClassID));
											list = populateFullHWData(hardwareData, hwClassID, invHardwareDO, invData, null, alertType);
										}else{
											JSONObject hardwareData = invData.agentData.optJSONObject(Integer.toString(hwClassID));
											list = populateUserFullHWData(hardwareData, hwClassID, invHardwareDO, invData, alertType);
										}
									}
							 }else{
								 //deleting is being handled here
								 try {
										// get the rows of InvHWcomponent for the resource
										Criteria resIDCriteria = new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), invData.resourceID, 0);
										// invDelHardwareDO holds rows only for the removal list,
										// so invalid resources, and diff-scanned resources without
										// this class, find no rows here and keep their hardware.
										Iterator iterator = invDelHardwareDO.getRows("InvHWComponent", resIDCriteria);

										// for each row get hardware's hwID from HWCompTable
										while (iterator.hasNext()) {
											Row hwCompRow = (Row) iterator.next();
											Long hw_id = (Long) hwCompRow.get("HW_ID");
											Criteria compTypeCriteria = new Criteria(Column.getColumn("InvHW",
															"COMPONENT_TYPE"), Integer.valueOf(hwClassID), 0);
											Criteria hwIDCriteria = new Criteria(Column.getColumn("InvHW",
													"HW_ID"), hw_id, 0);

											// gets the DO's row from InvHW for the component id;
											Row hwRow = invDelHardwareDO.getRow("InvHW", hwIDCriteria.and(compTypeCriteria));

											if (hwRow != null) {
												String dev_id = (String) hwCompRow.get("DEVICE_ID");
												Object manID = hwRow.get("MANUFACTURER_ID");
												String manName = InvManufacturerUtil.getManufacturerNameFromID(invDelHardwareDO, manID);
												
												InvHWData invHWData = new InvHWData(processedScanDataStore);
												invHWData.deviceId = dev_id;
												invHWData.strMfgName = manName;
												invHWData.hwType = hwClassID;
												invHWData.manufacturerId = manID;
												// Every stored component of the class is removed for
												// this resource, because its full scan carried no
												// entry for the class.
												JSONObject listDeletedHistory = deleteRemovedHardware(invDelHardwareDO, hwRow, hwCompRow, invHWData, invData);
												if(!(alertType == 1 || alertType == 2)){
													listHistory.put(listDeletedHistory);
												}
											}
										}
									} catch (Exception e) {
										SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occurred while updating modified hardware data : ", e);
										
									}
							 }
							 for(int i = 0 ; i < listHistory.length() ; i++){
								 invData.hwAuditList.put(listHistory.getJSONObject(i));
							 }
							 
						}

					}
				}
			}
		  } catch (Exception e) {
		 SyMLogger.error(logger, sourceClass, sourceMethod,
		 "Exception while deleting hardware data", e);
		}
	}
	
	/**
	 * Get and update modified drive free space
	 * 
	 * @param invDataList
	 */
	
	public static void updateDiskDriveFreeSpace(ArrayList<InventoryData> invDataList) {
		// Only valid diff scans are checked; a failure for one resource is logged and the loop
		// goes on with the next.
		for (InventoryData invData : invDataList) {
			try {
				if (invData.isValidData() && invData.isDiffScan) {
					JSONObject inventoryData = invData.agentData;
					checkDiskDriveChanges(inventoryData, invData.resourceID);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while updating free space for disk drive hardware ", e);
			}
		}
	}

	/**
	 * For each updated logical disk (section "2" of class 4), the device id is read from property
	 * 411. The free space of the resource's logical disks with that device id is summed from the
	 * database, and a non-zero total is written to the matching InvDiskDrive row. getJSONObject
	 * requires class 4 to be an object, which updateDiskDriveFreeSpace ensures by passing only
	 * diff scans.
	 */
	public static void checkDiskDriveChanges(
			JSONObject inventoryData, Long resourceID) throws JSONException,
			DataAccessException {
		if (inventoryData.has(Integer
				.toString(4))) {
			JSONObject logDisk = inventoryData.getJSONObject(Integer
					.toString(4));
			if (logDisk.has("2")) {
				JSONArray updatedLogDisk = logDisk.getJSONArray("2");
				for (int i = 0; i < updatedLogDisk.length(); i++) {
					JSONObject logDiskObj = updatedLogDisk.getJSONObject(i);
					String deviceID = logDiskObj.get(Integer
							.toString(411))
							.toString();
					Long freeSpace = getFreeSpace(deviceID, resourceID);
					if (freeSpace != 0L) {
						updateDriveFreeSpace(freeSpace,
								deviceID, resourceID);
					}
				}
			}
		}
	}

	/**
	 * Sums FREE_SPACE over the resource's InvLogicalDisk rows whose HD_DEVICE_ID matches; a device
	 * id of "-" matches both "-" and "--". Two matching disks with 100 and 250 give 350, and no
	 * match gives 0. Values come from the database, not from the scan being processed.
	 */
	public static Long getFreeSpace(String deviceID,
			Long resourceID) throws JSONException, DataAccessException {
		Long freeSpace = 0L;
		SelectQuery query = new SelectQueryImpl(new Table("InvLogicalDisk"));
		query.addSelectColumn(new Column("InvLogicalDisk", "COMPONENT_ID"));
		query.addSelectColumn(new Column("InvLogicalDisk", "FREE_SPACE"));
		query.addJoin(new Join("InvLogicalDisk", "InvHWComponent",
				new String[] { "COMPONENT_ID" },
				new String[] { "COMPONENT_ID" }, 2));
		Criteria criteria = new Criteria(Column.getColumn(
				"InvHWComponent", "COMPUTER_ID"), resourceID,
				0);
		if ("-".equalsIgnoreCase(deviceID)) {
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvLogicalDisk", "HD_DEVICE_ID"), "-",
					0).or(new Criteria(Column
					.getColumn("InvLogicalDisk", "HD_DEVICE_ID"),
					"--", 0)));
		} else {
			criteria = criteria
					.and(new Criteria(Column.getColumn(
							"InvLogicalDisk", "HD_DEVICE_ID"),
							deviceID, 0));
		}
		query.setCriteria(criteria);
		DataObject dObj = DataAccess.get(query);
		if (dObj != null && !dObj.isEmpty()) {
			Iterator<Row> rowIterator = dObj.getRows("InvLogicalDisk");
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				freeSpace = freeSpace
						+ Long.parseLong(row.get("FREE_SPACE").toString());
			}
		}
		return freeSpace;
	}

	/**
	 * Writes the summed free space and its GB value into the resource's InvDiskDrive row whose
	 * DEVICE_ID matches, with "-" again matching "--". The change is saved at once through
	 * DataAccess.update, and no matching drive means no write.
	 */
	public static void updateDriveFreeSpace(Long freeSpace, String deviceID,
			Long resourceID) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table("InvDiskDrive"));
		query.addSelectColumn(new Column("InvDiskDrive", "COMPONENT_ID"));
		query.addJoin(new Join("InvDiskDrive", "InvHWComponent",
				new String[] { "COMPONENT_ID" },
				new String[] { "COMPONENT_ID" }, 2));
		Criteria criteria = new Criteria(Column.getColumn(
				"InvHWComponent", "COMPUTER_ID"), resourceID,
				0);
		if ("-".equalsIgnoreCase(deviceID)) {
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvHWComponent", "DEVICE_ID"), "-",
					0).or(new Criteria(Column
					.getColumn("InvHWComponent", "DEVICE_ID"),
					"--", 0)));
		} else {
			criteria = criteria
					.and(new Criteria(Column.getColumn(
							"InvHWComponent", "DEVICE_ID"),
							deviceID, 0));
		}
		query.setCriteria(criteria);
		DataObject dObj = DataAccess.get(query);
		if (dObj != null && !dObj.isEmpty()) {
			// When several drives match, only the first one gets the value.
			Row row = dObj.getFirstRow("InvDiskDrive");
			row.set("FREE_SPACE", freeSpace);
			row.set("FREE_SPACE_GB",InvBulkPopulatorUtil.getSizeInGB(freeSpace));
			dObj.updateRow(row);
			DataAccess.update(dObj);
		}
	}
}
