/*
 * Turns the JSON inventory that an agent reports into persistence Rows, and finds or creates the
 * manufacturer, device type, hardware and software rows those rows refer to. Agent values are
 * keyed by class ID and property ID strings. The row builders read column metadata Rows
 * (PROPERTY_ID, COLUMN_NAME, DATATYPE), copy each matching value through InvWMIDataHandler, then
 * derive sizes, percentages and slot counts in setAdditionalData. Most instance methods go through
 * the InventoryBasePopulator set by setInventoryBasePopulator, whose data populator holds the
 * current agent data and the new-add, add and update DataObjects. Lookups search those DataObjects
 * before querying the database, new rows are queued in them, and many helpers log failures and
 * return null, 0, "--" or "Unknown" instead of throwing.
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
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.eventlog.EventLogThreadLocal;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryDataHandler {
	/**
	 * Shared instance handed out by getInstance; being public and static, it can also be read or
	 * replaced directly.
	 */
	public static InventoryDataHandler inventoryDataHandler = null;
	private static String sourceClass = "InventoryDataHandler";
	private static Logger logger = Logger.getLogger("InventoryLog");
	public static final int INTEGER = 1;
	public static final int LONG = 2;
	public static final int BOOLEAN = 3;
	public static final int STRING = 4;
	/**
	 * Source of the agent data and of the DataObjects that lookups search and new rows are queued
	 * into; it stays null until setInventoryBasePopulator runs, and methods that use it throw or
	 * log a NullPointerException until then.
	 */
	private InventoryBasePopulator inventoryBasePopulator = null;

	public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator) {
		// Only the first non-null populator is kept; later calls are ignored, so the handler stays
		// bound to that populator.
		if(this.inventoryBasePopulator == null) {
			this.inventoryBasePopulator = inventoryBasePopulator;
			
		}
	}

	public static InventoryDataHandler getInstance() {
		// Created on the first call; later calls return the same instance.
		if (inventoryDataHandler == null) {
			inventoryDataHandler = new InventoryDataHandler();
		}
		return inventoryDataHandler;
	}

	/**
	 * Method to construct a Row for the SysClassID in the agent file.
	 * 
	 * @param nClassID
	 *            - The SysClassID
	 * @param columnIter
	 *            - Iterator of columns in the class.
	 * @return Row
	 */
	public Row createInvRowByClassID(JSONObject classObject, int nClassID, Iterator columnIter) throws SyMException {
		// Same mapping as the list overload below, but it takes an iterator and passes index 0 to
		// setAdditionalData, so for class 13 the derived disk fields come from the first hard-disk
		// entry.
		String sourceMethod = "createInvRowByClassID-overloaded";
		try {
			// A class ID with no table name yields null, so callers must handle a null row for
			// that class.
			String strTableName = InvDBUtil.getTableName(nClassID);
			if (strTableName == null) {
				return null;
			} // If the component table is not there in DB, dont process.

			Row retRow = new Row(strTableName);

			// Construct the row from the data populated in the agent file.
			if (classObject != null) {
				// The iterator is consumed by this loop, so the same iterator cannot feed a second
				// row.
				while (columnIter.hasNext()) {
					// Get the Class property ID, column, datatype details
					Row rowProps = (Row) columnIter.next();
					Integer objPropID = (Integer) rowProps.get("PROPERTY_ID");
					String strPropName = (String) rowProps.get("COLUMN_NAME");
					Integer objDatatype = (Integer) rowProps.get("DATATYPE");

					// Values are keyed by the property ID as a string, for example property 1306
					// is read from key "1306"; a missing key gives an empty string, which is still
					// handed to setColumnValueInRow.
					String strVal = classObject.optString(Integer.toString(objPropID), "");

					SyMLogger.debug(logger, sourceClass, sourceMethod, "Agent data for " + strPropName + " is : " + strVal);

					if (strVal != null) {
						// The returned row replaces retRow, so each later column writes into
						// whatever row the helper hands back.
						retRow = InvWMIDataHandler.setColumnValueInRow(retRow, strPropName, strVal, objPropID, objDatatype);
					}
				}

				// Take care of any conversions/determinations involved in the
				// data received from agent.
				setAdditionalData(retRow, nClassID, 0);
			}

			SyMLogger.debug(logger, sourceClass, sourceMethod, "Formed row : {0}", new Object[] { retRow });

			return retRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex);
			// Any failure, such as a null PROPERTY_ID failing Integer.toString or a failed
			// conversion, is logged and rethrown as SyMException 1001, so one bad column aborts
			// the whole row.
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Method to construct a Row for the SysClassID in the agent file.
	 * 
	 * @param nClassID
	 *            - The SysClassID
	 * @param columnList
	 *            - List of columns in the class.
	 * @return Row
	 */
	public Row createInvRowByClassID(JSONObject classObject, int nClassID, ArrayList columnList, int index) throws SyMException {
		// Unlike the iterator overload, a null column list also skips setAdditionalData and
		// returns a row holding only its table name; index chooses which hard-disk entry class 13
		// uses.
		String sourceMethod = "createInvRowByClassID-overloaded";
		try {
			String strTableName = InvDBUtil.getTableName(nClassID);
			if (strTableName == null) {
				return null;
			} // If the component table is not there in DB, dont process.

			Row retRow = new Row(strTableName);

			// Construct the row from the data populated in the agent file.
			if (classObject != null && columnList != null) {
				int totalColumns = columnList.size();
				for (int i = 0; i < totalColumns; i++) {
					// Get the Class property ID, column, datatype details
					final Row rowProps = (Row) columnList.get(i);
					final Integer objPropID = (Integer) rowProps.get("PROPERTY_ID");
					final String strPropName = (String) rowProps.get("COLUMN_NAME");
					final Integer objDatatype = (Integer) rowProps.get("DATATYPE");

					String strVal = classObject.optString(Integer.toString(objPropID), "");

					SyMLogger.debug(logger, sourceClass, sourceMethod, "Agent data for " + strPropName + " is : " + strVal);

					if (strVal != null) {
						retRow = InvWMIDataHandler.setColumnValueInRow(retRow, strPropName, strVal, objPropID, objDatatype);
					}
				}

				// Take care of any conversions/determinations involved in the
				// data received from agent.
				setAdditionalData(retRow, nClassID, index);
			}

			// Logged after the derived fields are added, so the debug output shows the final row.
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Formed row : {0}", new Object[] { retRow });

			return retRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Method to construct a Row for the InvComputer in the agent file.
	 * 
	 * @param nClassID
	 *            - The SysClassID
	 * @param columnIter
	 *            - Iterator of columns in the class.
	 * @return Row
	 */
	public Row createComputerRow(JSONObject classObject, int nClassID, Iterator columnIter, Row oldRow, int index) throws SyMException {
		// Builds on an existing computer row so that several agent classes can be merged into one
		// row.
		String sourceMethod = "createComputerRow-overloaded";
		try {
			String strTableName = InvDBUtil.getTableName(nClassID);
			// The table lookup runs before oldRow is considered, so an unknown class ID returns
			// null even when a row was passed in.
			if (strTableName == null) {
				return null;
			} // If the component table is not there in DB, dont process.

			// The caller's row is filled in place; a new row is created only when oldRow is null.
			Row retRow = oldRow;

			if (retRow == null) {
				retRow = new Row(strTableName);
			}
			// Construct the row from the data populated in the agent file.
			if (classObject != null) {
				// As in the first overload, the iterator is used up here and index is passed on to
				// setAdditionalData.
				while (columnIter.hasNext()) {
					// Get the Class property ID, column, datatype details
					Row rowProps = (Row) columnIter.next();
					Integer objPropID = (Integer) rowProps.get("PROPERTY_ID");
					String strPropName = (String) rowProps.get("COLUMN_NAME");
					Integer objDatatype = (Integer) rowProps.get("DATATYPE");

					String strVal = classObject.optString(Integer.toString(objPropID), "");

					SyMLogger.debug(logger, sourceClass, sourceMethod, "Agent data for " + strPropName + " is : " + strVal);

					if (strVal != null) {
						retRow = InvWMIDataHandler.setColumnValueInRow(retRow, strPropName, strVal, objPropID, objDatatype);
					}
				}

				// Take care of any conversions/determinations involved in the
				// data received from agent.
				setAdditionalData(retRow, nClassID, index);
			}

			SyMLogger.debug(logger, sourceClass, sourceMethod, "Formed row : {0}", new Object[] { retRow });

			return retRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Method to add additional column values in the Row constructed using data
	 * received from agent.
	 * 
	 * @param retRow
	 *            - The Row constructed from the agent.
	 * @param nClassID
	 *            - The SysClassID
	 */
	private Row setAdditionalData(Row retRow, int nClassID, int index) {
		String sourceMethod = "setAdditionalData";
		// An exception in any step below is caught at the end and logged, and the row is returned
		// as far as it was filled; fields derived after the failing step stay unset.
		try {
			Long memorySize;
			int ram;

			JSONArray logDiskArray = null;
			// Logical disk data, used for the free space of hard disks
			if (inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().has(Integer.toString(4))) {
				if (inventoryBasePopulator.getInventoryDataPopulator().getDiffScan()) {
					final JSONObject logDiskObj = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONObject(Integer.toString(4));
					logDiskArray = getJSONArray(logDiskObj);
				}
				else {
					logDiskArray = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONArray(Integer.toString(4));
				}
			}

			// Calculation of Disk details
			if (nClassID == 13) {
				// Stays 0 unless the hard-disk entry carries a usable size, and the free-space
				// step below is skipped while it is 0.
				Long diskSize = new Long(0);
		        
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Row till size and space data are calculated : {0}",
						new Object[] { retRow });

				JSONObject hardDiskObj = null;
				// The hard-disk entry is picked by index from class key "13". In a diff scan
				// getJSONObjectAt returns null for an index past the end; in a full scan
				// getJSONObject throws instead and the outer catch ends the method.
				if (inventoryBasePopulator.getInventoryDataPopulator().getDiffScan()) {
					hardDiskObj = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONObject(Integer.toString(13));
					hardDiskObj = getJSONObjectAt(hardDiskObj, index);
				}
				else {
					final JSONArray hardDiskArray = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONArray(Integer.toString(13));
					hardDiskObj = (hardDiskArray != null) ? hardDiskArray.getJSONObject(index) : null;
				}

				if (hardDiskObj != null) {
					 final String ds = getValueFromJSONObject(hardDiskObj, 1306);
                      // getValueFromJSONObject returns "--" for a missing key, so these marker
                      // checks cover an absent size as well as an explicit "-" or empty value;
                      // non-numeric text throws NumberFormatException.
                      if(ds != null &&  !(ds.equalsIgnoreCase("--") || ds.equalsIgnoreCase("-") || ds.equalsIgnoreCase(""))){
  					diskSize = Long.parseLong(ds);
									retRow.set("TOTAL_SIZE", diskSize);
									// The size is divided by 1024^3 and rounded: 500107862016 /
									// 1073741824 is about 465.76, so 466 is stored as a Long.
									retRow.set("TOTAL_SIZE_GB", new Long(Math.round(diskSize / 1073741824d)));
  						}
                  }
				

				// Free space is filled only when logical-disk data exists, and this block rewrites
				// the GB total as an Integer where the block above stored a Long.
				if (logDiskArray != null) {
					Long diskFreeSpace = new Long(0);
					// A non-zero size can only come from a non-null hardDiskObj, so its key 1305
					// value can be read here and passed to
					// InventoryComputerDataHandler.getHardDiskSpaceInfo; with a zero size, free
					// space stays 0.
					if(diskSize != 0){
					 diskFreeSpace = InventoryComputerDataHandler.getHardDiskSpaceInfo(logDiskArray, true, hardDiskObj.get(String.valueOf(1305)).toString()).longValue();
					}
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Total Space : " + diskSize + " Free Space : " + diskFreeSpace);
						

					retRow.set("TOTAL_SIZE", diskSize);
					// FREE_SPACE is written even when it stayed 0 because no size was read.
					retRow.set("FREE_SPACE", diskFreeSpace);

					// Round-off the values.
					final long totalSizeGB = Math.round(diskSize / 1073741824d);
					final long freeSpaceGB = Math.round(diskFreeSpace / 1073741824d);

					retRow.set("TOTAL_SIZE_GB", new Integer((int) totalSizeGB));
					retRow.set("FREE_SPACE_GB", new Integer((int) freeSpaceGB));

				}
			}
			// Convert DRIVER_INF_DATE to a Long value
			if (nClassID == 5 || nClassID == 15 || nClassID == 8) {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Row till size and space data are calculated : {0}",
						new Object[] { retRow });

				// DRIVER_INF_DATE is turned from text into a Long, with 0 for "-", "--" or an
				// empty value; a null column makes toString throw, which the outer catch logs.
				final String dfd = retRow.get("DRIVER_INF_DATE").toString();
				Long driverInfDate = new Long(0);
				if(dfd != null && !(dfd.equalsIgnoreCase("-") || dfd.equalsIgnoreCase("--") || dfd.equalsIgnoreCase(""))){
					 driverInfDate = Long.parseLong(dfd);
                 }	

				retRow.set("DRIVER_INF_DATE", driverInfDate);
			}
			// Calculation of size, free space and percentages
			if (nClassID == 4) {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Row till size and space data are calculated : {0}",
						new Object[] { retRow });

				if(retRow != null) {
				
				// SIZE and FREE_SPACE are read as Long; if either is null, unboxing throws and
				// none of the GB or percentage fields are set.
				final Long diskSize = (Long)retRow.get("SIZE");
				final Long diskFreeSpace = (Long)retRow.get("FREE_SPACE");
				
				// Round-off the values.
				final long totalSizeGB = Math.round(diskSize / 1073741824d);
				retRow.set("SIZE_GB", new Integer((int) totalSizeGB));

				final long freeSpaceGB = Math.round(diskFreeSpace / 1073741824d);
				retRow.set("FREE_SPACE_GB", new Integer((int) freeSpaceGB));

				// Calculate used and free percentage for UI drawing.
				final long diskUsedSpace = diskSize - diskFreeSpace;
				// Each percentage is rounded on its own, so the pair need not add up to 100: SIZE
				// 8 and FREE_SPACE 1 give 87.5 rounded to 88 and 12.5 rounded to 13. A zero SIZE
				// with zero free space gives NaN, which Math.round turns into 0.
				final int diskUsedPercentage = (int) Math.round((double) (diskUsedSpace * 100) / diskSize);
				final int diskFreePercentage = (int) Math.round((double) (diskFreeSpace * 100) / diskSize);

				retRow.set("USED_PERCENTAGE", new Integer(diskUsedPercentage));
				retRow.set("FREE_PERCENTAGE", new Integer(diskFreePercentage));
				}
			}

			// Calculation of Memory Size.
			if (nClassID == 20) {
				memorySize = (Long) retRow.get("TOTAL_RAM_MEMORY");
				// Divides by 1024*1024 and rounds, so 8589934592 gives 8192 in
				// TOTAL_RAM_MEMORY_MB; a null TOTAL_RAM_MEMORY throws on unboxing.
				ram = (int) Math.round(memorySize / (1024d * 1024d));

				retRow.set("TOTAL_RAM_MEMORY_MB", new Long(ram));
			}

			// Calculation of Frequency.
			if (nClassID == 27) {
				// SPEED must be present, since a null value throws on unboxing to int.
				int speed = (Integer) retRow.get("SPEED");
				double frequency = 0.0;
				if (speed != 0) {
					// pow(speed, -1) * 1000 * 2 equals 2000 / speed: a speed of 3 gives
					// 666.666..., which the two-decimal format turns into 666.67. A speed of 0
					// skips the division and leaves FREQUENCY at 0.0.
					frequency = Math.pow(speed, -1) * 1000 * 2; // No I18N
					// The separators are forced to '.' and ',' so the formatted text parses with
					// Double.valueOf under any default locale; a ',' decimal separator would make
					// that parse throw.
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
					otherSymbols.setDecimalSeparator('.');
					otherSymbols.setGroupingSeparator(',');
					DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
					frequency = Double.valueOf(df.format(frequency)).doubleValue();

				}
				retRow.set("FREQUENCY", new Double(frequency));
			}

			// Slot details for physical memory.
			if (nClassID == 28) {
				// Slot counts need the whole agent data, because they are counted from class key
				// "27" rather than from this row.
				retRow = setPhyMemDetails(retRow, inventoryBasePopulator.getInventoryDataPopulator().getInventoryData());
			}

			// Default the release date and year of installation when missing.
			if (nClassID == 2) {
				Object releaseDate = retRow.get("RELEASE_DATE");
				// Only a null RELEASE_DATE triggers the defaults, and then YEAR_OF_INSTALLATION is
				// set to 0 as well, whatever it held.
				if (releaseDate == null) {
					retRow.set("RELEASE_DATE", new Integer(0));
					retRow.set("YEAR_OF_INSTALLATION", new Integer(0));
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex);
		}
		return retRow;
	}

	/**
	 * Method to find free slots and used slots for physical memory.
	 * 
	 * @param retRow
	 *            - The Row of array memory.
	 */
	private static Row setPhyMemDetails(Row retRow, JSONObject inventoryData) {

		String sourceMethod = "setPhyMemDetails";
		try {
			// A MEMORY_TYPE of "5" makes the loop count entries whose key 2703 equals 11; any
			// other type counts non-empty entries whose value differs from 11. A null MEMORY_TYPE
			// throws and no slot field is set.
			String memStr = (String) retRow.get("MEMORY_TYPE");
			int condition = 1;
			if (memStr.equalsIgnoreCase("5")) {
				condition = 0;
			}

			// NO_OF_SLOTS must be present; a null value throws on unboxing before any slot field
			// is set.
			int noOfSlots = ((Integer) retRow.get("NO_OF_SLOTS")).intValue();

			int count = 0;

			// Entries are read from class key "27" only as a plain array; a JSON object under that
			// key gives null here and the count stays 0.
			JSONArray valueArray = inventoryData.optJSONArray(Integer.toString(27));

			int length = 0;
			if (valueArray != null) {
				length = valueArray.length();
			}
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					JSONObject valueObject = valueArray.getJSONObject(i);
					if (valueObject != null) {
						String propertyValue = valueObject.optString(Integer.toString(2703), "");

						// Empty values are skipped before parsing; non-numeric text throws, which
						// ends the method with none of the slot fields set.
						if (condition == 0 && !propertyValue.equalsIgnoreCase("") && (Integer.parseInt(propertyValue) == 11)) {
							count++;
						} else if (condition == 1 && !propertyValue.equalsIgnoreCase("") && (Integer.parseInt(propertyValue) != 11)) {
							count++;
						}
					}
				}
			}

			int usedSlots = count;
			// Example: 4 slots with 3 counted entries give USED_SLOTS 3 and FREE_SLOTS 1; more
			// counted entries than slots give a negative free count.
			int freeSlots = noOfSlots - usedSlots;
			double capacity = Double.valueOf(retRow.get("CAPACITY").toString()).doubleValue();
			if (capacity != 0) {
				// Capacity is divided by 1024*1024 and cut to two decimals with US symbols so the
				// text parses back: 16777216 gives 16.0 and 1000000 gives 0.95. A null CAPACITY
				// makes toString throw first.
				DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
				capacity = Double.valueOf(twoDForm.format((capacity) / (1024 * 1024))).doubleValue();
			}

			retRow.set("CAPACITY_IN_GB", new Double(capacity));
			retRow.set("USED_SLOTS", new Integer(usedSlots));
			retRow.set("FREE_SLOTS", new Integer(freeSlots));
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex);
		}
		return retRow;
	}

	/**
	 * Gets the value of the Property form the jsonObject
	 * 
	 * @param JSONObject
	 * inventoryData and int propertyID
	 * 
	 * @return String value
	 */
	public static String getValueFromJSONObject(JSONObject inventoryData, int propertyID) {
		String sourceMethod = "getValueFromJSONObject";
		// "--" is the shared marker for a missing value and is returned for a null object or an
		// absent key. The result is trimmed, so a value of only spaces comes back empty, which
		// callers test for alongside "-" and "--".
		String value = "--";
		try {
			if (inventoryData != null) {
				value = inventoryData.optString(Integer.toString(propertyID), "--");
				if (value == null) {
					value = "--";
				}
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException while getting value for the property ", e);
		}
		return value.trim();
	}

	/**
	 * Gets the Software Architecture of Installed Software from the jsonObject
	 * 
	 * @param softwareData
	 * 
	 * @return String value
	 */
	public static String getSWArchitecture(final JSONObject softwareData) {
		// A missing or "-" architecture is reported as "64-bit", the same as an explicit "64bit";
		// "32bit" becomes "32-bit", and anything else, an empty string included, is returned as
		// read after trimming.
		String swArchitecture = getValueFromJSONObject(softwareData, 1815);
		if (swArchitecture.equalsIgnoreCase("--") || swArchitecture.equalsIgnoreCase("-") || swArchitecture.equalsIgnoreCase("64bit")) {
			swArchitecture = "64-bit";
		}
		else if(swArchitecture.equalsIgnoreCase("32bit")) {
			swArchitecture = "32-bit";
		}
		return swArchitecture; // No I18N
	}
	
	/**
	 * Gets the Software Name from the jsonObject
	 * 
	 * @param softwareData
	 * 
	 * @return String value
	 */
	public static String getSoftwareName(final JSONObject softwareData) {
		// A missing name reaches InvDBUtil.getTrimmedValue as "--", together with the
		// SOFTWARE_NAME column length of InvSW.
		String softwareName = getValueFromJSONObject(softwareData, 1801);
		softwareName = InvDBUtil.getTrimmedValue(softwareName, InvDBUtil.getColumnLength("InvSW", "SOFTWARE_NAME"));
		return softwareName; // No I18N
	}

	/**
	 * Retrieve the Manufacturer row given the name.
	 * 
	 * @param strMfgName
	 * @return
	 */
	public Row getManufacturerRow(String strMfgName) {
		final String sourceMethod = "getManufacturerRow";

		try {
			Column mfgCol = Column.getColumn("InvManufacturer", "MANUFACTURER_NAME");
			Criteria crit = new Criteria(mfgCol, strMfgName, 0, false); // No
			// I18N

			Row mfgRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO().getRow("InvManufacturer", crit);
			// The new-add DataObject was searched first; this falls back to the update DataObject
			// and then to the database, and the query result is merged into the update DataObject
			// so a later lookup of the same name is answered from memory.
			if (mfgRow == null) {
				mfgRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvManufacturer", crit);
			}

			if (mfgRow == null) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvManufacturer"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.setCriteria(crit);
				DataObject dobj = DataAccess.get(query);
				mfgRow = dobj.getRow("InvManufacturer", crit);
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
			}
			return mfgRow;
		} catch (Exception ex) {
			// A failed lookup is logged and reported as null, the same as a name that does not
			// exist, so getManufacturerID then queues a new manufacturer row.
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting Manufacurer row for : " + strMfgName);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while gettin InvManufacturer row.", ex);
		}

		return null;
	}

	/**
	 * Same three-step lookup as getManufacturerRow for InvDeviceType, but the database result is
	 * merged into no DataObject, so each call that misses both DataObjects queries the database
	 * again.
	 */
	public Row geDeviceTypeRow(String strDeviceTypeName) {
		final String sourceMethod = "geDeviceTypeRow";
		try {
			final Column mfgCol = Column.getColumn("InvDeviceType", "DEVICE_TYPE");
			final Criteria crit = new Criteria(mfgCol, strDeviceTypeName, 0, false); // No I18N

			Row deviceTypeRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO().getRow("InvDeviceType", crit);
			if (deviceTypeRow == null) {
				deviceTypeRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvDeviceType", crit);
			}

			if (deviceTypeRow == null) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvDeviceType"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.setCriteria(crit);
				DataObject dobj = DataAccess.get(query);
				deviceTypeRow = dobj.getRow("InvDeviceType", crit);
			}
			return deviceTypeRow;
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting Device Type row for : " + strDeviceTypeName);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting Device Type row.", ex);
			// getDeviceTypeId treats this as a failed lookup and creates no row.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Insert or retrieve the Manufacturer ID for the given class data.
	 * 
	 * @param inventoryData
	 * @param nClassID
	 * @return
	 */
	public Object getManufacturerID(JSONObject inventoryData, int nClassID) {
		final String sourceMethod = "setManufacturerID";
		Object manufacturerID = null;
		try {
			// The manufacturer property ID depends on the class; getManufacturerName maps a zero
			// ID, null data or a blank value to "Unknown", which is then looked up like any other
			// name.
			final int propertyID = InvObject.getManufacturerPropertyID(nClassID);
			final String strMfgName = getManufacturerName(inventoryData, propertyID);
			Row mfgRow = getManufacturerRow(strMfgName);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Manufacturer row : {0}", new Object[] { mfgRow });

			if (mfgRow == null) {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "New Manufacturer is identified : " + strMfgName);
				// A name not found anywhere becomes a new InvManufacturer row; generateValues is
				// called before MANUFACTURER_ID is read, and queuing the row in the new-add
				// DataObject lets the next getManufacturerRow for that name find it there.
				Row newMfgRow = new Row("InvManufacturer");
				newMfgRow.set("MANUFACTURER_NAME", strMfgName);
				newMfgRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
				DataAccess.generateValues(newMfgRow);
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO().addRow(newMfgRow);
				manufacturerID = newMfgRow.get("MANUFACTURER_ID");
			} else {
				SyMLogger.debug(logger, sourceClass, sourceMethod, strMfgName + " is already present in DB.");
				manufacturerID = mfgRow.get("MANUFACTURER_ID");
			}
		} catch (Exception ex) {
			// On failure the ID stays null and is returned as such.
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Manufacturer ID : " + ex);
		}
		return manufacturerID;
	}

	/**
	 * Retrieve the Manufacturer ID for the given class data.
	 * 
	 * @param inventoryData
	 * @param nClassID
	 * @return
	 */
	public Long getMaufacturerId(JSONObject inventoryData, int nClassID) {
		final String sourceMethod = "getMaufacturerId";
		// Read-only counterpart of getManufacturerID: it creates no row and returns 0 when the
		// manufacturer is not found or the lookup fails.
		Long manufacturerID = new Long(0);
		try {
			int propertyID = InvObject.getManufacturerPropertyID(nClassID);
			String strMfgName = getManufacturerName(inventoryData, propertyID);

			if (strMfgName == "") {
				strMfgName = "Unknown";
			}
			manufacturerID = getManufacturerIDFromDB(strMfgName);

		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting Manufacturer ID : " + ex);
		}
		return manufacturerID;
	}

	/**
	 * Getting the DeviceType id for InvDeviceType
	 * 
	 * @param inventoryData
	 * 
	 * @return DeviceType Id
	 */

	public Long getDeviceTypeId(JSONObject inventoryData) {
		final String sourceMethod = "getDeviceTypeId";
		Long deviceTypeId = new Long(0);
		try {
			// The device type is read from property 4203 of the given object, whatever its class.
			final int propertyID = 4203;
			String strDeviceType = geDeviceTypeName(inventoryData, propertyID);
			if (strDeviceType == "") {
				strDeviceType = "Unknown";
			}
			final Row deviceTypeRow = geDeviceTypeRow(strDeviceType);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Device Type row : {0}", new Object[] { deviceTypeRow });
			if (deviceTypeRow != null) {

				deviceTypeId = (Long) deviceTypeRow.get("DEVICE_TYPE_ID");
			}

			else {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "New Device Type is identified : " + strDeviceType);
				// A missing type becomes a new InvDeviceType row queued in the new-add DataObject,
				// where geDeviceTypeRow finds it before querying the database on the next lookup.
				final Row newDeviceTypeRow = new Row("InvDeviceType");
				newDeviceTypeRow.set("DEVICE_TYPE", strDeviceType);
				DataAccess.generateValues(newDeviceTypeRow);
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO().addRow(newDeviceTypeRow);
				deviceTypeId = (Long) newDeviceTypeRow.get("DEVICE_TYPE_ID");
			}

		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting Device type ID : " + ex);
		}
		return deviceTypeId;
	}

	/**
	 * InvManufacturer row given the name.
	 * 
	 * @param manufacturerName
	 * @return
	 */

	public Long getManufacturerIDFromDB(String manufacturerName) {
		final String sourceMethod = "getManufacturerIDFromDB";
		Row manufacturerRow = null;
		Long manufacturerId = new Long(0);
		try {
			final Column mfgCol = Column.getColumn("InvManufacturer", "MANUFACTURER_NAME");
			final Criteria crit = new Criteria(mfgCol, manufacturerName, 0, false);
			// Search order differs from getManufacturerRow: update DataObject first, then the add
			// DataObject rather than the new-add one, then the database, whose result is not
			// merged.
			manufacturerRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvManufacturer", crit);
			if (manufacturerRow == null) {
				manufacturerRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvManufacturer", crit);
			}
			if (manufacturerRow == null) {
				final SelectQuery query = new SelectQueryImpl(Table.getTable("InvManufacturer"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.setCriteria(crit);
				DataObject dobj = DataAccess.get(query);
				manufacturerRow = dobj.getRow("InvManufacturer", crit);
			}
			if (manufacturerRow != null) {
				manufacturerId = (Long) manufacturerRow.get("MANUFACTURER_ID");
			}
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting Manufacturer ID : " + ex);
		}
		return manufacturerId;
	}

	/**
	 * Get the Manufacturer name from the inventory data.
	 * 
	 * @param inventoryData
	 * @param propertyID
	 * @return
	 */
	public static String getManufacturerName(JSONObject inventoryData, int propertyID) {
		String sourceMethod = "getManufacturerName";
		String strMfgName = "Unknown";

		try {
			// With a zero property ID or null data the default "Unknown" is kept; the markers "-",
			// "--" and an empty value also become "Unknown".
			if (propertyID != 0 && inventoryData != null) {
				strMfgName = getValueFromJSONObject(inventoryData, propertyID);
				if (strMfgName.equalsIgnoreCase("-") || strMfgName.equalsIgnoreCase("--") || strMfgName.equalsIgnoreCase("")) {
					strMfgName = "Unknown";
				}
			}
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting manufacturer name from DO : " + ex);
		}

		return strMfgName;
	}

	/***************************************************
	 * For getting Device Type Name, for setDeviceType inventoryData
	 * 
	 * @param inventoryData
	 * @param propertyID
	 *            ********************************************
	 */
	public static String geDeviceTypeName(JSONObject inventoryData, int propertyID) {
		final String sourceMethod = "geDeviceTypeName";
		String strDeviceTypeName = "Unknown";

		try {

			// Same rules as getManufacturerName: a zero ID, null data or a "-", "--" or empty
			// value gives "Unknown".
			if (propertyID != 0 && inventoryData != null) {
				strDeviceTypeName = getValueFromJSONObject(inventoryData, propertyID);
				if (strDeviceTypeName.equalsIgnoreCase("-") || strDeviceTypeName.equalsIgnoreCase("--") || strDeviceTypeName.equalsIgnoreCase("")) {
					strDeviceTypeName = "Unknown";
				}
			}

		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting device type name from JSON : " + ex);
		}
		return strDeviceTypeName;
	}

	/**
	 * Get the HW name from the hardware data.
	 * 
	 * @param nClassID
	 * @param hardwareData
	 *            hardware data
	 * @return
	 */
	public static String getHWName(JSONObject hardwareData, int nClassID) {
		final String sourceMethod = "getHWName";
		String strName = "";

		// The name property depends on the class ID; a missing key gives an empty string rather
		// than "--", and a null object throws inside the try and also gives an empty string.
		final int hwNameID = InvObject.getHWNamePropID(nClassID);
		try {
			strName = hardwareData.optString(Integer.toString(hwNameID), "");
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting hardware name from JSONObject : " + ex);
		}

		return strName;
	}

	/**
	 * for getting the DEVICE_ID
	 * 
	 * @param nClassID
	 * @param hardwareData
	 *            hardware data
	 * @return
	 */

	public static String getDeviceID(JSONObject hardwareData, int nClassID) {
		String sourceMethod = "getDeviceID";
		// Same handling as getHWName: a missing key or a null object gives an empty string.
		int propID = InvObject.getDeviceIDPropID(nClassID);
		String strDeviceID = "";
		try {
			strDeviceID = hardwareData.optString(Integer.toString(propID), "");
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting hardware device id from JSONObject : " + ex);
		}

		return strDeviceID;
	}

	/**
	 * Retrieve the HW row given the name, from the DO or else from DB.
	 * 
	 * @return
	 */
	public static Row getHWRowInDO(final DataObject dobj, String strHWName, int compType, final Long custId, Long manufacturerId) throws Exception {
		String sourceMethod = "getHWRowInDO";
		try {
			// Get the row from DO based on HW Name
			Column hwCol = Column.getColumn("InvHW", "HW_NAME");
			Criteria crit = new Criteria(hwCol, (Object) strHWName, 0, false);
			Column custidCol = Column.getColumn("InvHW", "CUSTOMER_ID");
			Criteria crit2 = new Criteria(custidCol, (Object) custId, 0);
			crit = crit.and(crit2);

			// Component type and manufacturer are also used as criteria.
			Column hwType = Column.getColumn("InvHW", "COMPONENT_TYPE");
			Criteria crit1 = new Criteria(hwType, (Object) compType, 0);
			Column manufacId = Column.getColumn("InvHW", "MANUFACTURER_ID");
			Criteria crit3 = new Criteria(manufacId, (Object) manufacturerId, 0);

			SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria used : {0}", new Object[] { crit.and(crit1) });

			Row hwRow = dobj.getRow("InvHW", crit.and(crit1).and(crit3));

			// On a miss the lookup falls back to InvDBUtil.getHardwareRow with the same four
			// values.
			if (hwRow == null) {
				hwRow = InvDBUtil.getHardwareRow(strHWName, compType, custId, manufacturerId);
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, "InvHW row : {0}", new Object[] { hwRow });

			return hwRow;
		} catch (Exception ex) {
			// Despite the throws clause, failures are logged here and reported as null.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting InvHW row.", ex);
		}

		return null;
	}

	/**
	 * Get the Hardware Row
	 * 
	 * @return Hardware row, or null if none is found
	 * @throws Exception
	 */
	public Row getHardwareRow(DataObject dataObject, String strHWName, int compType, final Long custId, Object manufacturerName) throws Exception {
		SyMLogger.debug(logger, sourceClass, "getHardwareRow", "Started method : getHardwareRow(...)");
		// Unlike getHWRowInDO, the manufacturer is matched by name, so a null dataObject falls
		// back to the bound populator's update DataObject for both the InvHW and InvManufacturer
		// rows.
		if (dataObject == null) {
			dataObject = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO();
		}
		Table table = Table.getTable("InvHW");
		Column hwCol = Column.getColumn("InvHW", "HW_NAME");
		Criteria crit = new Criteria(hwCol, (Object) strHWName, 0, false);
		// Component type is also used as criteria.
		Column hwType = Column.getColumn("InvHW", "COMPONENT_TYPE");
		Criteria crit1 = new Criteria(hwType, (Object) compType, 0);
		Column custidCol = Column.getColumn("InvHW", "CUSTOMER_ID");
		Criteria crit2 = new Criteria(custidCol, (Object) custId, 0);
		Column manufacId = Column.getColumn("InvManufacturer", "MANUFACTURER_NAME");
		Criteria crit3 = new Criteria(manufacId, manufacturerName, 0);

		// Candidates matching name, type and customer are checked in turn, and the first whose
		// MANUFACTURER_ID has an InvManufacturer row with the given name is returned; a candidate
		// whose manufacturer row is absent from the DataObject is skipped.
		Iterator hwRowIte = dataObject.getRows("InvHW", crit.and(crit1).and(crit2));

		if (hwRowIte != null) {
			
			while (hwRowIte.hasNext()) {
				Row hardwareRow = (Row) hwRowIte.next();
				if (hardwareRow != null) {
					Criteria manCri=new Criteria(new Column("InvManufacturer","MANUFACTURER_ID"), hardwareRow.get("MANUFACTURER_ID"), 0 );
					manCri=manCri.and(crit3);
					 Row manufacturerRow=dataObject.getRow("InvManufacturer", manCri);
					if (manufacturerRow!=null) {
						return hardwareRow;
					}
				}
			}
		}

		// With no match in memory, InvHW is joined to InvManufacturer on MANUFACTURER_ID so the
		// name criteria can be applied in the database; an InvHW row from the result is returned,
		// or null when none matches. The result is not merged, and exceptions reach the caller.
		SelectQuery query = new SelectQueryImpl(table);
		Join hardwareJoin = new Join("InvHW", "InvManufacturer", new String[] { "MANUFACTURER_ID" },
				new String[] { "MANUFACTURER_ID" }, 2);
		query.addJoin(hardwareJoin);
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(crit.and(crit1).and(crit2).and(crit3));
		DataObject dobj = DataAccess.get(query);
		Row hwRow = dobj.getRow("InvHW");
		if (hwRow != null) {
			return hwRow;
		}
		SyMLogger.debug(logger, sourceClass, "getHardwareRow", "InvHW row : {0}", new Object[] { hwRow });
		SyMLogger.debug(logger, sourceClass, "getHardwareRow", "Ended method : getHardwareRow(...)");
		return null;
	}

	/**
	 * Fill the new Hardware Row and add it to the DO.
	 * 
	 * @return newHwRow
	 * @throws SyMException
	 */
	public Row getInvHWRow(Row newhwRow, String strHWName, int nType, Long custId, Object manufacturerId) throws SyMException {
		final String sourceMethod = "getInvHWRow";
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Method called.");

		try {
			// A null name returns null and queues nothing; otherwise the caller's row is filled,
			// queued in the new-add DataObject and returned.
			if (strHWName != null) {
				newhwRow.set("CUSTOMER_ID", custId);
				newhwRow.set("HW_NAME", strHWName);
				newhwRow.set("COMPONENT_TYPE", new Integer(nType));
				newhwRow.set("DETECTED_TIME", System.currentTimeMillis());
				newhwRow.set("MANUFACTURER_ID", manufacturerId);

				SyMLogger.debug(logger, sourceClass, sourceMethod, "New Hardware is identified : " + strHWName);
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO().addRow(newhwRow);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Method ended.");
				return newhwRow;
			}
			else {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Method ended.");
				return null;
			}
		} catch (DataAccessException ex) {
			throw new SyMException(1001, ex);
		} catch (Exception ex) {
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Method to get the status / status description of a H/W Component.
	 * 
	 * @param nClassID
	 *            - The SysClassID
	 * @param hardwareData
	 *            The json object.
	 * @param isStatusInfo
	 *            The status / description.
	 * @return String
	 */
	public static String getHWComponentStatus(JSONObject hardwareData, int nClassID, boolean isStatusInfo) {
		String sourceMethod = "getHWComponentStatus";
		try {
			// isStatusInfo selects the description property instead of the status property; a
			// property ID of 0 returns "--" without reading the data.
			int propertyID = InvObject.getHWStatusPropertyID(nClassID);
			if (isStatusInfo) {
				propertyID = InvObject.getHWStatusDescPropertyID(nClassID);
			}
			if (propertyID == 0) {
				return "--";
			}

			String status = getValueFromJSONObject(hardwareData, propertyID);
			// The static variant logs the static InventoryDataPopulator.computerName, while
			// getHWComponentStatusIns logs the name from the bound populator.
			SyMLogger.debug(logger, sourceClass, sourceMethod, InventoryDataPopulator.computerName + " --> HW Status : " + "ClassID = " + nClassID + "; Status = "
					+ status);
			return status;
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Component Status : " + ex);
		}

		return "--";
	}

	/**
	 * Method to get the status / status description of a H/W Component.
	 * 
	 * @param nClassID
	 *            - The SysClassID
	 * @param hardwareData
	 *            The json object.
	 * @param isStatusInfo
	 *            The status / description.
	 * @return String
	 */
	public String getHWComponentStatusIns(JSONObject hardwareData, int nClassID, boolean isStatusInfo) {
		// Same result as getHWComponentStatus; only the logged computer name comes from the bound
		// populator, so a missing populator lands in the catch and gives "--".
		String sourceMethod = "getHWComponentStatus";
		try {
			int propertyID = InvObject.getHWStatusPropertyID(nClassID);
			if (isStatusInfo) {
				propertyID = InvObject.getHWStatusDescPropertyID(nClassID);
			}
			if (propertyID == 0) {
				return "--";
			}

			String status = getValueFromJSONObject(hardwareData, propertyID);
			SyMLogger.debug(logger, sourceClass, sourceMethod, inventoryBasePopulator.getInventoryDataPopulator().getComputerName() + " --> HW Status : "
					+ "ClassID = " + nClassID + "; Status = " + status);
			return status;
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Component Status : " + ex);
		}

		return "--";
	}

	/**
	 * Method to get the description of a H/W Component.
	 * 
	 * @param nClassID
	 *            - The SysClassID
	 * @param hardwareData
	 *            The json object.
	 * @return String
	 */
	public static String getHWComponentDesc(JSONObject hardwareData, int nClassID) {
		String sourceMethod = "getHWComponentDesc";
		try {
			// Returns null rather than "--" for a property ID of 0 or on failure, but "--" when
			// the property is absent from the data.
			int propertyID = InvObject.getHWDescPropertyID(nClassID);
			if (propertyID == 0) {
				return null;
			}
			String status = getValueFromJSONObject(hardwareData, propertyID);
			SyMLogger.debug(logger, sourceClass, sourceMethod, InventoryDataPopulator.computerName + " --> HW Desc : " + "ClassID = " + nClassID + "; Status = "
					+ status);
			return status;
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Component Status : " + ex);
		}

		return null;
	}

	/**
	 * Method to get the description of a H/W Component.
	 * 
	 * @param nClassID
	 *            - The SysClassID
	 * @param hardwareData
	 *            The json object.
	 * @return String
	 */
	public String getHWComponentDescIns(JSONObject hardwareData, int nClassID) {
		String sourceMethod = "getHWComponentDesc";
		try {
			// Same as getHWComponentDesc except that the logged computer name comes from the bound
			// populator; without one the catch returns null.
			int propertyID = InvObject.getHWDescPropertyID(nClassID);
			if (propertyID == 0) {
				return null;
			}
			String status = getValueFromJSONObject(hardwareData, propertyID);
			SyMLogger.debug(logger, sourceClass, sourceMethod, inventoryBasePopulator.getInventoryDataPopulator().getComputerName() + " --> HW Desc : "
					+ "ClassID = " + nClassID + "; Status = " + status);
			return status;
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Component Status : " + ex);
		}

		return null;
	}

	/**
	 * Get Row for InvSW Table
	 * 
	 * @param swRow
	 * @param swName
	 * @param swVersion
	 * @param swUninstallStr
	 * @param customerId
	 * @param editionType
	 * @param swFamily
	 * @return Row
	 */
	public Row getInvSWRow(Row swRow, String swName, String swVersion, String swUninstallStr, Long customerId, String editionType, String swFamily) {
		String sourceMethod = "getSWRow";
		try {
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE NAME : " + swName);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE VERSION : " + swVersion);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE EDITION : " + editionType);

			Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), swVersion, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerId, 0));

			// A row already queued in the new-add DataObject for the same name, version and
			// customer is returned as is, so the same software is queued there only once and the
			// passed swRow is left untouched.
			final Row rowInDO = inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO().getRow("InvSW", criteria);

			if (rowInDO != null) {
				return rowInDO;
			}

			boolean isUninstallable = false;
			String temp = "";
			// An uninstall string containing msiexec.exe in any letter case marks the software
			// uninstallable with format MSI; anything else, a null string included, gives No and
			// EXE.
			if (swUninstallStr != null) {
				temp = swUninstallStr.toLowerCase();
				if (temp.contains("msiexec.exe")) { // No I18N
					isUninstallable = true;
				}
			}

			swRow.set("CUSTOMER_ID", customerId);
			swRow.set("SOFTWARE_NAME", swName);
			swRow.set("DISPLAY_NAME", swName);
			swRow.set("SOFTWARE_VERSION", swVersion);
			swRow.set("EDITION_TYPE", editionType);
			swRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
			if (isUninstallable) {
				swRow.set("IS_UNINSTALLABLE", "Yes"); // No I18N
				swRow.set("INSTALLED_FORMAT", "MSI"); // No I18N
			} else {
				swRow.set("IS_UNINSTALLABLE", "No"); // No I18N
				swRow.set("INSTALLED_FORMAT", "EXE"); // No I18N
			}
			swRow.set("DETECTED_TIME", System.currentTimeMillis());

			// SW_FAMILY is parsed as an integer unless missing or "--"; non-numeric text throws
			// before either row is queued, and the method returns null.
			if (swFamily != null && !"--".equalsIgnoreCase(swFamily)) {
				swRow.set("SW_FAMILY", Integer.parseInt(swFamily));
			}
			// The managed row takes SOFTWARE_ID from swRow as it stands here, for both SOFTWARE_ID
			// and MANAGED_SW_ID, and both rows are queued together.
			final Row managedSWRow = new Row("InvManagedSW");
			managedSWRow.set("SOFTWARE_ID", swRow.get("SOFTWARE_ID"));
			managedSWRow.set("MANAGED_SW_ID", swRow.get("SOFTWARE_ID"));
			inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO().addRow(swRow);
			inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO().addRow(managedSWRow);

			return swRow;
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting InvSW row for : " + swName + "V." + swVersion);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while gettin InvSW row.", ex);
		}

		return null;
	}

	/**
	 * Fill the InvDevice Row and add it to the DO.
	 * 
	 * @param deviceRow
	 * @param deviceName
	 * @param customerId
	 * @return Row
	 */
	public Row getDeviceRow(Row deviceRow, String deviceName, Long customerId) {
		String sourceMethod = "getSWRow";
		try {
			SyMLogger.debug(logger, sourceClass, sourceMethod, "DEVICE NAME : " + deviceName);

			// The caller's row is filled and queued in the new-add DataObject; no lookup for an
			// existing device with that name is made here.
			deviceRow.set("CUSTOMER_ID", customerId);
			deviceRow.set("DEVICE_NAME", deviceName);
			deviceRow.set("DETECTED_TIME", System.currentTimeMillis());

			inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO().addRow(deviceRow);

			return deviceRow;
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting InvDevice row for : " + deviceName);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while gettin InvDevice row.", ex);
		}

		return null;

	}

	// Getting the DeviceType Name
	public String getDeviceTypeNameFromDeviceID(final Long deviceId, final DataObject dobj) {
		String sourceMethod = "getDeviceTypeNameFromDeviceID";
		try {

			// The criteria on InvDevice.DEVICE_ID is applied to the InvDeviceType rows of the
			// given DataObject; the matching row's DEVICE_TYPE is returned, and null covers both
			// no match and a failure.
			final Column deviceCol = Column.getColumn("InvDevice", "DEVICE_ID");
			final Criteria crit = new Criteria(deviceCol, deviceId, 0);
			final Row deviceTypeRow = dobj.getRow("InvDeviceType", crit);
			if (deviceTypeRow == null) {
				return null;
			}
			return (String) deviceTypeRow.get("DEVICE_TYPE");
		}

		catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting DeviceType row for DEVICE_ID : " + deviceId);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting InvDevicetYPE row.", ex);
		}

		return null;

	}

	// Getting the Device Name
	public String getDeviceName(final Long deviceId, DataObject dobj) {
		String sourceMethod = "getDeviceName";
		try {

			// Reads only the given DataObject, never the database; null means no matching row or a
			// failure.
			final Column deviceCol = Column.getColumn("InvDevice", "DEVICE_ID");
			final Criteria crit = new Criteria(deviceCol, deviceId, 0);
			final Row deviceRow = dobj.getRow("InvDevice", crit);
			if (deviceRow == null) {
				return null;
			}
			return (String) deviceRow.get("DEVICE_NAME");
		}

		catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting Device row for DEVICE_ID : " + deviceId);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting InvDevice row.", ex);
		}

		return null;

	}

	/**
	 * Create the InvComponent Row Object.
	 * 
	 * @return Row
	 */
	public Row createInvComponentRow(int compCategory) {
		// COMPUTER_ID comes from the bound populator's resource ID; the static overload below
		// takes it as an argument instead.
		Row compRow = new Row("InvComponent");
		compRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
		compRow.set("COMPONENT_CATEGORY", new Integer(compCategory));
		return compRow;
	}

	/**
	 * Create the InvComponent Row Object.
	 * 
	 * @param compCategory
	 * @param rid
	 * @return Row
	 */
	public static Row createInvComponentRow(int compCategory, long rid) {
		Row compRow = new Row("InvComponent");
		compRow.set("COMPUTER_ID", new Long(rid));
		compRow.set("COMPONENT_CATEGORY", new Integer(compCategory));
		return compRow;
	}

	public void addEvent(int eventID, String userName, HashMap resMap, String remarks, Object remarksArgs, boolean updateTime, Long customerID) {
		final String sourceMethod = "InventoryDataHandler::addEvent";
		logger.log(Level.INFO, sourceMethod + " --> Method starts here, eventID : " + eventID + " resHashMap : " + resMap + " remarks : " + remarks
				+ " updateTime : " + updateTime + " customerID : " + customerID);
		// The event row and, when a customer ID is given, a CustomerEventLog row pointing to it
		// are queued in the add DataObject; failures are logged as a warning and not rethrown.
		try {
			final Row eventLogRow = getEventLogRow(eventID, userName, remarks, remarksArgs);
			inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(eventLogRow);
			// The link uses the EVENT_LOG_ID the event row holds after it has been queued.
			final Object eventLogId = eventLogRow.get("EVENT_LOG_ID");
			if (customerID != null) {
				final Row custEventLogRow = getCustomerEventLogRow(eventLogId, customerID);
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(custEventLogRow);
			}
		} catch (final Exception e) {
			logger.log(Level.WARNING, sourceMethod + " --> Caught expection while add/update eventlog entry : " + e);
		}
	}

	private Row getEventLogRow(final int eventID, final String userName, final String remarks, final Object remarksArgs) {
		final String sourceMethod = "InventoryDataHandler::getEventLogRow";
		logger.log(Level.INFO, sourceMethod + " --> eventID : " + eventID + " remarks : " + remarks + " remarksArgs : " + remarksArgs);
		final long currentTime = System.currentTimeMillis();
		final Row eventLogRow = new Row("EventLog");
		eventLogRow.set("EVENT_ID", new Integer(eventID));
		eventLogRow.set("LOGON_USER_NAME", userName);
		eventLogRow.set("EVENT_TIMESTAMP", new Long(currentTime));
		eventLogRow.set("EVENT_REMARKS", remarks);
		eventLogRow.set("EVENT_REMARKS_ARGS", remarksArgs);
		// The source IP comes from the thread-local event context, so it reflects what the calling
		// thread set, and the host name from DCEventLogUtil.
		eventLogRow.set("EVENT_SOURCE_IP", EventLogThreadLocal.getSourceIpAddress());
		eventLogRow.set("EVENT_SOURCE_HOSTNAME", DCEventLogUtil.getHostNameForEventSource());
		return eventLogRow;
	}

	private Row getCustomerEventLogRow(final Object eventLogID, final Long customerID) {
		final String sourceMethod = "InventoryDataHandler::getCustomerEventLogRow";
		logger.log(Level.INFO, sourceMethod + " --> eventLogID : " + eventLogID + " customerID : " + customerID);
		final Row custEventLogRow = new Row("CustomerEventLog");
		custEventLogRow.set("EVENT_LOG_ID", eventLogID);
		custEventLogRow.set("CUSTOMER_ID", customerID);
		return custEventLogRow;
	}

	/**
	 * Retrieve and update the SW row given the name and version.
	 * 
	 * @return
	 */
	public static Row getSWRow(String swName, String swVersion, String swUninstallString, Long customerId, String editionType,
			String swFamily) {
		// Works on the static InventoryDataPopulator.inventoryUpdateDO rather than a bound
		// populator, so it needs no instance.
		String sourceMethod = "getSWRow";
		try {
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE NAME : " + swName);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE VERSION : " + swVersion);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE EDITION : " + editionType);
			boolean isUninstallable = false;
			boolean isDBUpdateNeeded = false;
			String temp = "";
			if (swUninstallString != null) {
				temp = swUninstallString.toLowerCase();
				if (temp.contains("msiexec.exe")) {
					isUninstallable = true;
				}
			}
			Criteria crit1 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName, 0, false); // No
			// I18N
			Criteria crit2 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), swVersion, 0, false); // No
			// I18N
			Criteria crit3 = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerId, 0);
			crit1 = crit1.and(crit2).and(crit3);

			SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit1);
			// Each call queries the database and merges the result into the shared update
			// DataObject, and the row is then read from that DataObject rather than from the query
			// result.
			DataObject dobj = DataAccess.get(query);
			InventoryDataPopulator.inventoryUpdateDO.merge(dobj);

			Row swRow = InventoryDataPopulator.inventoryUpdateDO.getRow("InvSW", crit1);
			if (swRow != null) {
				String dbValue = (String) swRow.get("IS_UNINSTALLABLE");
				// The flag only moves towards Yes: an msiexec uninstall string with a stored value
				// other than Yes sets Yes, with format MSI if the old value was Not Available and
				// MSI and EXE otherwise. Example: stored No plus an msiexec string gives Yes and
				// MSI and EXE; a null stored value changes nothing.
				if (dbValue != null && !dbValue.equalsIgnoreCase("Yes") && isUninstallable) { // No I18N
					swRow.set("IS_UNINSTALLABLE", "Yes"); // No I18N
					if (dbValue.equalsIgnoreCase("Not Available")) {
						swRow.set("INSTALLED_FORMAT", "MSI");
					} else {
						swRow.set("INSTALLED_FORMAT", "MSI and EXE");
					}
					isDBUpdateNeeded = true;
				}

				// A null stored SW_FAMILY or non-numeric swFamily text throws, and the method logs
				// and returns null.
				if (swFamily != null && !"--".equalsIgnoreCase(swFamily)
						&& !swRow.get("SW_FAMILY").toString().equalsIgnoreCase(swFamily)) {
					swRow.set("SW_FAMILY", Integer.parseInt(swFamily));
					isDBUpdateNeeded = true;
				}

				// EDITION_TYPE is set on every match but does not by itself mark the row for
				// updateRow.
				swRow.set("EDITION_TYPE", editionType);

				SyMLogger.debug(logger, sourceClass, sourceMethod, "InvSW row : {0}", new Object[] { swRow });

				// Only a change to the flag or the family refreshes DB_UPDATED_TIME and marks the
				// row updated.
				if (isDBUpdateNeeded && swRow != null) {
					swRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
					InventoryDataPopulator.inventoryUpdateDO.updateRow(swRow);
				}
			}

			return swRow;
		} catch (Exception ex) {

			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting InvSW row for : " + swName + "V." + swVersion);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while gettin InvSW row.", ex);
		}

		return null;
	}

	/**
	 * Retrieve and update the SW row given the name and version.
	 * 
	 * @return
	 */
	public Row getSWRowIns(String swName, String swVersion, String swUninstallString, Long customerId, String editionType,
			String swFamily) {
		String sourceMethod = "getSWRow";
		try {
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE NAME : " + swName);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE VERSION : " + swVersion);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE EDITION : " + editionType);
			boolean isUninstallable = false;
			boolean isDBUpdateNeeded = false;
			String temp = "";
			if (swUninstallString != null) {
				temp = swUninstallString.toLowerCase();
				if (temp.contains("msiexec.exe")) {
					isUninstallable = true;
				}
			}
			Criteria crit1 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName, 0, false); // No
			// I18N
			Criteria crit2 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), swVersion, 0, false); // No
			// I18N
			Criteria crit3 = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerId, 0);
			crit1 = crit1.and(crit2).and(crit3);

			SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit1);
			DataObject dobj = DataAccess.get(query);
			// Same flow as getSWRow, but the query result is merged into the bound populator's
			// update DataObject and the row is read back from there.
			inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);

			Row swRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvSW", crit1);
			if (swRow != null) {
				String dbValue = (String) swRow.get("IS_UNINSTALLABLE");
				if (dbValue != null && !dbValue.equalsIgnoreCase("Yes") && isUninstallable) { // No I18N
					swRow.set("IS_UNINSTALLABLE", "Yes"); // No I18N
					if (dbValue.equalsIgnoreCase("Not Available")) {
						swRow.set("INSTALLED_FORMAT", "MSI");
					} else {
						swRow.set("INSTALLED_FORMAT", "MSI and EXE");
					}
					isDBUpdateNeeded = true;
				}

				if (swFamily != null && !"--".equalsIgnoreCase(swFamily)
						&& !swRow.get("SW_FAMILY").toString().equalsIgnoreCase(swFamily)) {
					swRow.set("SW_FAMILY", Integer.parseInt(swFamily));
					isDBUpdateNeeded = true;
				}

				swRow.set("EDITION_TYPE", editionType);

				SyMLogger.debug(logger, sourceClass, sourceMethod, "InvSW row : {0}", new Object[] { swRow });

				// Unlike getSWRow, DB_UPDATED_TIME keeps its stored value when the row is marked
				// updated.
				if (isDBUpdateNeeded && swRow != null) {
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(swRow);
				}
			}

			return swRow;
		} catch (Exception ex) {

			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting InvSW row for : " + swName + "V." + swVersion);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while gettin InvSW row.", ex);
		}

		return null;
	}

	/**
	 * Get JSONObject.
	 * 
	 * @param JSONObject
	 *            jsonObject
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getJSONObject(JSONObject jsonObject) {
		String sourceMethod = "getJSONObject";
		JSONObject jsonData = null;
		try {
			// The first of keys "0", "2" and "3" present, in that order, is unwrapped to the first
			// element of its array. An object with none of them is returned as is, while an empty
			// array or a non-array value under the key gives null.
			if ((jsonObject != null) && jsonObject.has("0")) {
				JSONArray jsonArray = jsonObject.optJSONArray("0");
				jsonData = (jsonArray != null) ? jsonArray.getJSONObject(0) : null;
			} else if ((jsonObject != null) && jsonObject.has("2")) {
				JSONArray jsonArray = jsonObject.optJSONArray("2");
				jsonData = (jsonArray != null) ? jsonArray.getJSONObject(0) : null;
			} else if ((jsonObject != null) && jsonObject.has("3")) {
				JSONArray jsonArray = jsonObject.optJSONArray("3");
				jsonData = (jsonArray != null) ? jsonArray.getJSONObject(0) : null;
			} else {
				return jsonObject;
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting json object.", ex);
		}
		return jsonData;
	}

	/**
	 * Get JSONObject@ index.
	 * 
	 * @param JSONObject
	 *            jsonObject
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getJSONObjectAt(JSONObject jsonObject, int index) {
		String sourceMethod = "getJSONObject";
		JSONObject jsonData = null;
		try {
			// Same unwrapping as getJSONObject but takes the element at index; an index outside
			// the array is logged and gives null.
			if ((jsonObject != null) && jsonObject.has("0")) {
				JSONArray jsonArray = jsonObject.optJSONArray("0");
				jsonData = (jsonArray != null) ? jsonArray.getJSONObject(index) : null;
			} else if ((jsonObject != null) && jsonObject.has("2")) {
				JSONArray jsonArray = jsonObject.optJSONArray("2");
				jsonData = (jsonArray != null) ? jsonArray.getJSONObject(index) : null;
			} else if ((jsonObject != null) && jsonObject.has("3")) {
				JSONArray jsonArray = jsonObject.optJSONArray("3");
				jsonData = (jsonArray != null) ? jsonArray.getJSONObject(index) : null;
			} else {
				return jsonObject;
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting json object.", ex);
		}
		return jsonData;
	}

	/**
	 * Get JSONArray.
	 * 
	 * @param JSONObject
	 *            jsonObject
	 * 
	 * @return JSONArray
	 */
	public static JSONArray getJSONArray(JSONObject jsonObject) {
		String sourceMethod = "getJSONArray";
		JSONArray jsonData = null;

		// Returns a new array holding the object elements under the first of keys "0", "2" and "3"
		// present; unlike getJSONObject, an object with none of these keys gives null rather than
		// itself.
		if ((jsonObject != null) && jsonObject.has("0")) {
			JSONArray jsonArray = jsonObject.optJSONArray("0");
			jsonData = (jsonArray != null) ? copyArrayValues(jsonArray, jsonData) : null;
		} else if ((jsonObject != null) && jsonObject.has("2")) {
			JSONArray jsonArray = jsonObject.optJSONArray("2");
			jsonData = (jsonArray != null) ? copyArrayValues(jsonArray, jsonData) : null;
		} else if ((jsonObject != null) && jsonObject.has("3")) {
			JSONArray jsonArray = jsonObject.optJSONArray("3");
			jsonData = (jsonArray != null) ? copyArrayValues(jsonArray, jsonData) : null;
		}
		return jsonData;
	}

	/**
	 * Copies all the json objects from input array to the output array
	 * @param inputArray
	 * @param outputArray  
	 * @return
	 */
	private static JSONArray copyArrayValues(JSONArray inputArray, JSONArray outputArray) {
		String sourceMethod = "copyArrayValues";
		
		// Appends to outputArray when one is passed, so copies follow its existing elements;
		// getJSONArray passes null and gets a fresh array.
		if (outputArray == null) {
			outputArray = new JSONArray();
		}
		
		int length = inputArray.length();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				try {
					// An element that is not a JSON object makes getJSONObject throw; it is logged
					// and skipped, so the output can be shorter than the input and later elements
					// move to lower indexes.
					outputArray.put(inputArray.getJSONObject(i));
				} catch (JSONException e) {
					SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while copying array values : ", e);
				} catch (Exception e) {
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while copying array values : ", e);
				}
			}
		}
		return outputArray;
	}
	
	/**
	 * Create InvComputerOSRel Row from the agent data.
	 * 
	 * @return
	 * @throws SyMException
	 */
	public Row createInvComputerOSRelRow() throws SyMException {
		String sourceMethod = "createInvComputerOSRelRow";
		try {
			// OS data under key "1" may be an object, which getJSONObject unwraps to its first
			// wrapped entry, or a plain array whose first entry is used; with neither the method
			// returns null.
			JSONObject osObject = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONObject(Integer.toString(1));
			JSONObject osData=null;
			if(osObject!=null)
			{
				osData=getJSONObject(osObject);
			}
			else
			{
				JSONArray osArray = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONArray(
				Integer.toString(1));
				if(osArray!=null)
				{
					osData=osArray.getJSONObject(0);
				}
			}


			if (osData == null) {
				return null;
			}

			Row osSWRelRow = new Row("InvComputerOSRel");

			// Text fields keep "--" when the agent left the property out.
			osSWRelRow.set("SERVICE_PACK", getValueFromJSONObject(osData, 103));
			osSWRelRow.set("OS_VERSION", getValueFromJSONObject(osData, 102));
			osSWRelRow.set("REGISTERED_USER", getValueFromJSONObject(osData, 111));

			osSWRelRow.set("BUILD_NUMBER", getValueFromJSONObject(osData, 113));
			osSWRelRow.set("DB_UPDATED_TIME", System.currentTimeMillis());

			// Service Pack Version Handling.
			String value = getValueFromJSONObject(osData, 114);
			// Numeric fields go through InvWMIDataHandler.getLongValue, which receives "--" for a
			// missing value.
			osSWRelRow.set("SERVICE_PACK_MAJOR_VERSION", InvWMIDataHandler.getLongValue(value));

			value = getValueFromJSONObject(osData, 115);
			osSWRelRow.set("SERVICE_PACK_MINOR_VERSION", InvWMIDataHandler.getLongValue(value));

			value = getValueFromJSONObject(osData, 105);
			osSWRelRow.set("VIRTUAL_MEMORY", InvWMIDataHandler.getLongValue(value));

			value = getValueFromJSONObject(osData, 106);
			osSWRelRow.set("FREE_VIRTUAL_MEMORY", InvWMIDataHandler.getLongValue(value));

			value = getValueFromJSONObject(osData, 107);
			osSWRelRow.set("VISIBLE_MEMORY", InvWMIDataHandler.getLongValue(value));

			value = getValueFromJSONObject(osData, 108);
			osSWRelRow.set("FREE_VISIBLE_MEMORY", InvWMIDataHandler.getLongValue(value));

			String instDate = getValueFromJSONObject(osData, 118);
			Long installDate = new Long(0);
			// INSTALLED_DATE is 0 for a missing, "-" or empty value; other non-numeric text throws
			// and surfaces as SyMException 1001.
			if ((!"--".equalsIgnoreCase(instDate)) && (!"-".equalsIgnoreCase(instDate)) && (!"".equalsIgnoreCase(instDate))) {
				installDate = new Long(instDate);
			}
			osSWRelRow.set("INSTALLED_DATE", installDate);

			value = getValueFromJSONObject(osData, 119);
			osSWRelRow.set("SYSTEM_DRIVE", value);

			value = getValueFromJSONObject(osData, 121);
			// LICENSE_STATUS_ID defaults to -1 for a missing, "-" or empty value; non-numeric text
			// throws like the install date.
			Integer licenseStatus = -1;
			if (!((value.equalsIgnoreCase("--")) || (value.equalsIgnoreCase("-")) || (value.equalsIgnoreCase("")))) {
				licenseStatus = new Integer(value);
			}
			osSWRelRow.set("LICENSE_STATUS_ID", new Integer(licenseStatus.intValue()));

			value = getValueFromJSONObject(osData, 122);
			osSWRelRow.set("LICENSE_TYPE", value);

			value = getValueFromJSONObject(osData, 120);
			// The language abbreviation is mapped to an ID by InvDBUtil.getOSLangIdFromAbbrv, and
			// a missing value is passed on as "--".
			Integer languageId = InvDBUtil.getOSLangIdFromAbbrv(value);
            osSWRelRow.set("LANGUAGE_ID",languageId);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "row returned for createInvComputerOSRelRow is  : " + osSWRelRow);

			return osSWRelRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Get Row for InvSWExtn Table
	 * 
	 * @param softwareRow
	 * @param architecture
	 * @return Row
	 */

	public static Row constructSWExtnRow(Row softwareRow, String architecture) {
		// The extension row takes SOFTWARE_ID from the software row as it is at call time and is
		// returned without being queued in any DataObject.
		Row swExtnRow = new Row("InvSWExtn");
		swExtnRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
		swExtnRow.set("ARCHITECTURE", architecture);
		swExtnRow.set("DB_UPDATED_TIME", System.currentTimeMillis());

		return swExtnRow;
	}

	public void deleteSystemDetails(String deleteTableName) {

		try {

			// COMPONENT_ID is collected from every row of the named table in the update
			// DataObject, and the InvComponent rows with those IDs are then deleted from the same
			// DataObject.
			ArrayList compIds = new ArrayList();
			Iterator ite = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows(deleteTableName);
			while (ite.hasNext()) {
				Row row = (Row) ite.next();
				compIds.add(row.get("COMPONENT_ID"));
			}
			Criteria delCri = new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), compIds.toArray(), 8);
			inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvComponent", delCri);

		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, "deleteSystemDetails", "Exception while deleting the existing group member details... ", ex);
		}
	}

	/**
	 * Returns the list of resourceIDs which contains all the given InvObjects
	 * 
	 * @param invDataList
	 * @param invObjTypes
	 * @return
	 */
	public static ArrayList<Long> getApplicableList(ArrayList<InventoryData> invDataList, ArrayList<String> invObjTypes) {
		// Only entries with errorCode -1 are checked, and a resource is listed when its agent data
		// has every requested key. Example: with keys "1" and "4", data holding both is listed and
		// data holding only "1" is not; an empty key list lists every entry with errorCode -1.
		ArrayList applicableList = new ArrayList<Long>();
		int counter = 0;
		for (InventoryData invData : invDataList) {
			boolean isDataPresent = false;
			counter = 0;
			if (invData.errorCode == -1L) {
				JSONObject inventoryData = invData.agentData;
				for (String objType : invObjTypes) {
					if (inventoryData.has(objType)) {
						++counter;
					}
				}
				if (counter == invObjTypes.size()) {
					applicableList.add(invData.resourceID);
				}
			}
		}
		return applicableList;
	}

	/**
	 * Static variant of the list-based row builder that fills the caller's row and skips
	 * setAdditionalData, so no derived size, percentage or slot fields are added and no populator
	 * is needed.
	 */
	public static Row createInventoryRow(JSONObject classObject, Row retRow, ArrayList columnList)
			throws SyMException {
		String sourceMethod = "createInvRowByClassID-overloaded";
		try {

			// Construct the row from the data populated in the agent file.
			if (classObject != null && columnList != null) {
				int totalColumns = columnList.size();
				for (int i = 0; i < totalColumns; i++) {
					// Get the Class property ID, column, datatype details
					final Row rowProps = (Row) columnList.get(i);
					final Integer objPropID = (Integer) rowProps.get("PROPERTY_ID");
					final String strPropName = (String) rowProps.get("COLUMN_NAME");
					final Integer objDatatype = (Integer) rowProps.get("DATATYPE");

					String strVal = classObject.optString(Integer.toString(objPropID), "");

					SyMLogger.debug(logger, sourceClass, sourceMethod, "Agent data for " + strPropName + " is : " + strVal);

					if (strVal != null) {
						retRow = InvWMIDataHandler.setColumnValueInRow(retRow, strPropName, strVal, objPropID, objDatatype);
					}
				}

			}

			SyMLogger.debug(logger, sourceClass, sourceMethod, "Formed row : {0}", new Object[] { retRow });

			return retRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex);
			throw new SyMException(1001, ex);
		}
	}
}
