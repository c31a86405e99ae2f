/*
 * Turns the rows of a WMI DataObject into inventory table rows and answers lookups against it.
 * Values sit in WMIFetchedValue rows identified by CLASS_ID, INDEX, PROPERTY_ID and USER_ID:
 * getClassIDIndexes lists the indexes of a class, and the createInvRowByClassID methods walk
 * column metadata rows (PROPERTY_ID, COLUMN_NAME, DATATYPE) for one index, fetch each value and
 * pass it to setColumnValueInRow, which converts it by DATATYPE and property ID into the target
 * column. The hashtable-based variants look values up by keys built in addWmiDOToMasterHash
 * instead of querying the DataObject. Other helpers map numeric codes to display text, parse dates
 * in several formats, sum logical disk sizes, look up or insert manufacturer and device type rows,
 * and compare a parsed row with a database row. State kept across calls includes the static
 * newWmiData flag and the InvGroupsValueID and InvSharesValueID caches, which are read, extended
 * and written back.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class InvWMIDataHandler {
	
	/**
	 * Class name passed to the SyMLogger calls as the log source.
	 */
	private static String sourceClass = "InvWMIDataHandler";
	/**
	 * Static flag written by ifNewWMIData on each call, so it holds the result of the most recent
	 * check made by any caller.
	 */
	private static boolean newWmiData=false;
	/**
	 * Placeholder text that setColumnValueInRow treats like "-", "--" and blank for INTEGER, LONG
	 * and BOOLEAN columns.
	 */
	public static final String UNKNOWN = "Unknown";

	
	private static Logger logger = Logger.getLogger("InventoryLog");
	
	/**
	 * DATATYPE codes found in the column metadata rows; setColumnValueInRow picks setIntegerData,
	 * setLongData, setBooleanData or setStringData by these values, and a column whose code is
	 * none of the four is left unset.
	 */
	public static final int INTEGER = 1;
	public static final int LONG = 2;
	public static final int BOOLEAN = 3;
	public static final int STRING = 4;
	
	/**
	 * Checks if new WMIData structure is used.
	 * @param wmiDObj
	 */
	public static boolean ifNewWMIData(DataObject wmiDObj)
	{
		String sourceMethod = "ifNewWMIData";
		try
		{
			// The result depends on whether getRows hands back an iterator at all, not on whether
			// WMIData holds any rows; an empty iterator still counts as the new format, while an
			// exception falls through to false.
			Iterator iter =  wmiDObj.getRows("WMIData",(Criteria)null);

			if (iter!=null)
			{
				newWmiData=true;
				return true;
			}
		}
		catch(Exception ex)
		{
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while checking if wmi data is of new format");
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while checking if wmi data is of new format ", ex);
		}
		newWmiData=false;
		return false;
	}
	
	/**
	 * Fetches all index entries for a particular CLASS_ID in WMIFetchedValue table.
	 * @param wmiDObj
	 * @param nClassID
	 * @return
	 */
	public static List getClassIDIndexes(DataObject wmiDObj, int nClassID)
	{
		String sourceMethod = "getClassIDIndexes";
		
		// INDEX values in first-seen order with duplicates removed, because several rows (one per
		// property) can share the same index. Example: rows (INDEX 1, property a), (1, b), (2, a)
		// give [1, 2]. On an exception the list gathered so far is still returned.
		List listIndex = new ArrayList();
		Integer index = null;
		
		try
		{
			Column colClassID = Column.getColumn("WMIFetchedValue", "CLASS_ID");
			// Filtering runs on the in-memory DataObject; USER_ID is not filtered, so the indexes
			// of all users are listed together.
			Criteria criteria = new Criteria(colClassID, new Integer(nClassID), QueryConstants.EQUAL);
			Iterator iter = wmiDObj.getRows("WMIFetchedValue", criteria);						
			
			while(iter.hasNext())
			{		
				Row invObject = (Row) iter.next();
				SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI row : {0}", new Object[]{invObject});
								
				index = (Integer) invObject.get("INDEX");
				if(!listIndex.contains(index))
				{
					listIndex.add(index);
				}				
			}			
		}
		catch(Exception ex)
		{
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting index data for CLASS_ID : "+nClassID);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting index data for CLASS_ID : "+nClassID, ex);
		}
		return listIndex;
	}
	
	/**
	 * Retrieves corresponding property value for the given PROPERTY_ID and index from WMIFetchedValue table
	 * @param nClassID
	 * @param wmiDObj
	 * @param propertyID
	 * @param index
	 * @return
	 */
	public static String getPropertyValueFromWMIData(int nClassID, DataObject wmiDObj, int propertyID, int index, int user_id)
	{
		String sourceMethod = "getPropertyValueFromWMIData";

		try
		{
			Column classidCol = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
			Column indexCol = Column.getColumn("WMIFetchedValue", "INDEX");
			Column userIdCol = Column.getColumn("WMIFetchedValue", "USER_ID");

			Criteria crit1 = new Criteria(classidCol, new Integer(propertyID), QueryConstants.EQUAL);
			
			// An index of 0 or less drops the INDEX filter, and the first row matching the
			// property and user is returned whichever index it has.
			if(index > 0)
			{
				Criteria crit2 = new Criteria(indexCol, new Integer(index), QueryConstants.EQUAL);
				crit1 = crit1.and(crit2);
			}
			// USER_ID is always filtered; calls within this class pass 0 for values not tied to a
			// user. nClassID is not part of the criteria, so rows of any class carrying this
			// PROPERTY_ID can match.
			Criteria crit3 = new Criteria(userIdCol,new Integer(user_id),QueryConstants.EQUAL);
			crit1 = crit1.and(crit3);
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria : {0}", new Object[]{crit1});

			Row row = wmiDObj.getRow("WMIFetchedValue", crit1);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Row : {0}", new Object[]{row});
			
			if (row != null)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Inside row != null");
				// A matching row whose PROPERTY_VALUE is null makes trim throw, and the catch
				// turns that into the same null result as a missing row.
				String temp = (String)row.get("PROPERTY_VALUE");
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Object value : "+temp);
				return temp.trim();
			}
		}
		catch(Exception ex)
		{
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Exception while getting property value from WMI data : "+ex);
		}
		
		// null is returned both for a missing row and after an exception; nClassID is used only in
		// this log text.
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Returning null for nClassID : "+nClassID+" propertyID : "+propertyID+" index : "+index);
		return null;
	}
	
	/**
	 * Retrieves the property values for the given PROPERTY_IDs and index from WMIFetchedValue table,
	 * keyed by PROPERTY_ID, plus the USER_ID of the last row read.
	 * @param nClassID
	 * @param wmiDObj
	 * @param propertyIDs
	 * @param index
	 * @return
	 */
	public static Map<Object, Object> getPropertyValueFromWMIData(int nClassID, DataObject wmiDObj, Integer[] propertyIDs, int index)
	{
		String sourceMethod = "getPropertyValueFromWMIData";

		Map<Object, Object> propertyValueMap = new HashMap<>();

		try
		{
			Column classidCol = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
			Column indexCol = Column.getColumn("WMIFetchedValue", "INDEX");

			// One IN criteria fetches all requested properties at once; unlike the single-value
			// overload there is no USER_ID filter, so rows of every user can appear.
			Criteria crit1 = new Criteria(classidCol, propertyIDs, QueryConstants.IN);
			
			if(index > 0)
			{
				Criteria crit2 = new Criteria(indexCol, new Integer(index), QueryConstants.EQUAL);
				crit1 = crit1.and(crit2);
			}
			
			Iterator iterator= wmiDObj.getRows("WMIFetchedValue", crit1);
			Row row=null;
			String propValue;
			Integer propId;
			// Values are keyed by the Integer PROPERTY_ID and trimmed; rows with a null value or
			// ID are skipped. When several rows share a PROPERTY_ID (several users, or any index
			// when index is 0 or less), the row iterated last wins.
			while(iterator.hasNext()) {
				row = (Row) iterator.next();
				propValue = (String) row.get("PROPERTY_VALUE");
				propId = (Integer) row.get("PROPERTY_ID");
				if (propValue != null && propId!=null) {
					propertyValueMap.put(propId, propValue.trim());
				}
			}
			
			// The USER_ID sits under the String key "USER_ID" next to the Integer property keys,
			// which is why the map is typed Map<Object, Object>. With no matching rows the map
			// stays empty and has no USER_ID entry.
			if(row!=null) {
				propertyValueMap.put("USER_ID", row.get("USER_ID"));
			}
			return propertyValueMap;
		}
		catch(Exception ex)
		{
			// The map returned after an exception may already hold the values read before it.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting property value from WMI data : ", ex);
			SyMLogger.info(logger, sourceClass, sourceMethod, "Returning empty map for nClassID : "+nClassID+" propertyIDs : "+Arrays.toString(propertyIDs)+" index : "+index );
		}
		
		return propertyValueMap;
	}
	
	/**
	 * Retrieves all the software names present in WMIFetchedValue table
	 * @param wmiDobj
	 * @return
	 */
	public static List getSoftwareListFromWMIData(DataObject wmiDobj)
	{
		String sourceMethod = "getSoftwareListFromWMIData";
		List swNames = new ArrayList();
		Iterator iterator;
						
		try
		{
			// 1801 is the property getSWName reads. Rows of every class, index and user match,
			// duplicates are kept, and a null value is added to the list as null.
			Criteria criteria = new Criteria(Column.getColumn("WMIFetchedValue", "PROPERTY_ID"), 
                                                         Integer.valueOf(1801), QueryConstants.EQUAL);
			iterator = wmiDobj.getRows("WMIFetchedValue", criteria);
			
			if (iterator != null)
			{
				Row row = null;
				while(iterator.hasNext())
				{
					row = (Row) iterator.next();
					swNames.add((String)row.get("PROPERTY_VALUE"));	
				}
			}
		}
		catch(Exception ex)
		{
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Exception while getting software name list from WMI data : "+ex);
		}
		
		return swNames;
	}
	
	/**
	 * Forms a row for the given invObject and populates values into it.
	 * @param wmiDObj
	 * @param nIndex
	 * @param nClassID
	 * @return
	 * @throws SyMException
	 */
        public static Row createInvRowByClassID(DataObject wmiDObj, int nIndex, int nClassID) throws SyMException
	{
		String sourceMethod = "createInvRowByClassID";
		try
		{
			Long currTime = Long.valueOf(System.currentTimeMillis());
			// A class without a table name mapping yields null rather than an exception, so
			// callers must handle a null row.
			String strTableName = InvDBUtil.getTableName(nClassID);
			if(strTableName == null)
			{
				return null;
			}
			Integer objIndexID=new Integer(nIndex); 
			HashMap groupsValueID = null;			
			HashMap sharesValueID = null;	
			Row retRow = new Row(strTableName);
			// Each metadata row supplies the PROPERTY_ID to look up, the COLUMN_NAME to fill and
			// the DATATYPE code that picks the converter in setColumnValueInRow.
			Iterator iter = InvDBUtil.getInvTableColumnRows(nClassID);
			
			// For class 32 the shared InvGroupsValueID cache map is loaded, or created when
			// absent, so VALUE_IDs gathered in the loop add to entries from earlier calls; the map
			// is written back once after the loop.
			if(nClassID==32)
			{
				groupsValueID = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache("InvGroupsValueID", 2);
				if(groupsValueID==null) {
					groupsValueID = new HashMap();
				}

			}
			
			while(iter.hasNext())
			{
				Row rowProps = (Row) iter.next();
				Integer objPropID = (Integer)rowProps.get("PROPERTY_ID");
				String strPropName = (String)rowProps.get("COLUMN_NAME"); 
				Integer objDatatype = (Integer)rowProps.get("DATATYPE"); 
				
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Populating for column name : "+strPropName);
				Criteria cri1 = null;
				Row rowVal = null;
				Column propIDCol = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
				Column indexCol = Column.getColumn("WMIFetchedValue", "INDEX");
				
                                 cri1 = new Criteria(propIDCol, objPropID, QueryConstants.EQUAL);
			        Criteria cri2 = new Criteria(indexCol, objIndexID, QueryConstants.EQUAL);
			        cri1 = cri1.and(cri2);
				
				// One row per property and index; USER_ID is not filtered, so when several users
				// have the same property at this index the first match is used.
				rowVal = wmiDObj.getRow("WMIFetchedValue", cri1);
				// A property missing from the WMI data leaves its column unset instead of failing
				// the row.
				if(rowVal == null)
				{
					SyMLogger.warning(logger, sourceClass, sourceMethod, "XML Row is null for criteria : "+cri1);
					continue;
				}
				
				String strVal = (String)rowVal.get("PROPERTY_VALUE");
				
				SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI data for "+strPropName+" is : "+strVal);
				
				if(strVal != null)
				{
					// The value is stored before the "--" substitution below, so that substitution
					// only changes the key written to groupsValueID, not the column value.
					retRow = setColumnValueInRow(retRow, strPropName, strVal, objPropID, objDatatype);
					
					if(nClassID==32 || nClassID==31)
					{
						if(strVal.trim().length() == 0)
						{
							strVal = "--";
						}
					}
					// Maps the class 32 property 3204 value, with blank turned into "--", to its
					// VALUE_ID; a value seen again overwrites the earlier VALUE_ID.
					if(nClassID==32&&objPropID.intValue()==3204 && groupsValueID!=null){
						groupsValueID.put(strVal, rowVal.get("VALUE_ID"));
					}
				}
				
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Row after populating "+ strPropName+" column : {0}", new Object[]{retRow});
			}
			//put only once after the loop..
			if(nClassID==32 && groupsValueID!=null)
				ApiFactoryProvider.getCacheAccessAPI().putCache("InvGroupsValueID", groupsValueID, 2);
			
			// For class 13 the size comes straight from property 1306 of this index, with null or
			// "-" read as 0; the free space is summed over logical disks by getHardDiskSpaceInfo
			// only when the size is non-zero.
			if(nClassID == 13)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Row till size and space data are calculated : {0}", new Object[]{retRow});
				String ds= getPropertyValueFromWMIData(13, wmiDObj, 1306, nIndex, 0);
				Long diskSize = 0L;
				if(ds!=null && !ds.equalsIgnoreCase("-")){
					// Any other non-numeric text throws NumberFormatException here, which the
					// outer catch wraps in SyMException, so the whole row fails.
					diskSize = Long.parseLong(ds);
				}
				Long diskFreeSpace = 0L;
				if(diskSize!=0){
					diskFreeSpace = getHardDiskSpaceInfo(wmiDObj, true, nClassID, nIndex);
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Total Space : "+diskSize+" Free Space : "+diskFreeSpace);
				retRow.set("TOTAL_SIZE", diskSize);
				retRow.set("FREE_SPACE", diskFreeSpace);
				
				// Bytes to whole GB, rounded to nearest: 500107862016 / 1073741824 is about 465.76
				// and is stored as 466. The .0 in the divisor makes the division floating point
				// instead of integer.
				int totalSizeGB = (int) Math.round(diskSize/(1024*1024*1024.0));
				int freeSpaceGB = (int) Math.round(diskFreeSpace/(1024*1024*1024.0));
				retRow.set("TOTAL_SIZE_GB", new Integer(totalSizeGB));
				retRow.set("FREE_SPACE_GB", new Integer(freeSpaceGB));
			}
			if(nClassID == 5 || nClassID== 15 ||nClassID==8){
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Row till size and space data are calculated : {0}", new Object[]{retRow});
				// DRIVER_INF_DATE is read back in whatever type the loop stored and set again as a
				// Long; null, "", "-" and "--" become 0, and other text must parse as a long or
				// the whole row fails.
				String dfd = (retRow.get("DRIVER_INF_DATE") != null) ? retRow.get("DRIVER_INF_DATE").toString() : null;

				Long driverInfDate = 0L;
				if (dfd!=null && !dfd.equalsIgnoreCase("-") && !dfd.equalsIgnoreCase("--") && !dfd.equalsIgnoreCase("")) {
					driverInfDate = Long.parseLong(dfd);
				}
				retRow.set("DRIVER_INF_DATE", driverInfDate);
			}
			if(nClassID == 25){
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Row till size and space data are calculated : {0}", new Object[]{retRow});
				// PORT_NAME must have been set by the loop, because toString on a missing value
				// throws and ends in SyMException. Real values are cut to the InvPrinter.PORT_NAME
				// column length; placeholders are stored as they are.
				String portName = retRow.get("PORT_NAME").toString();
				if(portName != null && !portName.equalsIgnoreCase("-") && !portName.equalsIgnoreCase("--")&& !portName.equalsIgnoreCase("") ) {
					int portNameLen = InvDBUtil.getColumnLength("InvPrinter", "PORT_NAME");
					portName = InvDBUtil.getTrimmedValue(portName, portNameLen);
				}
				retRow.set("PORT_NAME", portName);
			}
			if(nClassID==4)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Row till size and space data are calculated : {0}", new Object[]{retRow});
				if(retRow!=null)
				{
					// SIZE and FREE_SPACE are expected as Long values set through setLongData; a
					// missing one makes the unboxing below throw and the row fails.
					Long diskSize = (Long)retRow.get("SIZE");
					Long diskFreeSpace = (Long)retRow.get("FREE_SPACE");
				
					int diskSizeGB = (int) Math.round(diskSize/(1024*1024*1024.0));
					retRow.set("SIZE_GB", Integer.valueOf(diskSizeGB));

					int diskFreeSpaceGB = (int) Math.round(diskFreeSpace/(1024*1024*1024.0));
					retRow.set("FREE_SPACE_GB", Integer.valueOf(diskFreeSpaceGB));
				
					// Example: SIZE 200 and FREE_SPACE 50 give USED_PERCENTAGE 75 and
					// FREE_PERCENTAGE 25. With both 0 the division is 0/0, which is NaN, and
					// Math.round turns it into 0.
					long diskUsedSpace = diskSize - diskFreeSpace;
					int diskUsedPercentage = (int) Math.round(((double)(diskUsedSpace*100)/diskSize));
					int diskFreePercentage = (int) Math.round(((double)(diskFreeSpace*100)/diskSize));
					retRow.set("USED_PERCENTAGE", Integer.valueOf(diskUsedPercentage));
					retRow.set("FREE_PERCENTAGE", Integer.valueOf(diskFreePercentage));
				}
			}
			if(nClassID == 20)
			{
				// Class 20 does not read disk sizes from its own properties but sums them over
				// logical disks with getHardDiskSpaceInfo, once for total size and once for free
				// space.
				Long diskSize = getHardDiskSpaceInfo(wmiDObj, false, nClassID, nIndex);
				Long diskFreeSpace = getHardDiskSpaceInfo(wmiDObj, true, nClassID, nIndex);
				
				// TOTAL_RAM_MEMORY is set by setLongData when property 2012 is converted; if it
				// was not set, the division below throws and the row fails.
				Long ramMemory = (Long)retRow.get("TOTAL_RAM_MEMORY");				
				
				int diskSizeGB = (int) Math.round(diskSize/(1024*1024*1024.0));
				int diskFreeSpaceGB = (int) Math.round(diskFreeSpace/(1024*1024*1024.0));				
				// Divides by 1048576 for the MB column: 8589934592 gives 8192. The result is cast
				// to int before being widened to long.
				long ramMemoryGB = (int) Math.round(ramMemory/(1024*1024.0));
				
				retRow.set("TOTAL_SIZE_GB", Integer.valueOf(diskSizeGB));//No I18N
				retRow.set("FREE_SPACE_GB", Integer.valueOf(diskFreeSpaceGB));//No I18N
				retRow.set("TOTAL_RAM_MEMORY_MB", Long.valueOf(ramMemoryGB));//No I18N
				
			}
			if(nClassID == 27){
				// SPEED must be an Integer set in the loop. FREQUENCY is 2000 divided by SPEED,
				// rounded to two decimals: SPEED 1600 gives 1.25; a SPEED of 0 keeps 0.0.
				int speed = ((Integer)retRow.get("SPEED")).intValue();
				double frequency = 0.0;
				if(speed!=0){
					frequency = Math.pow(speed, -1)*1000*2;
					// Fixing the decimal separator to '.' keeps the formatted text parseable by
					// Double.valueOf whatever the default locale is; a locale using ',' would
					// otherwise produce text that Double.valueOf rejects.
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
					otherSymbols.setDecimalSeparator('.');
					otherSymbols.setGroupingSeparator(',');
					DecimalFormat df = new DecimalFormat("#.##",otherSymbols);
					frequency = Double.valueOf(df.format(frequency));
				}
				retRow.set("FREQUENCY", Double.valueOf(frequency));
			}
			if(nClassID == 28){
				// Slot counts and GB capacity are added by setPhyMemDetails, which on an exception
				// returns the row without those columns.
				retRow = setPhyMemDetails(retRow, wmiDObj);
			}
			if(nClassID == 37){
				// Class 37 sizes become GB Doubles with up to two decimals, unlike the rounded
				// Integers of class 4: 1610612736 bytes gives 1.5. Each of the two values is
				// converted only when present.
				Object freeSpace = retRow.get("FREE_SPACE");
				Object totalSize = retRow.get("SIZE");
				if(freeSpace != null)
				{
					double totalSize_B = new Double(freeSpace.toString()).doubleValue();
					double totalSize_GB = totalSize_B/(1024*1024*1024); 
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
					otherSymbols.setDecimalSeparator('.');
					otherSymbols.setGroupingSeparator(',');
					DecimalFormat df = new DecimalFormat("#.##",otherSymbols);
					totalSize_GB = Double.valueOf(df.format(totalSize_GB));
					retRow.set("FREE_SPACE_GB", Double.valueOf(totalSize_GB));
				}

				if(totalSize != null)
				{
					double totalSize_B = new Double(totalSize.toString()).doubleValue();
					double totalSize_GB = totalSize_B/(1024*1024*1024); 
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
					otherSymbols.setDecimalSeparator('.');
					otherSymbols.setGroupingSeparator(',');
					DecimalFormat df = new DecimalFormat("#.##",otherSymbols);
					totalSize_GB = Double.valueOf(df.format(totalSize_GB));
					retRow.set("SIZE_GB", Double.valueOf(totalSize_GB));
				}
			}
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Formed row : {0}", new Object[]{retRow});
				
			return retRow;
		}
		catch(DataAccessException ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught sym exception in getInvObjectDO(...).", ex);
			throw new SyMException(1001, ex);
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex);
			throw new SyMException(1001, ex);				
		}
	}
	
	
        /**
         * Routes one raw WMI string to the converter for its DATATYPE code and returns the same
         * row. For INTEGER and LONG the placeholders "-", "--", blank and "Unknown" are stored as
         * 0; for BOOLEAN they leave the column unset; STRING passes them on to setStringData,
         * which turns "-" and blank into "--".
         */
        public static Row setColumnValueInRow(Row retRow, String strPropName, String strVal, Integer objPropID, Integer objDatatype)
        {
                String sourceMethod = "setColumnValueInRow";
                
                try
                {
                        if(objDatatype.intValue() == INTEGER)
                        {
                                // "-" and "--" are compared untrimmed while blank and "Unknown"
                                // are compared after trimming, so " - " reaches setIntegerData,
                                // fails to parse there and leaves the column unset.
                                if((strVal.compareTo("-") != 0) && (strVal.compareTo("--") != 0)
                                        && (strVal.trim().compareTo("")!=0) && (strVal.trim().compareTo(UNKNOWN)!=0))
                                {
                                        retRow = setIntegerData(retRow, strPropName, strVal, objPropID);
                                }
                                else
                                {
                                        retRow = setIntegerData(retRow, strPropName, "0", objPropID);
                                }
                        }
                        else if(objDatatype.intValue() == LONG)
                        {
                                if((strVal.compareTo("-") != 0) && (strVal.compareTo("--") != 0)
                                        && (strVal.trim().compareTo("")!=0) && (strVal.trim().compareTo(UNKNOWN)!=0))
                                {
                                        retRow = setLongData(retRow, strPropName, strVal, objPropID);
                                }
                                else
                                {
                                        retRow = setLongData(retRow, strPropName, "0", objPropID);
                                }
                        }
                        else if(objDatatype.intValue() == BOOLEAN)
                        {
                                if( (strVal.compareTo("-") != 0) && (strVal.compareTo("--") != 0)
                                        && (strVal.trim().compareTo("")!=0) && (strVal.trim().compareTo(UNKNOWN)!=0))
                                {
                                        retRow = setBooleanData(retRow, strPropName, strVal, objPropID);
                                }
                        }
                        else if(objDatatype.intValue() == STRING)
                        {
                                retRow = setStringData(retRow, strPropName, strVal, objPropID);
                        }
                }
                catch(Exception ex)
                {
                        // A null strVal or objDatatype, or a null objPropID unboxed for the
                        // converters, lands here and leaves the row as it was.
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while parsing " + strVal + " as Integer.");
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", ex);
                }
                
                return retRow;
        }
        
        private static Row setIntegerData(Row retRow, String strPropName, String strVal, int propID) throws Exception
        {
            String sourceMethod = "setIntegerData";
            
            if (strVal != null)
            {
                strVal = strVal.trim();
            }
            
            try
            {
                // Property 1806 holds usage text rather than a number, so getSoftwareUsage maps it
                // to 1 to 4 instead of parsing it.
                if (propID == 1806)
                {
                	Integer swUsageObj = getSoftwareUsage(strVal);
                	retRow.set(strPropName, swUsageObj);
                }
                else
                {
                        // A value that does not parse as an int, such as "12.5", is logged in the
                        // catch below and the column stays unset; the exception is not passed on.
                        retRow.set(strPropName, new Integer(strVal));
                }

            }
            catch(Exception ex)
            {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while parsing " + strVal + " as Integer.");
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", ex);
            }
            
            return retRow;
        }
        
        private static Row setLongData(Row retRow, String strPropName, String strVal, int propID) throws Exception
        {
            String sourceMethod = "setLongData";
            	// Null or anything StringUtils.isNumeric rejects becomes "0"; isNumeric accepts
            	// only digits, so "-5", "1.5" and "" all turn into 0 before any parsing.
            	if ((strVal == null) || ( ((strVal != null) && (!StringUtils.isNumeric(strVal.trim()) )))) {
            		strVal = "0"; //No I18N
            	} else {
            		strVal = strVal.trim();
            	}
            try
            {
                // Property 205 is stored as the millisecond value itself, and YEAR_OF_INSTALLATION
                // gets its calendar year in the default time zone when that year lies from 2000 to
                // the current year, otherwise 0. A value of 0 falls before 2000 and so gives 0.
                if (propID == 205)
                {
                    try
                    {
                        Long dateval = new Long(strVal);
                        Date date = new Date(dateval.longValue());
                        Calendar cobj = Calendar.getInstance();
                        cobj.clear();
                        cobj.setTime(date);
                        Calendar cobj1 = Calendar.getInstance();
                        cobj1.clear();
                        cobj1.setTime(new Date(System.currentTimeMillis()));   
                        int releaseYr=cobj.get(Calendar.YEAR);
                        // The raw millis are stored before the year check, so an out-of-range
                        // value still lands in the column while only the year is set to 0.
                        retRow.set(strPropName, dateval);
                        if((releaseYr<=cobj1.get(Calendar.YEAR))&&(releaseYr>=2000))
                        {	
                        	 retRow.set("YEAR_OF_INSTALLATION",new Integer(cobj.get(Calendar.YEAR)));
                        }
                        else
                        {
                        	retRow.set("YEAR_OF_INSTALLATION",Integer.valueOf(0));
                        }
                        
                    }
                    catch(Exception ex)
                    {
                            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while parsing "+strVal+" as bios release date");
                            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
                    }                    
                }
                else if (propID == 1804)
                {
                    try
                    {
                        // InvSWDataPopulator.isOSIndex is a static flag read at call time; when it
                        // is set, the digits are taken as millis directly.
                        if(strVal!=null && InvSWDataPopulator.isOSIndex)
                        {
                         retRow.set("INSTALLED_DATE", new Long(strVal));                         
                        }
                        else
                        {
                        	Object obj = convertDateToMillis(strVal);
                        	// convertDateToMillis yields 0 when no format matches or the date is
                        	// out of range, so INSTALLED_DATE gets 0 rather than an exception.
                        	retRow.set("INSTALLED_DATE", Long.valueOf(obj.toString()));
                        }

                    }
                    catch (Exception ex)
                    {
                    	SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while parsing "+strVal+" as sw installation date");
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : \n",ex);
                    }
                }
                else if (propID == 2012)
                {
                        try
                        {
                            Long memory = new Long(strVal);
                            retRow.set(strPropName, memory);
                            retRow.set("TOTAL_RAM_MEMORY", memory);
                        }
                        catch (Exception ex)
                        {
                        	SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while parsing "+strVal+" as physical memory.");
                            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : \n", ex);
                        }
                }
                else if (propID == 3608)
                {
                        try
                        {
                            if(strVal=="-" || strVal=="--"){
                                strVal="0";
                            }
                            Long installedDate = new Long(strVal);
                            retRow.set("INSTALL_DATE", installedDate);
                        }
                        catch (Exception ex)
                        {
                        	SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while parsing "+strVal+" as physical memory.");
                            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : \n", ex);
                        }
                }

                else
                {
                        retRow.set(strPropName, new Long(strVal));
                }
            }
            catch(Exception ex)
            {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while parsing " + strVal + " as Long.");
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", ex);
            }
            
            return retRow;
        }
    
	private static Row setBooleanData(Row retRow, String strPropName, String strVal, int propID) throws Exception
	{
            String sourceMethod = "setBooleanData";
		
            try
            {
                if (strVal != null)
                {
                    strVal = strVal.trim();
                }
                // Only "1" and "true" in any case give TRUE; "-" and every other value, such as
                // "0", "yes" or "False", give FALSE. A null strVal fails on compareTo and leaves
                // the column unset.
                if((strVal.compareTo("-") == 0))
                {
                        retRow.set(strPropName, Boolean.FALSE);
                }
                else if((strVal.compareTo("1") == 0))
                {
                        retRow.set(strPropName, Boolean.TRUE);
                }
                else if((strVal.equalsIgnoreCase("True")))
                {
                        retRow.set(strPropName, Boolean.TRUE);
                }
                else
                {
                        retRow.set(strPropName, Boolean.FALSE);
                }
            }
            catch(Exception ex)
            {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while parsing " + strVal + " as Boolean.");
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", ex);
            }
            
            return retRow;
	}
	
	public static Row setStringData(Row retRow, String strPropName, String strVal, int propID) throws Exception
	{
            String sourceMethod = "setStringData";
            try
            {
                String val=null;
                // The property ID picks a code-to-text converter, so the stored value is a display
                // string rather than the raw WMI code; unlisted properties keep the raw text.
                if (propID == 308)
                {
                        val = getVoltageCapability(strVal);
                }
                else if (propID == 403)
                {
                        val = getDriveType(strVal);
                }
                else if (propID == 404)
                {
                        val = getMediaType(strVal);
                }
                else if (propID == 101)
                {
                	val = getOSDisplayName(strVal);
                }
                else if (propID == 2703)
                {
                	val = getMemoryType(strVal);
                }
                else if (propID == 2802)
                {
                	val = getMemorySlotLocation(strVal);
                }
                else if(propID == 2901)
                {
                	val = getUserAccType(strVal);
                }
                else if(propID == 2914)
                {
                	val = getUserSIDType(strVal);
                }
                else if (propID == 3106)
                {
        			// Matches "auto" in any case; other start modes are stored as received.
        			if(strVal.equalsIgnoreCase("auto"))
        			{																	
        				val = "Automatic";
        			}
        			else{
        				val = strVal;
        			}
                }
                else if (propID == 3004)
                {
                    // Property 3004 value "-1" is shown as "Maximum"; other values are cut to the
                    // InvShares.USER_LIMIT column length.
                    if(strVal.compareTo("-1") == 0)
                    {
                        val = "Maximum";
                    }
                    else
                    {
                        int colLen = InvDBUtil.getColumnLength("InvShares", "USER_LIMIT");
                        val = InvDBUtil.getTrimmedValue(strVal, colLen);
                    }
                }
                else if (propID == 314)
                { 
                	val = getProcessorArchitecture(strVal);
                }
                else{
                        val = strVal;
                }
                
                // Property 306 is handled after the chain above and replaces val, which the else
                // branch had set to the raw text, with a label looked up in the ProcessorFamily
                // table; each call runs a database query.
                if (propID == 306)
                {
                        if ((strVal == null) || ( ((strVal != null) && (!StringUtils.isNumeric(strVal.trim()) )))) {
                                val= getProcessorFamily(""+2);//Falls back to family 2 for non-numeric values
                        } else {
                                val = getProcessorFamily(""+strVal.trim());
                        }
                }
                
                // Property 313 keeps only digit strings, trimmed; anything else, including null,
                // becomes "0".
                if (propID == 313)
                 {
                         if ((strVal == null) || ( ((strVal != null) && (!StringUtils.isNumeric(strVal.trim()) )))) {
                                 val = "0";
                         }
                         else
                         {
                                 val = ""+strVal.trim();
                         }
                 }
                if(val != null)
                {
                        // Converters return "-" for unknown codes (getVoltageCapability,
                        // getMemoryType, getMemorySlotLocation), so those end up stored as "--",
                        // as do blank values. A null val leaves the column unset.
                        if((val.compareTo("-") == 0)||(val.trim().length()==0))
                        {
                                val = "--";
                        }
                        retRow.set(strPropName, val);
                }
            }
            catch(Exception ex)
            {
                    // A null strVal reaching a converter that calls compareTo on it, or a database
                    // error in a lookup, lands here with the column unset.
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while parsing " + strVal + " as String.");
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", ex);
            }
            
            return retRow;
	}
	
	/**
	 * Converts a date String in one of several known formats to milliseconds, or 0 if none matches. 
	 */
	public static Long convertDateToMillis(String strDate)
	{
		String sourceMethod = "convertDateToMillis";
		// Null and "-" give 0 without parsing. Formats are tried in a fixed order and the first
		// that yields a non-zero value from getDateInMillis wins; 0 from getDateInMillis means the
		// text did not parse or the date falls outside 2000 to today.
		if (strDate!=null && strDate.compareTo("-")!=0)
		{
			long dateInMillis = 0L;
			long currTime = System.currentTimeMillis();
                        DateFormat format1 = null, modFormat = null;
			// Has "dd/MM/yyyy" as default format
                        format1 = new SimpleDateFormat("dd/MM/yyyy");
                        // Only this first format is made non-lenient; the later ones use
                        // SimpleDateFormat's default lenient mode, which rolls out-of-range fields
                        // over, for example a month of 13 into the next year, instead of rejecting
                        // them.
                        format1.setLenient(false);
			dateInMillis = getDateInMillis(format1, strDate);
			if (dateInMillis!= 0)
			{
                                // When the day-first reading is later than now, the same text is
                                // read month-first; if that is also later than now the method
                                // gives up with 0 without trying the remaining formats.
                                if (currTime < dateInMillis)
                                {
                                    modFormat = new SimpleDateFormat("MM/dd/yyyy");
                                    dateInMillis = getDateInMillis(modFormat, strDate);
                                    if (currTime <dateInMillis)
                                    {
                                        return new Long(0);
                                    }
                                }
                                if (dateInMillis != 0)
                                {
                                    return new Long(dateInMillis);
                                }
			}

			// Has "MM/dd/yyyy" as default format
                        modFormat = new SimpleDateFormat("MM/dd/yyyy");
                        dateInMillis = getDateInMillis(modFormat, strDate);
			// A month-first result later than now ends the search with 0.
			if (currTime < dateInMillis)
			{
				return new Long(0);
			}
			if (dateInMillis != 0)
			{
				return new Long(dateInMillis);
			}

			// Has "EEE MMM dd HH:mm:ss z yyyy" as default format
                        DateFormat format2 = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
			dateInMillis = getDateInMillis(format2, strDate);
			if (dateInMillis != 0)
			{
				return new Long(dateInMillis);
			}

			// Has "yyyy-MM-dd HH:mm:ss" as default format
                        DateFormat format3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateInMillis = getDateInMillis(format3, strDate);
			if (dateInMillis != 0)
			{
                            // A future yyyy-MM-dd reading is retried with day and month swapped
                            // before giving up with 0.
                            if (currTime < dateInMillis)
                            {
                                modFormat = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss");
                                dateInMillis = getDateInMillis(modFormat, strDate);
                                if (currTime < dateInMillis)
                                {
                                    return new Long(0);
                                }
                            }
                            if (dateInMillis != 0)
                            {
                                return new Long(dateInMillis);
                            }
			}
			
			// Has "dd-MM-yyyy" as default format
                        DateFormat format4 = new SimpleDateFormat("dd-MM-yyyy");
			dateInMillis = getDateInMillis(format4, strDate);
			if (dateInMillis != 0)
			{
                                if (currTime < dateInMillis)
                                {
                                    modFormat = new SimpleDateFormat("MM-dd-yyyy");
                                    dateInMillis = getDateInMillis(modFormat, strDate);
                                    if (currTime < dateInMillis)
                                    {
                                        return new Long(0);
                                    }
                                }
                                if (dateInMillis != 0)
                                {
                                    return new Long(dateInMillis);
                                }
			}
			
			// Has "yyyyMMdd" as default format
                        DateFormat format5 = new SimpleDateFormat("yyyyMMdd");
			dateInMillis = getDateInMillis(format5, strDate);
			if (dateInMillis != 0)
			{
                                if (currTime < dateInMillis)
                                {
                                    modFormat = new SimpleDateFormat("yyyyddMM");
                                    dateInMillis = getDateInMillis(modFormat, strDate);
                                    if (currTime < dateInMillis)
                                    {
                                        return new Long(0);
                                    }
                                }
                                if (dateInMillis != 0)
                                {
                                    return new Long(dateInMillis);
                                }
			}

			// Has "dd.MM.yyyy" as default format
                        DateFormat format6 = new SimpleDateFormat("dd.MM.yyyy");
			dateInMillis = getDateInMillis(format6, strDate);
			if (dateInMillis != 0)             
			{
                                if (currTime < dateInMillis)
                                {
                                    modFormat = new SimpleDateFormat("MM.dd.yyyy");
                                    dateInMillis = getDateInMillis(modFormat, strDate);
                                    if (currTime < dateInMillis)
                                    {
                                        return new Long(0);
                                    }
                                }
                                if (dateInMillis != 0)
                                {
                                    return new Long(dateInMillis);
                                }
			}

			// Has "EEE MMM dd yyyy HH:mm a" as default format
                        DateFormat format7 = new SimpleDateFormat("EEE MMM dd yyyy HH:mm a");
			dateInMillis = getDateInMillis(format7, strDate);
			if (dateInMillis != 0)
			{
				return new Long(dateInMillis);
			}
		}
		
		return new Long(0);
	}
	// Parses the date and returns its millis if it lies between the year 2000 and today, else 0.
	public static long getDateInMillis(DateFormat format, String strDate)
	{
		String sourceMethod = "getDateInMillis";
		try
		{
			// DateFormat.parse(String) parses from the start and may leave trailing text unused,
			// so extra characters after a matching date do not make it fail.
			Date date = format.parse(strDate);
			Calendar cobj = Calendar.getInstance();
			cobj.clear();
			cobj.setTime(new Date(System.currentTimeMillis()));
			Calendar cobj1 = Calendar.getInstance();
			cobj1.clear();
			cobj1.setTime(date);
			//To Ensure that the parsed date is atleast from 2000
			if((cobj1.get(Calendar.YEAR)>=2000) && (cobj1.get(Calendar.MONTH)<=12))
			{
				if(cobj1.get(Calendar.YEAR)<cobj.get(Calendar.YEAR)) //date has a earlier year
				{
					return date.getTime();
				}
				else if(cobj1.get(Calendar.YEAR)==cobj.get(Calendar.YEAR)) //date has same year
				{
					if(cobj1.get(Calendar.MONTH)<cobj.get(Calendar.MONTH)) //date is earlier month
					{
						return date.getTime();
					}
					else if(cobj1.get(Calendar.MONTH)==cobj.get(Calendar.MONTH)) //date is same month
					{
						if(cobj1.get(Calendar.DATE)<=cobj.get(Calendar.DATE)) //date is earlier or equal to the date
						{
							return date.getTime();
						}
					}
				}
			}
			// Reached only for rejected dates; clearing the calendars does not affect the 0
			// returned.
			cobj.clear();
			cobj1.clear();
		}
		catch (ParseException e)
		{
			// Only ParseException is caught; a null date string would throw NullPointerException
			// to the caller, which convertDateToMillis avoids by checking for null first.
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Exception in getDateInMillis : "+e);
		}
		return 0L;
	}
	/**
	 * Returns a descriptive drive type based on given code.
	 * @param driveType
	 * @return
	 */
	private static String getDriveType(String driveType)
	{
		// Used by setStringData for property 403. getHardDiskSpaceInfo compares the raw property
		// 403 codes instead and adds only "2" and "3", the codes shown here as Removable Disk and
		// Local Disk. Null and unlisted codes give "Unknown".
		if (driveType != null)
		{
			if (driveType.compareTo("0")==0)
			{
				return "Unknown";
			}
			else if (driveType.compareTo("1")==0)
			{
				return "No Root Directory";
			}
			else if (driveType.compareTo("2")==0)
			{
				return "Removable Disk";
			}
			else if (driveType.compareTo("3")==0)
			{
				return "Local Disk";
			}
			else if (driveType.compareTo("4")==0)
			{
				return "Network Drive";
			}
			else if (driveType.compareTo("5")==0)
			{
				return "Compact Disc";
			}
			else if (driveType.compareTo("6")==0)
			{
				return "RAM Disk";
			}
		}
		return "Unknown";
	}
	
	/**
	 * Maps property 404 codes 0 to 22 by exact string match; null and any other code fall back to
	 * "Format is unknown", the same text as code 0.
	 */
	private static String getMediaType(String mediaType)
	{
		if (mediaType != null)
		{
			if (mediaType.compareTo("0")==0)
			{
				return "Format is unknown";
			}
			else if (mediaType.compareTo("1")==0)
			{
				return "5 1/4-Inch Floppy Disk - 1.2 MB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("2")==0)
			{
				return "3 1/2-Inch Floppy Disk - 1.44 MB -512 bytes/sector";
			}
			else if (mediaType.compareTo("3")==0)
			{
				return "3 1/2-Inch Floppy Disk - 2.88 MB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("4")==0)
			{
				return "3 1/2-Inch Floppy Disk - 20.8 MB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("5")==0)
			{
				return "3 1/2-Inch Floppy Disk - 720 KB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("6")==0)
			{
				return "5 1/4-Inch Floppy Disk - 360 KB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("7")==0)
			{
				return "5 1/4-Inch Floppy Disk - 320 KB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("8")==0)
			{
				return "5 1/4-Inch Floppy Disk - 320 KB - 1024 bytes/sector";
			}
			else if (mediaType.compareTo("9")==0)
			{
				return "5 1/4-Inch Floppy Disk - 180 KB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("10")==0)
			{
				return "5 1/4-Inch Floppy Disk - 160 KB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("11")==0)
			{
				return "Removable media other than floppy";
			}
			else if(mediaType.compareTo("12")==0)
			{
				return "Fixed hard disk media";
			}
			else if (mediaType.compareTo("13")==0)
			{
				return "3 1/2-Inch Floppy Disk - 120 MB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("14")==0)
			{
				return "3 1/2-Inch Floppy Disk - 640 KB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("15")==0)
			{
				return "5 1/4-Inch Floppy Disk - 640 KB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("16")==0)
			{
				return "5 1/4-Inch Floppy Disk - 720 KB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("17")==0)
			{
				return "3 1/2-Inch Floppy Disk - 1.2 MB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("18")==0)
			{
				return "3 1/2-Inch Floppy Disk - 1.23 MB - 1024 bytes/sector";
			}
			else if (mediaType.compareTo("19")==0)
			{
				return "5 1/4-Inch Floppy Disk - 1.23 MB - 1024 bytes/sector";
			}
			else if (mediaType.compareTo("20")==0)
			{
				return "3 1/2-Inch Floppy Disk - 128 MB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("21")==0)
			{
				return "3 1/2-Inch Floppy Disk - 230 MB - 512 bytes/sector";
			}
			else if (mediaType.compareTo("22")==0)
			{
				return "8-Inch Floppy Disk - 256 KB - 128 bytes/sector";
			}
		}
		return "Format is unknown";
	}
	
	/**
	 * Only codes 1, 2 and 4 map to a voltage; everything else gives "-", which setStringData
	 * stores as "--". A null value throws and leaves the column unset.
	 */
	private static String getVoltageCapability(String objVal)
	{
		if( objVal.compareTo("1") == 0 )
		{
			return "5 Volts";
		}
		else if(objVal.compareTo("2") == 0 )
		{
			return "3.3 Volts";
		}
		else if( objVal.compareTo("4") == 0 )
		{
			return "2.9 Volts";
		}
		return "-";
	}
	
	/**
	 * Maps property 2802 codes 0 to 14; other codes give "-" and end as "--" in the row. A null
	 * value throws at compareTo.
	 */
	private static String getMemorySlotLocation(String objVal)
	{
		if( objVal.compareTo("0") == 0 )
		{
			return "Reserved";
		}
		else if( objVal.compareTo("1") == 0 )
		{
			return "Other";
		}
		else if( objVal.compareTo("2") == 0 )
		{
			return "Unknown";
		}
		else if( objVal.compareTo("3") == 0 )
		{
			return "System board or motherboard";
		}
		else if(objVal.compareTo("4") == 0 )
		{
			return "ISA add-on card";
		}
		else if( objVal.compareTo("5") == 0 )
		{
			return "EISA add-on card";
		}
		else if( objVal.compareTo("6") == 0 )
		{
			return "PCI add-on card";
		}
		else if( objVal.compareTo("7") == 0 )
		{
			return "MCA add-on card";
		}
		else if( objVal.compareTo("8") == 0 )
		{
			return "PCMCIA add-on card";
		}
		else if( objVal.compareTo("9") == 0 )
		{
			return "Proprietary add-on card";
		}
		else if( objVal.compareTo("10") == 0 )
		{
			return "NuBus";
		}
		else if( objVal.compareTo("11") == 0 )
		{
			return "PC-98/C20 add-on card";
		}
		else if( objVal.compareTo("12") == 0 )
		{
			return "PC-98/C24 add-on card";
		}
		else if( objVal.compareTo("13") == 0 )
		{
			return "PC-98/E add-on card";
		}
		else if( objVal.compareTo("14") == 0 )
		{
			return "PC-98/Local bus add-on card";
		}
		return "-";
	}
	
	/**
	 * Maps property 2703 codes 0 to 22, 24 and 25; any other string, 23 included, returns "-",
	 * stored as "--" by setStringData.
	 */
	private static String getMemoryType(String objVal)
	{
		if( objVal.compareTo("0") == 0 )
		{
			return "Unknown";
		}
		else if( objVal.compareTo("1") == 0 )
		{
			return "Other";
		}
		else if( objVal.compareTo("2") == 0 )
		{
			return "DRAM";
		}
		else if( objVal.compareTo("3") == 0 )
		{
			return "Synchronous DRAM";
		}
		else if( objVal.compareTo("4") == 0 )
		{
			return "Cache DRAM";
		}
		else if( objVal.compareTo("5") == 0 )
		{
			return "EDO";
		}
		else if( objVal.compareTo("6") == 0 )
		{
			return "EDRAM";
		}
		else if( objVal.compareTo("7") == 0 )
		{
			return "VRAM";
		}
		else if( objVal.compareTo("8") == 0 )
		{
			return "SRAM";
		}
		else if( objVal.compareTo("9") == 0 )
		{
			return "RAM";
		}
		else if( objVal.compareTo("10") == 0 )
		{
			return "ROM";
		}
		else if( objVal.compareTo("11") == 0 )
		{
			return "Flash";
		}
		else if( objVal.compareTo("12") == 0 )
		{
			return "EEPROM";
		}
		else if( objVal.compareTo("13") == 0 )
		{
			return "FEPROM";
		}
		else if( objVal.compareTo("14") == 0 )
		{
			return "EPROM";
		}
		else if( objVal.compareTo("15") == 0 )
		{
			return "CDRAM";
		}
		else if( objVal.compareTo("16") == 0 )
		{
			return "3DRAM";
		}
		else if( objVal.compareTo("17") == 0 )
		{
			return "SDRAM";
		}
		else if( objVal.compareTo("18") == 0 )
		{
			return "SGRAM";
		}
		else if( objVal.compareTo("19") == 0 )
		{
			return "RDRAM";
		}
		else if( objVal.compareTo("20") == 0 )
		{
			return "DDR";
		}
		else if( objVal.compareTo("21") == 0 )
		{
			return "DDR-2";
		}
		else if( objVal.compareTo("22") == 0 )
		{
			return "DDR2 FB-DIMM";
		}
		else if( objVal.compareTo("24") == 0 )
		{
			return "DDR-3";
		}
		else if( objVal.compareTo("25") == 0 )
		{
			return "FBD2";
		}
		return "-";
	}
	
	/**
	 * Looks the family ID up in the ProcessorFamily table with a fresh query on each call and
	 * returns its DISPLAY_LABEL. No matching row, a non-integer string or a database error gives
	 * "--".
	 */
	private static String getProcessorFamily(String strVal)
	{
		String sourceMethod = "getProcessorFamily";
		
		try
		{
			Integer family = new Integer(strVal);		
			Column col = Column.getColumn("ProcessorFamily", "PROCESSOR_FAMILY_ID");
			Criteria crit = new Criteria(col, family, QueryConstants.EQUAL);
			SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("ProcessorFamily"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			
			DataObject dobj = (DataObject)SyMUtil.getPersistence().get(query);
			if(dobj.isEmpty())
			{
				return "--";
			}
			Row row = dobj.getFirstRow("ProcessorFamily");
			// A null DISPLAY_LABEL comes back as null, which setStringData then leaves unset.
			return (String)row.get("DISPLAY_LABEL");
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting Processor Family : ", ex);
		}
		
		return "--";
	}
	
	public static Integer getComputerType(DataObject wmiDObj)
	{
		String sourceMethod = "getComputerType";
		
		try
		{
			int index = 1;
			// Reads property 2401 at index 1 for user 0 and parses it as an Integer; null or "-"
			// skip the parse and reach the default below.
			String strVal = getPropertyValueFromWMIData(24, wmiDObj, 2401, index, 0);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Computer Type : "+strVal);
			
			if((strVal != null) && (strVal.compareTo("-") != 0))
			{
				Integer computerType = new Integer(strVal);
				return computerType;
			}
		}
		catch(Exception ex)
		{
			/* Falls back to the default computer type '2' */
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting Computer type. Exception : " + ex);
		}
		
		return new Integer(2);
	}
	
	public static String getComputerAssetTag(DataObject wmiDObj)
	{
		String sourceMethod = "getComputerAssetTag";
		String strVal = "--";
		
		try
		{
			
			int index = 1;
			// Reads property 2402 at index 1 for user 0; the value is already trimmed, and an
			// empty string is returned as it is, while a missing value becomes "--".
			strVal = getPropertyValueFromWMIData(24, wmiDObj, 2402, index, 0);
			if(strVal != null)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Computer AssetTag : "+strVal);
				
				return strVal;
			}
		}
		catch(Exception ex)
		{
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting getComputerAssetTag. Exception : " + ex);
			return strVal;
		}
		strVal = "--";
		return strVal;
	}

	public static Integer getSoftwareUsage(String strSWUsage)
	{
		// Matches by substring in the order Frequently, Occasionally, Rarely, so "Used Rarely"
		// gives 3 and a text containing both Frequently and Rarely gives 1. The match is
		// case-sensitive; null and anything else give 4.
		if (strSWUsage != null)
		{
			if (strSWUsage.compareTo("Frequently")==0 || strSWUsage.contains("Frequently"))
			{
				return new Integer(1);
			}
			else if (strSWUsage.compareTo("Occasionally")==0 || strSWUsage.contains("Occasionally"))
			{
				return new Integer(2);
			}
			else if(strSWUsage.compareTo("Rarely")==0 || strSWUsage.contains("Rarely"))
			{
				return new Integer(3);
			}
		}
		return new Integer(4);
	}
	
   	/**
    	 * Sums the size, or the free space, of the removable and local logical disks in the WMI data.
     	 * @param isFreeSpace true gets total free space, false gets total disk size
     	 * @return Long size of the disks
     	 */
	private static Long getHardDiskSpaceInfo(DataObject wmiDObj, boolean isFreeSpace, int classID, int indexID)
	{

		long hdSize = 0;
		int property = 0;
        String hdDeviceID = "";
        String logDiskToDriveID = "";
        
		// Property 407 is summed for free space and 406 for total size.
		if(isFreeSpace){
			property = 407;
		} else {
			property = 406;
        }
        //Get the device ID of the drive at the given index
        if(classID == 13){
			hdDeviceID = getPropertyValueFromWMIData(classID, wmiDObj, 1305, indexID, 0);
        }
 
        //Get the total Number of Index present for the logical disk class ID
		int nIndex = getClassIDIndexes(wmiDObj, 4).size();

		for (int i = 1; i <= nIndex; i++){
			String type =  getPropertyValueFromWMIData(classID, wmiDObj, 403, i, 0);
            if(classID == 13){
                //Get the drive ID the logical disk is attached to
				logDiskToDriveID = getPropertyValueFromWMIData(classID, wmiDObj, 411, i, 0);
            }
			// Only drive type codes "2" and "3" count. Example: disks at indexes 1 and 2 of type
			// "3" with sizes 100 and 50, plus a type "5" disk at index 3, sum to 150.
			if(type!=null && (type.compareTo("2") == 0 || type.compareTo("3") == 0) && hdDeviceID.equals(logDiskToDriveID)) {
				String strSize = null;
				try
				{
						strSize = getPropertyValueFromWMIData(classID, wmiDObj, property, i, 0);
						// A disk without property 401 makes equalsIgnoreCase below throw, and the
						// catch skips that disk's size.
						String strName = getPropertyValueFromWMIData(classID, wmiDObj, 401, i, 0);
						//Mac logical disks such as '/', '/Volumes/Recovery' and '/System/Volumes/VM' may repeat
						//the size of '/System/Volumes/Data'; such a disk is skipped when its size and device ID match that disk.
						if(strName.equalsIgnoreCase("")
						|| strName.equalsIgnoreCase("/")
						|| strName.equalsIgnoreCase("/Volumes/Recovery")
						|| strName.equalsIgnoreCase("/System/Volumes/VM")
						|| strName.equalsIgnoreCase("/System/Volumes/Preboot"))
						{
							Column classidCol = Column.getColumn("WMIFetchedValue", "CLASS_ID");
							Column propertyValue = Column.getColumn("WMIFetchedValue","PROPERTY_VALUE");
							Criteria criteria = new Criteria(classidCol, new Integer(4), QueryConstants.EQUAL);
							// Finds the class 4 row whose value is "/System/Volumes/Data" to get
							// that disk's index for the comparison below.
							criteria = criteria.and(new Criteria(propertyValue,"/System/Volumes/Data",QueryConstants.EQUAL,false));
							Row row = wmiDObj.getRow("WMIFetchedValue", criteria);
							if(row != null)
							{
								Integer logIndex = 0;
								//index of the '/System/Volumes/Data' logical disk
								logIndex = Integer.parseInt(String.valueOf(row.get("INDEX")));
								String logDiskSize = getPropertyValueFromWMIData(classID, wmiDObj, 406, i, 0);
								String logDiskDeviceID = getPropertyValueFromWMIData(classID, wmiDObj, 411, i, 0);
								String newLogDiskSize = getPropertyValueFromWMIData(classID, wmiDObj, 406, logIndex, 0);
								String newLogDiskDeviceID = getPropertyValueFromWMIData(classID, wmiDObj, 411, logIndex, 0);
								// The disk is dropped only when both its size (406) and its
								// attached device (411) equal those of the Data volume; a
								// differing value or any missing one means its size is added.
								if(logDiskSize!=null && logDiskDeviceID!=null && newLogDiskSize !=null && newLogDiskDeviceID !=null
								&& logDiskSize.equalsIgnoreCase(newLogDiskSize)
								&& logDiskDeviceID.equalsIgnoreCase(newLogDiskDeviceID))
								{
									//same size and device as '/System/Volumes/Data', so it is not added again
									continue;
								}
							}
						}
						// Non-numeric sizes, such as "-", are left out of the sum rather than
						// failing it.
						if(strSize!=null && StringUtils.isNumeric(strSize.trim()) ){
							SyMLogger.debug(logger, sourceClass, "getHardDiskSpaceInfo", "Size of harddisk : "+strSize);
							Long lsize = new Long (strSize);
							hdSize = hdSize+ lsize.longValue();
						}
				}
				catch (Exception ex)
				{
					SyMLogger.error(logger, sourceClass,"getHardDiskSpaceInfo", "Exception occured", ex);
				}
				SyMLogger.debug(logger, sourceClass,"getHardDiskSpaceInfo", "Harddisk size in WMI data (INDEX = "+(i+1)+") : "+strSize);
			}
		}
		// Returns 0 when no logical disk qualifies.
		return new Long (hdSize);
	}
	
    	/**
     	* Returns the columns that are not primary key columns, or null if there are none or no PK columns.
     	* @param lisAllCols all column names
     	* @param lisPkCols primary key column names
     	* @return list of non primary key columns
     	* @throws Exception 
     	* @throws DataAccessException 
     	* @throws SyMException 
     	*/
	public static List getColumnsExcludingPK(List lisAllCols, List lisPkCols) throws DataAccessException, Exception, SyMException
	{
		int nAllCols = lisAllCols.size();
		int nPKCount = lisPkCols.size();
		int nCols = nAllCols - nPKCount;
		List lisCols = null;
		
		// Example: columns [ID, NAME, SIZE] with PK [ID] give [NAME, SIZE] in the original order.
		// Matching is an exact, case-sensitive string comparison. The null decision is made on
		// counts alone, so PK names absent from lisAllCols still reduce nCols.
		if(nCols > 0 && nPKCount > 0){
			lisCols = new ArrayList();
			boolean bIsPKCol = false;
			
			for(int j=0; j<nAllCols; j++)
			{
				String strColumn = (String)lisAllCols.get(j);
				
				for(int i=0;i<nPKCount;i++)
				{
					String strPKCol = (String)lisPkCols.get(i);
					if(strPKCol.compareTo(strColumn) == 0)
					{
						bIsPKCol = true;
					}
				}
				if(!bIsPKCol)
				{
					lisCols.add(strColumn);
				}
				bIsPKCol = false;
			}
		}
		return lisCols;
	}
	
	private static List getColumnsToCheck(List lisCols, int nClassID)
	{

		// For class 1 the six listed columns are removed from the list in place, so differences in
		// them alone do not make isWMIDataSyncWithDB report a change. For other class IDs the
		// list, null included, is returned unchanged.
		if(nClassID == 1)
		{
			lisCols.remove("FREE_VIRTUAL_MEMORY");
			lisCols.remove("FREE_VISIBLE_MEMORY");
			lisCols.remove("OS_NAME");
			lisCols.remove("VERSION");
			lisCols.remove("OS_CD_KEY");
			lisCols.remove("SERIAL_NO");
		}
		return lisCols;
	}
	
    	/**
     	 * Checks if WMI OS data is in sync with database.
     	 * @param parsedRow 
     	 * @param dbRow
     	 * @param nClassID
     	 * @return boolean 
	 * @throws Exception 
	 * @throws DataAccessException 
	 * @throws SyMException 
     	 */
	public static boolean isWMIDataSyncWithDB(Row parsedRow, Row dbRow, int nClassID) throws DataAccessException, Exception, SyMException
	{
		String sourceMethod = "isWMIDataSyncWithDB";
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Parsed Row : {0}", new Object[]{parsedRow});
		SyMLogger.debug(logger, sourceClass, sourceMethod, "DB Row : {0}", new Object[]{dbRow});
		try
		{
			if(dbRow != null)
			{
				List lisAllCols = dbRow.getColumns();
				List lisPkCols = dbRow.getPKColumns();
				List lisCols = getColumnsExcludingPK(lisAllCols, lisPkCols);
				lisCols = getColumnsToCheck(lisCols, nClassID);
				if(lisCols != null)
				{
					int size = lisCols.size();
					for(int i=0; i<size; i++)
					{
						String strColumn = (String)lisCols.get(i);
						// The type comes from parsedRow's table definition and picks how the two
						// values are parsed; columns of any type other than BIGINT, INTEGER,
						// DOUBLE, CHAR, NCHAR, VARCHAR and BOOLEAN are not compared. The first
						// difference returns false.
						String strDatatype = parsedRow.getColumnType(strColumn);
						if(strDatatype.compareTo("BIGINT") == 0)
						{
							SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for LONG started for column : " + strColumn);
							// String.valueOf turns a null value into "null", which Long, Integer
							// and Double parsing reject. The catch at the end then reports the
							// rows as out of sync.
							Long parsedVal = Long.valueOf(String.valueOf(parsedRow.get(strColumn)));
							Long dbVal = Long.valueOf(String.valueOf(dbRow.get(strColumn)));
							
							SyMLogger.debug(logger, sourceClass, sourceMethod,"parsedVal : "+parsedVal);
							SyMLogger.debug(logger, sourceClass, sourceMethod,"dbVal : "+dbVal);
							
							if(parsedVal.longValue() != dbVal.longValue())
							{
								SyMLogger.debug(logger, sourceClass, sourceMethod, "DB and WMI values differ for column : "+strColumn);
								SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for LONG ended");
								return false;
							}
							SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for LONG ended");
						}
						else if(strDatatype.compareTo("INTEGER") == 0)
						{
							SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for INTEGER started for column : " + strColumn);
							Integer parsedVal = Integer.valueOf(String.valueOf(parsedRow.get(strColumn)));
							Integer dbVal = Integer.valueOf(String.valueOf(dbRow.get(strColumn)));
							
							if(parsedVal.intValue() != dbVal.intValue())
							{
								SyMLogger.debug(logger, sourceClass, sourceMethod, "DB and WMI values differ for column : "+strColumn);
								SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for INTEGER ended");
								return false;
							}
							SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for INTEGER ended");
						}
						else if(strDatatype.compareTo("DOUBLE") == 0)
						{
							SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for DOUBLE started for column : " + strColumn);
							// Values are compared numerically after passing through text, so the
							// same number stored with different formatting still counts as equal.
							Double parsedVal = Double.valueOf(String.valueOf(parsedRow.get(strColumn)));
							Double dbVal = Double.valueOf(String.valueOf(dbRow.get(strColumn)));
							if(parsedVal.doubleValue() != dbVal.doubleValue())
							{
								SyMLogger.debug(logger, sourceClass, sourceMethod, "DB and WMI values differ for column : "+strColumn);
								SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for DOUBLE ended");
								return false;
							}
							SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for INTEGER ended");
						}
						else if((strDatatype.compareTo("CHAR") == 0) || (strDatatype.compareTo("NCHAR") == 0) || (strDatatype.compareTo("VARCHAR") == 0))
						{
							SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for CHAR started for column : " + strColumn);
							// String.valueOf turns null into "null", so two null values compare
							// equal here.
							String strParsedVal = String.valueOf(parsedRow.get(strColumn));
							String strDBVal = String.valueOf(dbRow.get(strColumn));
							
							if((strDBVal==null) || (strParsedVal==null))
							{
								SyMLogger.warning(logger, sourceClass, sourceMethod, "Parsed Row : " + parsedRow);
								SyMLogger.warning(logger, sourceClass, sourceMethod, "DB Row : " + dbRow);
								SyMLogger.info(logger, sourceClass, sourceMethod, "DB or parsed data is null for column : " + strColumn);
								SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for CHAR ended");
								return false;
							}							
							if(strParsedVal.compareTo(strDBVal) != 0)
							{
								SyMLogger.debug(logger, sourceClass, sourceMethod, "DB and WMI values differ for column : "+strColumn);
								SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for CHAR ended");
								return false;
							}
							SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for CHAR ended");
						}
						else if(strDatatype.compareTo("BOOLEAN") == 0)
						{
							SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for BOOLEAN started for column : " + strColumn);
							// Boolean.valueOf is true only for "true" in any case, so a null value
							// reads as false and equals a stored FALSE.
							Boolean bParsedVal = Boolean.valueOf(String.valueOf(parsedRow.get(strColumn)));
							Boolean bDBVal = Boolean.valueOf(String.valueOf(dbRow.get(strColumn)));
							if(bParsedVal.compareTo(bDBVal) != 0)
							{
								SyMLogger.debug(logger, sourceClass, sourceMethod, "DB and WMI values differ for column : "+strColumn);
								SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for BOOLEAN ended");
								return false;
							}
							SyMLogger.debug(logger, sourceClass, sourceMethod, "Checking for BOOLEAN ended");
						}
					}
				}
				else
				{
					return true;
				}
			}
			else
			{
				return true;
			}
		}
		catch(Exception e)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while checking if the wmi os data is in sync with db : ", e);
			// dbRow null and no non-PK columns count as in sync; a differing value or any
			// exception returns false.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sets MANUFACTURER_ID column in retRow (i.e. row to be inserted in DB)
	 * @param wmiDObj
	 * @param nClassID
	 * @param index
	 * @param retRow
	 * @return Row
	 */
	public static Row setManufacturerID(DataObject wmiDObj, int nClassID, int index, Row retRow, int user_id)
	{
		String sourceMethod = "setManufacturerID";
		
		try
		{
			// The manufacturer property ID per class comes from InvObject; for ID 0
			// getManufacturerName returns "Unknown", so such rows share the "Unknown"
			// manufacturer.
			int propertyID = InvObject.getManufacturerPropertyID(nClassID);
			String strMfgName = getManufacturerName(nClassID, wmiDObj, propertyID, index, user_id);
			
			// An existing manufacturer with this name is reused; otherwise a new InvManufacturer
			// row is stored with the name and current time, and its MANUFACTURER_ID is read back
			// from newMfgRow after the add.
			Row mfgRow = InvDBUtil.getManufacturerRow(strMfgName);

			SyMLogger.debug(logger, sourceClass, sourceMethod, "Manufacturer row : {0}", new Object[]{mfgRow});

			if(mfgRow == null)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "New Manufacturer is identified : "+strMfgName);

				Row newMfgRow = new Row("InvManufacturer");
				newMfgRow.set("MANUFACTURER_NAME", strMfgName);
				newMfgRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));

				DataObject dobj = SyMUtil.getPersistence().constructDataObject();
				dobj.addRow(newMfgRow);
				SyMUtil.getPersistence().add(dobj);

				retRow.set("MANUFACTURER_ID", newMfgRow.get("MANUFACTURER_ID"));
			}
			else
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, strMfgName+" is already present in DB.");
				retRow.set("MANUFACTURER_ID", mfgRow.get("MANUFACTURER_ID"));
			}
		}
		catch(Exception ex)
		{
			// Any failure, including a database error on insert, leaves retRow without a
			// MANUFACTURER_ID instead of throwing.
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Manufacturer ID : "+ex);
		}

		SyMLogger.debug(logger, sourceClass, sourceMethod, "Row to be returned : {0}", new Object[]{retRow});
		return retRow;
		
	}
	
	/**
	 * Same lookup-or-insert as setManufacturerID, but returns the ID itself; 0 means the lookup or
	 * insert failed.
	 */
	public static long getManufacturerID(DataObject wmiDObj, int nClassID, int index, int user_id)
	{
		String sourceMethod = "setManufacturerID";
		Long manufacturerId = 0L;
		
		try
		{
			int propertyID = InvObject.getManufacturerPropertyID(nClassID);
			String strMfgName = getManufacturerName(nClassID, wmiDObj, propertyID, index, user_id);
			
			Row mfgRow = InvDBUtil.getManufacturerRow(strMfgName);

			SyMLogger.debug(logger, sourceClass, sourceMethod, "Manufacturer row : {0}", new Object[]{mfgRow});

			
			if(mfgRow == null)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "New Manufacturer is identified : "+strMfgName);

				Row newMfgRow = new Row("InvManufacturer");
				newMfgRow.set("MANUFACTURER_NAME", strMfgName);
				newMfgRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));

				DataObject dobj = SyMUtil.getPersistence().constructDataObject();
				dobj.addRow(newMfgRow);
				SyMUtil.getPersistence().add(dobj);

				manufacturerId = (Long) newMfgRow.get("MANUFACTURER_ID");
			}
			else
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, strMfgName+" is already present in DB.");
				manufacturerId = (Long) mfgRow.get("MANUFACTURER_ID");
			}
		}
		catch(Exception ex)
		{
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Manufacturer ID : "+ex);
		}

		return manufacturerId;
		
	}
	

	public static long getDeviceTypeID(DataObject wmiDObj, int nClassID, int index, int user_id)
	{
		String sourceMethod = "setDeviceTypeID";
		
		Long deviceTypeId = 0L;
		
		try
		{
			// Device type names are read from property 4203 whatever the class; a missing or "-"
			// name maps to the "Unknown" device type. A new InvDeviceType row holds only
			// DEVICE_TYPE, and 0 is returned on failure.
			int propertyID = 4203;
			String strDeviceTypeName = getDeviceTypeName(nClassID, wmiDObj, propertyID, index, user_id);
			Row deviceTypeRow = InvDBUtil.getDeviceTypeRow(strDeviceTypeName);

			SyMLogger.debug(logger, sourceClass, sourceMethod, "Device Type row : {0}", new Object[]{deviceTypeRow});
			
			if(deviceTypeRow == null)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "New Device Type is identified : "+strDeviceTypeName);

				Row newDeviceTypeRow = new Row("InvDeviceType");
				newDeviceTypeRow.set("DEVICE_TYPE", strDeviceTypeName);

				DataObject dobj = SyMUtil.getPersistence().constructDataObject();
				dobj.addRow(newDeviceTypeRow);
				SyMUtil.getPersistence().add(dobj);

				deviceTypeId = (Long) newDeviceTypeRow.get("DEVICE_TYPE_ID");
			}
			else
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, strDeviceTypeName+" is already present in DB.");
				deviceTypeId = (Long) deviceTypeRow.get("DEVICE_TYPE_ID");
			}
		}
		catch(Exception ex)
		{
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Device Type ID : "+ex);
		}
		return deviceTypeId;
		
	}
	
	/*
	 * Set Device Type based on Class ID
	 */
	public static Row setDeviceTypeID(DataObject wmiDObj, int nClassID, int index, Row retRow, int user_id)
	{
		// Writes the same device type ID that getDeviceTypeID returns into DEVICE_TYPE_ID of
		// retRow; a failure leaves the column unset.
		String sourceMethod = "setDeviceTypeID";
		
		try
		{
			// Fetching Device Type name based on nClassID and checking if this is already present in DB or not and fetching its Device Type ID
			int propertyID = 4203;
			String strDeviceTypeName = getDeviceTypeName(nClassID, wmiDObj, propertyID, index, user_id);
			Row deviceTypeRow = InvDBUtil.getDeviceTypeRow(strDeviceTypeName);

			SyMLogger.debug(logger, sourceClass, sourceMethod, "Manufacturer row : {0}", new Object[]{deviceTypeRow});
			
			if(deviceTypeRow == null)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "New Device Type is identified : "+strDeviceTypeName);

				Row newDeviceTypeRow = new Row("InvDeviceType");
				newDeviceTypeRow.set("DEVICE_TYPE", strDeviceTypeName);

				DataObject dobj = SyMUtil.getPersistence().constructDataObject();
				dobj.addRow(newDeviceTypeRow);
				dobj = SyMUtil.getPersistence().add(dobj);

				retRow.set("DEVICE_TYPE_ID", newDeviceTypeRow.get("DEVICE_TYPE_ID"));
			}
			else
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, strDeviceTypeName+" is already present in DB.");
				retRow.set("DEVICE_TYPE_ID", deviceTypeRow.get("DEVICE_TYPE_ID"));
			}

		}
		catch(Exception ex)
		{
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Device ID : "+ex);
		}

		SyMLogger.debug(logger, sourceClass, sourceMethod, "Row to be returned : {0}", new Object[]{retRow});
		return retRow;
	}

	/**
	 * Lookup-or-insert by a name supplied by the caller rather than taken from WMI data; null is
	 * treated as "Unknown", while "" and "-" are used as given.
	 */
	public static Row setManualManufacturerID(String strMfgName, Row retRow)
	{
		String sourceMethod = "setManualManufacturerID";
		
		try
		{
			if(strMfgName == null)
			{
				strMfgName = "Unknown";
			}
			
			Row mfgRow = InvDBUtil.getManufacturerRow(strMfgName);
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Manufacturer row : {0}", new Object[]{mfgRow});

			if(mfgRow == null)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "New Manufacturer is identified : "+strMfgName);

				Row newMfgRow = new Row("InvManufacturer");
				newMfgRow.set("MANUFACTURER_NAME", strMfgName);
				newMfgRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));

				DataObject dobj = SyMUtil.getPersistence().constructDataObject();
				dobj.addRow(newMfgRow);
				SyMUtil.getPersistence().add(dobj);

				retRow.set("MANUFACTURER_ID", newMfgRow.get("MANUFACTURER_ID"));
			}
			else
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, strMfgName+" is already present in DB.");
				retRow.set("MANUFACTURER_ID", mfgRow.get("MANUFACTURER_ID"));
			}
		}
		catch(Exception ex)
		{
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Manual Manufacturer ID : "+ex);
		}

		SyMLogger.debug(logger, sourceClass, sourceMethod, "Row to be returned : {0}", new Object[]{retRow});
		return retRow;
		
	}
	
	/**
	 * Sets DESCRIPTION column in retRow (i.e. row to be inserted in DB)
	 * @param wmiDObj
	 * @param retRow
	 * @return Row
	 */
	public static Row setComputerDescription(DataObject wmiDObj, Row retRow)
	{
		String sourceMethod = "setComputerDescription";
		
		try
		{
			// Reads property 112 of index 1 for user 0. Only the empty string is skipped; a
			// missing value comes back null and is set as null.
			int propertyID = 112;
			int index = 1;
			String strDesc = getPropertyValueFromWMIData(1, wmiDObj, propertyID, index, 0);
			if(!"".equals(strDesc))
			{
				retRow.set("DESCRIPTION", strDesc);
			}
			return retRow;
		}
		catch(Exception ex)
		{
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Computer Description : "+ex);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Row to be returned : {0}", new Object[]{retRow});
			return retRow;
		}
	}
	/*
	 * Returns Manufacturer name fetched for a particular Class ID. 
	 */
	public static String getManufacturerName(int nClassID, DataObject wmiDObj, int propertyID, int index, int user_id)
	{
		String sourceMethod = "getManufacturerName";
		
		try
		{	
			if(propertyID==0) {
				return "Unknown";
			}
			// A missing value returns null and isEmpty throws inside modifyToUnknownForInvalidStr;
			// the catch then gives "Unknown" as well.
			String strMfgName = getPropertyValueFromWMIData(nClassID, wmiDObj, propertyID, index, user_id);
			return modifyToUnknownForInvalidStr(strMfgName);
		}
		catch(Exception ex)
		{
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting manufacturer name from DO : "+ex);
		}
		
		return "Unknown";
	}

	/**
	 * Turns "" and "-" into "Unknown"; "--" and other text pass through, and null throws.
	 */
	static String modifyToUnknownForInvalidStr(String val) {
		return val.isEmpty()||val.equals("-")?"Unknown":val;
	}
	
	/*
	 * Returns Device Type name fetched for each Device based on its Class ID. 
	 */
	private static String getDeviceTypeName(int nClassID, DataObject wmiDObj, int propertyID, int index, int user_id)
	{
		String sourceMethod = "getDeviceTypeName";
		
		try
		{
			if(propertyID==0) {
				return "Unknown";
			}
			// As in getManufacturerName, a missing value ends as "Unknown" through the catch.
			String strDeviceTypeName = getPropertyValueFromWMIData(nClassID, wmiDObj, propertyID, index, user_id);
			strDeviceTypeName = modifyToUnknownForInvalidStr(strDeviceTypeName);
			return strDeviceTypeName;
		}
		catch(Exception ex)
		{
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting Device Type name from DO : "+ex);
		}
		
		return "Unknown";
	}
	
	/**
	 * Sets SERVICETAG in retRow from the WMI property matching the OS type.
	 * @param wmiDObj
	 * @param retRow
	 * @param osType
	 * @return
	 * @throws SyMException
	 */
	public static Row setComputerServiceTag(DataObject wmiDObj, Row retRow, Object osType) throws SyMException
	{
		String sourceMethod = "setComputerServiceTag";
		String strVal = null; 
		try{
	    	int index = 1;
	    	SyMLogger.debug(logger, sourceClass, sourceMethod, "osType identified is : "+osType);
		    	// osType is compared through its text form; 2 reads property 109 of class 1,
		    	// anything else property 206 of class 2, both at index 1 for user 0. A null or
		    	// non-numeric osType throws and the row comes back unchanged.
		    	if(Integer.valueOf(String.valueOf(osType)) == 2)
		    	{
		    		   strVal = getPropertyValueFromWMIData(1, wmiDObj, 109, index, 0);
					   SyMLogger.debug(logger, sourceClass, sourceMethod, "Service tag for MAC is : "+strVal);
			       }
		    	else
		    	{	
				   strVal = getPropertyValueFromWMIData(2, wmiDObj, 206, index, 0);
				   SyMLogger.debug(logger, sourceClass, sourceMethod, "Service tag for Windows is : "+strVal);
		    	}
				
				// A missing tag leaves SERVICETAG as it was instead of clearing it.
				if(strVal != null)
				{
					retRow.set("SERVICETAG", strVal);
				}
			}
			catch (Exception ex) {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured : "+ex);
			}
		
		return retRow;
	}
	
	/**
	 * This method is used to get the Display Name that should be displayed in Inventory for an OS
	 * @param strOSName - from WMI data
	 * @return
	 * @throws SyMException
	 */
	public static String getOSDisplayName(String strOSName) throws Exception
	{
		SyMLogger.debug(logger, sourceClass, "getOSDisplayName", "Started method for : "+strOSName);
		
		try
		{
			/// SERVER OS HANDLING STARTS HERE ///
			if (strOSName.contains("Server") || strOSName.contains("SERVER") || strOSName.contains("server"))
			{
				if (strOSName.contains("2000"))
				{
					return "Windows 2000 Server";
				}
				else if (strOSName.contains("2003"))
				{
					return "Windows Server 2003";
				}
				else if (strOSName.contains("2008"))
				{
					return "Windows Server 2008";
				}
				else
				{
					// returns only the first '|' separated token
					StringTokenizer strTemp = new StringTokenizer(strOSName, "|");
					String val = null;
					if (strTemp.hasMoreTokens())
					{
						val = strTemp.nextToken();
					}
					if (val != null)
					{
						return val;
					}
					else
					{
						return strOSName;
					}
				}
			}
			/// SERVER OS HANDLING ENDS HERE ///
			/// DESKTOP OS HANDLING STARTS HERE///
			else if (strOSName.contains("vista") || strOSName.contains("Vista") || strOSName.contains("VISTA"))
			{
				return "Windows Vista";
			}
			else if (strOSName.contains("professional") || strOSName.contains("Professional") || strOSName.contains("PROFESSIONAL"))
			{
				// XP must appear as a separate word with a space on both sides. A Professional
				// name matching neither XP nor 2000 skips the tokenizer in the else branch and
				// reaches the final return with strOSName whole.
				if (strOSName.contains(" xp ") || strOSName.contains(" XP "))
				{
					return "Windows XP Professional";
				}
				else if (strOSName.contains("2000"))
				{
					return "Windows 2000 Professional";
				}
			}
			/// DESKTOP OS HANDLING ENDS HERE ///
			else
			{
				// Other names keep the text before the first '|'; a string made only of '|'
				// characters gives no token and is returned whole.
				StringTokenizer strTemp = new StringTokenizer(strOSName, "|");
				String val = null;
				if (strTemp.hasMoreTokens())
				{
					val = strTemp.nextToken();
				}
				if (val != null)
				{
					return val;
				}
			}
		}
		catch (Exception ex2)
		{
			// Any exception, such as one from a null name, is wrapped in SyMException.
			throw new SyMException(1001, ex2);
		}
		return strOSName;
	}

    /**
     * Gets HW Component Status
     * @param wmiDObj
     * @param strComputer
     * @param nClassID
     * @param index
     * @param isStatusInfo
     * @param user_id
     * @return
     */
    public static String getHWComponentStatus(DataObject wmiDObj, String strComputer, int nClassID, int index, boolean isStatusInfo, int user_id)
    {
    	    String sourceMethod ="getHWComponentStatus";
            try {
                    // isStatusInfo swaps the status property for the status description property;
                    // a class with no such property (ID 0) gives "--", while a missing value comes
                    // back as null.
                    int propertyID = InvObject.getHWStatusPropertyID(nClassID);
                    if(isStatusInfo){
               		 propertyID = InvObject.getHWStatusDescPropertyID(nClassID);
               	 }
                    if(propertyID==0) {
                    	return "--";
                    }

                    String status = getPropertyValueFromWMIData(nClassID, wmiDObj, propertyID, index, user_id);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer+" --> HW Status : ClassID = "+nClassID+"; Index = "+index+"; Status = "+status);
                    return status;
                
            }
            catch (Exception ex) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Component Status : "+ex);
            }
            return "--";
    } 
    /**
     * Gets HW Component Desc
     * @param wmiDObj
     * @param strComputer
     * @param nClassID
     * @param index
     * @param user_id
     * @return
     */
    public static String getHWComponentDesc(DataObject wmiDObj, String strComputer, int nClassID, int index, int user_id)
    {
    	    String sourceMethod ="getHWComponentDesc";
            try {
                    // A class without a description property gives null, the same as a missing
                    // value or an error.
                    int propertyID=InvObject.getHWDescPropertyID(nClassID); 
                    if(propertyID==0) {
                    	return null;
                    }

                    String status = getPropertyValueFromWMIData(nClassID, wmiDObj, propertyID, index, user_id);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer+" --> HW Desc : ClassID = "+nClassID+"; Index = "+index+"; Status = "+status);
                    return status;
                
            }
            catch (Exception ex) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting Component Status : "+ex);
            }
            return null;
    }            
    public static String getDeviceID(DataObject wmiDObj, int nClassID, int nIndex, int user_id)
    {
    	int propID;
    	// Classes 27, 28 and 34 use property IDs fixed here instead of the InvObject mapping.
    	if(nClassID == 27) {
    		propID=2708;
    	} else if(nClassID == 28) {
    		propID=2807;
    	} else if(nClassID == 34)
    	{
    		propID=3402;
    	}
    	else {
    		propID=InvObject.getDeviceIDPropID(nClassID);
    	}
    	// The boxed value unboxes into the single-value lookup, since the other overload takes an
    	// array.
    	Integer property = new Integer(propID);
    	String strDeviceID = getPropertyValueFromWMIData(nClassID, wmiDObj, property,nIndex, user_id);
    	return strDeviceID;
    }
    public static String getHWName(DataObject wmiDObj, int nClassID, int index, int user_id)
    {
    	String sourceMethod ="getHWName";
    	int hwNameID;
    	// Same pattern as getDeviceID: fixed name properties for 27, 28 and 34, the InvObject
    	// mapping otherwise. isHWNameDataPresentInWMIDO uses the InvObject mapping for every
    	// class.
    	if(nClassID == 27) {
    		hwNameID=2701;
    	} else if(nClassID == 28) {
    		hwNameID=2801;
    	} else if(nClassID==34)
    	{
    		hwNameID=3401;
    	} else {
    		hwNameID=InvObject.getHWNamePropID(nClassID);
    	}
    	    String strName = getPropertyValueFromWMIData(nClassID, wmiDObj, hwNameID, index, user_id);
    	    return strName;
    }
    public static String getSWName(DataObject wmiDObj,  int index, Hashtable softwareHash, int user_id)
    {
            // Software lookups go through the CLASSID_INDEX_PROPERTYID_USERID hashtable for class
            // 18 instead of DataObject queries; the name is cut to the InvSW.SOFTWARE_NAME column
            // length.
            String softwareName = getPropValueForSWAndService(18 ,wmiDObj, 1801,index, softwareHash, user_id);
            softwareName = InvDBUtil.getTrimmedValue(softwareName, InvDBUtil.getColumnLength("InvSW", "SOFTWARE_NAME"));
            return softwareName;
    }
      
    public static String getSWUninstallString(DataObject wmiDObj,  int index, Hashtable softwareHash, int user_id)
    {
            // Property 1805 of class 18, returned untrimmed and uncut; null when absent.
            return getPropValueForSWAndService(18 ,wmiDObj, 1805, index, softwareHash,  user_id);
    }
    public static String getSWArchitecture(DataObject wmiDObj,  int index, Hashtable softwareHash, int user_id)
    {
            // Property 1815 of class 18 from the same hashtable; null when absent.
            return getPropValueForSWAndService(18 ,wmiDObj, 1815,index, softwareHash,  user_id);
    }
    public static String getSWVersion(DataObject wmiDObj,  int index, Hashtable softwareHash, int user_id)
    {
            // Property 1802 of class 18, the same property isSWPresentInWMIDO and isSWDuplicated
            // compare as the version.
            return getPropValueForSWAndService(18 ,wmiDObj, 1802,index, softwareHash,  user_id);
    }
	
	/*
	 * Returns true if a particular value is present in WMIFetchedValue table for given class id else false
	 */
	public static boolean isDataPresentInWMIDO(DataObject wmiDObj, int nClassID, String value, int propertyId, Object user_id)
	throws SyMException
	{
		String sourceMethod = "isDataPresentInWMIDO";
		
		try
		{
			String strValue = null;
			
			Column col1 = Column.getColumn("WMIFetchedValue","CLASS_ID");
			Column col2 = Column.getColumn("WMIFetchedValue","PROPERTY_VALUE");
			Column col3 = Column.getColumn("WMIFetchedValue","PROPERTY_ID");
			Column col4 = Column.getColumn("WMIFetchedValue", "USER_ID");

			Criteria crit1 = new Criteria(col1, new Integer(nClassID), QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(col2, value, QueryConstants.EQUAL, false);
			Criteria crit4 = new Criteria(col4, user_id, QueryConstants.EQUAL, false);
			crit1 = crit1.and(crit2).and(crit4);
			// A propertyId of 0 matches the value under any property of the class.
			if (propertyId!=0)
			{
			 Criteria crit3 = new Criteria(col3, propertyId, QueryConstants.EQUAL, false);
			crit1 = crit1.and(crit3);	
			}
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria : {0}", new Object[]{crit1});
			
			Row retRow = wmiDObj.getRow("WMIFetchedValue", crit1);
			if (retRow != null)
			{
				strValue = (String)retRow.get("PROPERTY_VALUE");
			}
			
			// True only when a row matched and its value is non-null; any query failure is thrown
			// as SyMException, so an error never comes back as false.
			if (strValue != null)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, value+" is present in WMI data. Returning true.");
				return true;
			}
			else
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, value+" is NOT present in WMI data. Returning false.");
				return false;
			}
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw new SyMException(1001, ex);
		}
	}
	
	/*
	 * Returns the not yet processed indexes whose HW name in WMIFetchedValue table matches the given value
	 */
	public static ArrayList isHWNameDataPresentInWMIDO(DataObject wmiDObj, int nClassID, String value, int user_id, Hashtable processedIndexes)
	throws SyMException
	{
		String sourceMethod = "isHWNameDataPresentInWMIDO";
		
		try
		{
			String strValue = null;
			ArrayList indexes = new ArrayList();
			
			Column col1 = Column.getColumn("WMIFetchedValue","CLASS_ID");
			Column col2 = Column.getColumn("WMIFetchedValue","PROPERTY_VALUE");
			Column col3 = Column.getColumn("WMIFetchedValue", "USER_ID");
			Column col4 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");

			Criteria crit1 = new Criteria(col1, new Integer(nClassID), QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(col2, value, QueryConstants.EQUAL, false);
			Criteria crit3 = new Criteria(col3, user_id, QueryConstants.EQUAL, false);
			// Restricts the match to the class's name property from InvObject, so equal values of
			// other properties are not counted.
			Criteria crit4 = new Criteria(col4, InvObject.getHWNamePropID(nClassID), QueryConstants.EQUAL, false);
			crit1 = crit1.and(crit2).and(crit3).and(crit4);
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria : {0}", new Object[]{crit1});
			
			Iterator hwNameIte = wmiDObj.getRows("WMIFetchedValue", crit1);
			if (hwNameIte != null)
			{
				while(hwNameIte.hasNext())
				{
					Row retRow = (Row) hwNameIte.next();
					if (retRow != null)
					{
						strValue = (String)retRow.get("PROPERTY_VALUE");
						if (strValue != null)
                                                {
                                                    SyMLogger.debug(logger, sourceClass, sourceMethod, value+" is present in WMI data. Returning true.");
                                                    // Indexes are kept as Strings, so processedIndexes
                                                    // must use the String form of an index as its key;
                                                    // keys of another type do not match.
                                                    String index = retRow.get("INDEX").toString();
                                                    if(!processedIndexes.containsKey(index))
                                                    {
							indexes.add(index);
                                                    }
						}
					}
				}
			}			
			// The list holds every matching index not yet processed, empty when none; it has the
			// form isDeviceIDDataPresentInWMIDO takes as hwNameIndexs.
			SyMLogger.debug(logger, sourceClass, sourceMethod, value+" is NOT present in WMI data. Returning false.");
			return indexes;
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw new SyMException(1001, ex);
		}
	}
        
        public static String isDeviceIDDataPresentInWMIDO(DataObject wmiDObj, int nClassID, String value, ArrayList hwNameIndexs, int user_id)
	throws SyMException
	{
		String sourceMethod = "isDeviceIDDataPresentInWMIDO";
		
		try
		{
			String strValue = null;
                        String index = null;
			
			Column col1 = Column.getColumn("WMIFetchedValue","CLASS_ID");
			Column col2 = Column.getColumn("WMIFetchedValue","PROPERTY_VALUE");
			Column col3 = Column.getColumn("WMIFetchedValue", "INDEX");
			Column col4 = Column.getColumn("WMIFetchedValue", "USER_ID");
			Column col5 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");

			Criteria crit1 = new Criteria(col1, new Integer(nClassID), QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(col2, value, QueryConstants.EQUAL, false);
			// Only the indexes passed in are searched, so a device ID match counts only where the
			// hardware name already matched.
			Criteria crit3 = new Criteria(col3, hwNameIndexs.toArray(), QueryConstants.IN);
			Criteria crit4 = new Criteria(col4, user_id, QueryConstants.EQUAL);
			Criteria crit5 = new Criteria(col5, InvObject.getDeviceIDPropID(nClassID), QueryConstants.EQUAL, false);
			crit1 = crit1.and(crit2).and(crit3).and(crit4).and(crit5);
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria : {0}", new Object[]{crit1});
			
			Iterator devIdIte = wmiDObj.getRows("WMIFetchedValue", crit1);
			if (devIdIte != null)
			{
				while(devIdIte.hasNext())
				{
					Row retRow = (Row) devIdIte.next();
					if (retRow != null)
					{
						strValue = (String)retRow.get("PROPERTY_VALUE");
                                                index = retRow.get("INDEX").toString();
						if (strValue != null)
						{
							SyMLogger.debug(logger, sourceClass, sourceMethod, value+" is present in WMI data. Returning true.");
							// The first matching index in DataObject order is returned; null below
							// means no match.
							return index;
						}
					}
				}
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, value+" is NOT present in WMI data. Returning false.");
                        return null;
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw new SyMException(1001, ex);
		}
	}
        
        public static String isManufacturerPresentInWMIDO(DataObject wmiDObj, int nClassID, String value, String deviceIdIndex, int user_id)
	throws SyMException
	{
		String sourceMethod = "isDeviceIDDataPresentInWMIDO";
		
		try
		{
			String strValue = null;
                        String index = null;
			
			Column col1 = Column.getColumn("WMIFetchedValue","CLASS_ID");
			Column col2 = Column.getColumn("WMIFetchedValue","PROPERTY_VALUE");
			Column col3 = Column.getColumn("WMIFetchedValue", "INDEX");
			Column col4 = Column.getColumn("WMIFetchedValue", "USER_ID");
			Column col5 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");

			Criteria crit1 = new Criteria(col1, new Integer(nClassID), QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(col2, value, QueryConstants.EQUAL, false);
			// Narrows to the single index found by the device ID check and tests the manufacturer
			// property there; the result is that index or null.
			Criteria crit3 = new Criteria(col3, deviceIdIndex, QueryConstants.EQUAL);
			Criteria crit4 = new Criteria(col4, user_id, QueryConstants.EQUAL);
			Criteria crit5 = new Criteria(col5, InvObject.getManufacturerPropertyID(nClassID), QueryConstants.EQUAL, false);
			crit1 = crit1.and(crit2).and(crit3).and(crit4).and(crit5);
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria : {0}", new Object[]{crit1});
			
			Iterator devIdIte = wmiDObj.getRows("WMIFetchedValue", crit1);
			if (devIdIte != null)
			{
				while(devIdIte.hasNext())
				{
					Row retRow = (Row) devIdIte.next();
					if (retRow != null)
					{
						strValue = (String)retRow.get("PROPERTY_VALUE");
                                                index = retRow.get("INDEX").toString();
						if (strValue != null)
						{
							SyMLogger.debug(logger, sourceClass, sourceMethod, value+" is present in WMI data. Returning true.");
							return index;
						}
					}
				}
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, value+" is NOT present in WMI data. Returning false.");
                        return null;
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw new SyMException(1001, ex);
		}
	}
	
	/**
	 * Checks whether a software name and a software version with the given values are present in the WMI data.
	 */
	public static boolean isSWPresentInWMIDO(DataObject wmiDObj, String swName, String swVersion) throws SyMException
	{
		String sourceMethod = "isSWPresentInWMIDO";
		
		try
		{
			Column swNamePropCol = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
			Column swNamePropVal = Column.getColumn("WMIFetchedValue", "PROPERTY_VALUE");
			Criteria swNameCrit1 = new Criteria(swNamePropCol, new Integer(1801), QueryConstants.EQUAL);
			Criteria swNameCrit2 = new Criteria(swNamePropVal, swName, QueryConstants.EQUAL, false);
			swNameCrit1 = swNameCrit1.and(swNameCrit2);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SW Name Criteria : {0}", new Object[]{swNameCrit1});
			
			Iterator nameRows = wmiDObj.getRows("WMIFetchedValue", swNameCrit1);
			// Each row carrying the software name is tried in turn, so a name listed at several
			// indexes matches if any of them has the wanted version.
			while (nameRows.hasNext())
			{
				Row row1 = (Row) nameRows.next();
				SyMLogger.debug(logger, sourceClass, sourceMethod, "SW Name Row : {0}", new Object[]{row1});
				Column swVerPropCol = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
				Column swVerPropVal = Column.getColumn("WMIFetchedValue", "PROPERTY_VALUE");
				Criteria swVerCrit1 = new Criteria(swVerPropCol, new Integer(1802), QueryConstants.EQUAL);				
				Criteria swVerCrit2 = new Criteria(swVerPropVal, swVersion, QueryConstants.EQUAL, false);
				swVerCrit1 = swVerCrit1.and(swVerCrit2).and(new Criteria(Column.getColumn("WMIFetchedValue", "INDEX"), row1.get("INDEX"), QueryConstants.EQUAL));
				
				SyMLogger.debug(logger, sourceClass, sourceMethod, "SW Version Criteria : {0}", new Object[]{swVerCrit1});
				
				// The version row must be of the same entry (INDEX) as the name row.
				Row row2 = wmiDObj.getRow("WMIFetchedValue", swVerCrit1);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "SW Version Row : {0}", new Object[]{row2});
				
				if (row2 != null)
				{
					SyMLogger.debug(logger, sourceClass, sourceMethod, "SW Version Row : {0}", new Object[]{row2});
					SyMLogger.debug(logger, sourceClass, sourceMethod, swName+"V."+swVersion+" is in WMI data. Returning true.");
					return true;
				}
			}

			SyMLogger.debug(logger, sourceClass, sourceMethod, swName+"V."+swVersion+" is NOT in WMI data. Returning false.");
			return false;
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw new SyMException(1001, ex);
		}
	}
	
	/**
	 * Checks whether the software name at the given index repeats at any of the given indexes in the WMI data.
	 */
	public static boolean isSWDuplicated(DataObject wmiDObj , int index, List lisIndexes, int size)
	{
		String sourceMethod = "isSWDuplicated";
		
		try
		{
			/* Fetching SW Name */
			Column propidCol = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
			Column indexCol = Column.getColumn("WMIFetchedValue", "INDEX");
			Criteria crit1 = new Criteria(propidCol, new Integer(1801), QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(indexCol, new Integer(index), QueryConstants.EQUAL);
			crit1 = crit1.and(crit2);
			
			/* Fetching SW Version */
			Criteria crit3 = new Criteria(propidCol, new Integer(1802), QueryConstants.EQUAL);
			crit3 = crit3.and(crit2);
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria formed to get SW name : {0}", new Object[]{crit1});
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria formed to get SW version : {0}", new Object[]{crit3});

			// The entry at index must have both name and version rows; a missing one throws and
			// the method returns false.
			Row row1 = wmiDObj.getRow("WMIFetchedValue", crit1);
			Row row2 = wmiDObj.getRow("WMIFetchedValue", crit3);
			
			String name = (String)row1.get("PROPERTY_VALUE");
			name = name.trim();
			String version = (String)row2.get("PROPERTY_VALUE");
			version = version.trim();

			SyMLogger.debug(logger, sourceClass, sourceMethod, "SW name : "+name);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SW version : "+version);

			// Only the first size entries of lisIndexes are checked, and they must be Integers; if
			// index itself is among them, its own name matches and the result is true.
			for(int i=0; i<size; i++)
			{
				int currentIndex = ((Integer)lisIndexes.get(i)).intValue();

				crit1 = new Criteria(propidCol, new Integer(1801), QueryConstants.EQUAL);
				crit3 = new Criteria(propidCol, new Integer(1802), QueryConstants.EQUAL);
				crit2 = new Criteria(indexCol, new Integer(currentIndex), QueryConstants.EQUAL);
				crit1 = crit1.and(crit2);
				crit3 = crit3.and(crit2);

				SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria formed to get SW name : {0}", new Object[]{crit1});
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria formed to get SW version : {0}", new Object[]{crit3});
				
				Row swNameRow = wmiDObj.getRow("WMIFetchedValue", crit1);
				Row swVerRow = wmiDObj.getRow("WMIFetchedValue", crit3);

				SyMLogger.debug(logger, sourceClass, sourceMethod, "SW name row : {0}", new Object[]{swNameRow});
				SyMLogger.debug(logger, sourceClass, sourceMethod, "SW version row : {0}", new Object[]{swVerRow});
				
				String strSWName = (String)swNameRow.get("PROPERTY_VALUE");
				strSWName = strSWName.trim();
				String strSWVer = (String)swVerRow.get("PROPERTY_VALUE");
				strSWVer = strSWVer.trim();

				SyMLogger.debug(logger, sourceClass, sourceMethod, "SW name to compare : {0}", new Object[]{strSWName});
				SyMLogger.debug(logger, sourceClass, sourceMethod, "SW version to compare : {0}", new Object[]{strSWVer});

				// Only the trimmed names are compared; the versions are read and logged.
				if(strSWName.compareTo(name) == 0)
				{
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Duplicate entry present for SW -> Name : "+name);
					return true;
				}
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
		}
		
		return false;
	}
	
	/*
	 * For Class ID - 1 only.
	 */
	public static Row createInvComputerOSRelRow(DataObject wmiDO) throws SyMException
	{
		String sourceMethod = "createInvComputerOSRelRow";
		
		try
		{
			Column classIDCol = Column.getColumn("WMIFetchedValue", "CLASS_ID");
			Criteria cri1 = new Criteria(classIDCol, Integer.valueOf(1), QueryConstants.EQUAL);
			// All class 1 rows are visited, across indexes and users; when a property appears more
			// than once, the row read last sets the column.
			Iterator iter = wmiDO.getRows("WMIFetchedValue", cri1);
			Row osSWRelRow = new Row("InvComputerOSRel");
			
			while(iter.hasNext())
			{
				Row osRow = (Row)iter.next();
				int propID = ((Integer)osRow.get("PROPERTY_ID")).intValue();
				
				// 101 and 109 do not go into this row; property 109 is read for the service tag by
				// setComputerServiceTag.
				if( (propID == 101) || (propID == 109) )
				{
					continue;
				}
				else if( propID == 103 )
				{
					osSWRelRow.set("SERVICE_PACK", osRow.get("PROPERTY_VALUE"));
				}				
				else if( propID == 102 ){
					osSWRelRow.set("OS_VERSION", osRow.get("PROPERTY_VALUE"));
				}	
				else if( propID == 111 )
				{
					osSWRelRow.set("REGISTERED_USER", osRow.get("PROPERTY_VALUE"));
				}
				else if( propID == 113 )
				{
					osSWRelRow.set("BUILD_NUMBER", osRow.get("PROPERTY_VALUE"));
				}
				else if( propID == 114 )
				{
					// 114 and 115 are parsed directly, so a placeholder such as "-" throws and the
					// whole row fails as a SyMException.
					osSWRelRow.set("SERVICE_PACK_MAJOR_VERSION", new Long((String)osRow.get("PROPERTY_VALUE")));
				}
				else if( propID == 115 )
				{
					osSWRelRow.set("SERVICE_PACK_MINOR_VERSION", new Long((String)osRow.get("PROPERTY_VALUE")));
				}
				else if( propID == 105 )
				{
					// convertAsLong accepts only "-" as a placeholder; "--" or blank would throw
					// and fail the row.
					osSWRelRow.set("VIRTUAL_MEMORY", convertAsLong(osRow.get("PROPERTY_VALUE").toString()));
				}
				else if( propID == 106 )
				{
					osSWRelRow.set("FREE_VIRTUAL_MEMORY", convertAsLong(osRow.get("PROPERTY_VALUE").toString()));
				}
				else if( propID == 107 )
				{
					osSWRelRow.set("VISIBLE_MEMORY", convertAsLong(osRow.get("PROPERTY_VALUE").toString()));
				}
				else if( propID == 108 )
				{
					osSWRelRow.set("FREE_VISIBLE_MEMORY", convertAsLong(osRow.get("PROPERTY_VALUE").toString()));
				}
				else if( propID == 118 )
				{
					String instDate = (String)osRow.get("PROPERTY_VALUE");
					Long installDate = new Long(0L);
					// Placeholders "-", "--" and "" give an INSTALLED_DATE of 0; other text must
					// parse as a long.
					if(!"-".equalsIgnoreCase(instDate) && !"--".equalsIgnoreCase(instDate) && !"".equalsIgnoreCase(instDate))
					{
						installDate = new Long(instDate);
					}
					osSWRelRow.set("INSTALLED_DATE", installDate);
				}
				else if( propID == 119 )
				{
					osSWRelRow.set("SYSTEM_DRIVE", osRow.get("PROPERTY_VALUE"));
				}
				else if( propID == 121 )
				{
					// Placeholders leave LICENSE_STATUS_ID at -1; any other value must parse as an
					// integer.
					Integer licenseStatus = Integer.valueOf(-1);
					String value = (String)osRow.get("PROPERTY_VALUE");
					if(!value.equalsIgnoreCase("--") && !value.equalsIgnoreCase("-") && !value.equalsIgnoreCase(""))
					{
						licenseStatus = new Integer(value);
					}
					osSWRelRow.set("LICENSE_STATUS_ID", licenseStatus);
				}
				else if( propID == 122 )
				{
					osSWRelRow.set("LICENSE_TYPE", osRow.get("PROPERTY_VALUE"));
				}
				else if( propID == 120 )
				{
					Integer languageId =  InvDBUtil.getOSLangIdFromAbbrv((String)osRow.get("PROPERTY_VALUE"));
					osSWRelRow.set("LANGUAGE_ID", languageId);
				}
			}
			
			// DB_UPDATED_TIME is stamped even when no class 1 rows exist, so an otherwise empty
			// row still carries a time.
			osSWRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "row returned for createInvComputerOSRelRow is  : "+osSWRelRow);

			return osSWRelRow;
		}
		catch(DataAccessException ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught sym exception in getInvObjectDO(...).", ex);
			throw new SyMException(1001, ex);
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex);
			throw new SyMException(1001, ex);				
		}
	}
	
	/**
	 * Only "-" becomes 0; "--", blank or other text throws NumberFormatException to the caller,
	 * and null throws NullPointerException.
	 */
	public static Long convertAsLong(String propVal)
	{
		Long propValue = Long.valueOf(0);
		if(propVal.compareTo("-") != 0)
		{
			propValue = Long.valueOf(propVal);
		}
		return propValue;
	}
	
	/**
	 * Divides by the largest of 1024^3, 1024^2 or 1024 that does not exceed the value, rounds to
	 * one decimal and then drops the decimal in the int cast. Example: 1610612736 / 1024^3 = 1.5,
	 * returned as 1. Values below 1024 give 0. Unlike the rest of the class it is an instance
	 * method.
	 */
	public Integer getRoundedString(Long temp ,int range)
	{
		int localRange =0;
		long value = temp;
		double dvalue = 0.0;
		for(localRange=3; localRange>=1; localRange--)
		{
			if(value>=(Math.pow(1024,localRange)))
			{
				dvalue = value / Math.pow(1024,localRange);
				long lvalue=Math.round(dvalue*10.0);
				dvalue=(lvalue/10.0);
				break;				
			}
		}
		Integer ret = new Integer((int) dvalue);
		return ret;
	}
        
        /**
         * Property 2901 values are matched as whole strings; any unlisted value returns "Normal
         * Account", the same text as "512", and null throws.
         */
        private static String getUserAccType(String objVal)
        {
            if( objVal.compareTo("256") == 0 )
            {
                return "Temp Duplicate Account";
            }
            else if( objVal.compareTo("512") == 0 )
            {
                return "Normal Account";
            }
            else if( objVal.compareTo("2048") == 0 )
            {
                return "Interdomain Trust Account";
            }
            else if( objVal.compareTo("4096") == 0 )
            {
                return "Workstation Trust Account";
            }
            else if( objVal.compareTo("8192") == 0 )
            {
                return "Server Trust Account";
            }
            else if( objVal.compareTo("16384") == 0 )
            {
                return "Standard Account";
            }
            else if( objVal.compareTo("32768") == 0 )
            {
                return "Admin Account";
            }
            return "Normal Account";
        }
        /**
         * Maps property 2914 codes 1 to 9; "8" and any unlisted value both give "Unknown".
         */
        private static String getUserSIDType(String objVal)
        {
            if( objVal.compareTo("1") == 0 )
            {
                return "User";
            }
            else if( objVal.compareTo("2") == 0 )
            {
                return "Group";
            }
            else if( objVal.compareTo("3") == 0 )
            {
                return "Domain";
            }
            else if( objVal.compareTo("4") == 0 )
            {
                return "Alias";
            }
            else if( objVal.compareTo("5") == 0 )
            {
                return "Well Known Group";
            }
            else if( objVal.compareTo("6") == 0 )
            {
                return "Deleted Account";
            }
            else if( objVal.compareTo("7") == 0 )
            {
                return "Invalid";
            }
            else if( objVal.compareTo("8") == 0 )
            {
                return "Unknown";
            }
            else if( objVal.compareTo("9") == 0 )
            {
                return "Computer";
            }
            return "Unknown";
        }
        
        /**
         * This method is used to add the WMI Data DataObject to a Master HashTable 
         * With key of this table as CLASSID_INDEX_PROPERTYID_USERID for faster Software
         * Data retrieval.
         * @param nClassID
         * @param wmiDObj
         * @return
         */
	        public static Hashtable addWmiDOToMasterHash(int nClassID, DataObject wmiDObj) throws SyMException
		{
			String sourceMethod = "addWmiDOToMasterHash";
                
                Hashtable table = new Hashtable();
			
			try
			{
				// Only rows of the given class go in; the key joins class, INDEX, PROPERTY_ID and
				// USER_ID with underscores, for example 18_3_1801_0, and a later row with the same
				// key replaces the earlier one.
				Criteria cri = new Criteria(Column.getColumn("WMIFetchedValue", "CLASS_ID"), nClassID, QueryConstants.EQUAL);
				Iterator doIter = wmiDObj.getRows("WMIFetchedValue",cri);
				
				while(doIter.hasNext())
				{
					Row row = (Row) doIter.next();
                    table.put(nClassID + "_" + row.get("INDEX") + "_" + row.get("PROPERTY_ID") + "_" + row.get("USER_ID"), row);
						}
				
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Table generated for "+nClassID+" is : "+table);

		}
			catch(DataAccessException ex)
			{
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught sym exception in getInvObjectDO(...).", ex);
				throw new SyMException(1001, ex);
			}
			catch(Exception ex)
			{
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex);
				throw new SyMException(1001, ex);				
			}
			 return table; 
		}
	        
                /**
			 * Retrieves the value of a property for given PROPERTY_ID, CLASS_ID and INDEX from Hashtable
			 */
			public static String getPropValueForSWAndService(int nClassID, DataObject wmiDObj, int propertyID, int index, Hashtable table, int user_id)
			{
				String sourceMethod = "getPropValueForSWAndService";

				try
				{
                                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Class ID : "+nClassID+", propertyID : "+propertyID+", index : "+index);
                                        // The key must be built in the same order as in
                                        // addWmiDOToMasterHash: class, index, property, user.
                                        Row row = (Row) table.get(nClassID + "_" + index + "_" + propertyID + "_" + user_id);

					if (row != null)
					{
						String temp = (String)row.get("PROPERTY_VALUE");
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Object value for "+nClassID + "_" + index + "_" + propertyID + "_" + user_id +" is : "+temp);
						return temp;
					}
					else
					{
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Row returned was null.. So trying again.. ");
						// On a miss the table is rebuilt from wmiDObj, but only the local
						// reference is replaced; the caller's Hashtable keeps its old content. If
						// the key is still absent, row is null, the next access throws and the
						// catch returns null.
						table = addWmiDOToMasterHash(nClassID, wmiDObj);
                                                   row = (Row) table.get(nClassID + "_" + index + "_" + propertyID + "_" + user_id);
						
						String temp = (String)row.get("PROPERTY_VALUE");
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Object value for "+nClassID + "_" + index + "_" + propertyID + "_" + user_id+" is : "+temp);

					return temp;
				}
				}
				catch(Exception ex)
				{
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Exception while getting property value from WMI data : "+ex);
				}
				
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Returning null for nClassID : "+nClassID+" propertyID : "+propertyID+" index : "+index);		
				return null;
			}
		
	        /**
	    	 * Forms a row for the given invObject and populates values into it.
	    	 * @param wmiDObj
	    	 * @param nIndex
	    	 * @param nClassID
			 * @param columnIter,strTableName for InvSW and InvServices  
	    	 * @return
	    	 * @throws SyMException
	    	 */
		        public static Row createInvRowByClassIDForSWAndService(DataObject wmiDObj, int nIndex, int nClassID, Hashtable table, Iterator columnIter, String strTableName,int userID) throws SyMException
		    	{
		    		String sourceMethod = "createInvRowByClassIDForSWAndService";
		    		
		    		try
		    		{
		    			Long currTime = Long.valueOf(System.currentTimeMillis());
		    			Integer objIndexID=new Integer(nIndex);
		    			Long currTime1 = Long.valueOf(System.currentTimeMillis());		    		
		    			Row retRow = new Row(strTableName);
                                        Long currTime2 = Long.valueOf(System.currentTimeMillis());
                                        // columnIter is consumed here, so each call needs a fresh
                                        // iterator of column metadata rows.
                                        while(columnIter.hasNext())
		    			{
                            Row rowProps = (Row) columnIter.next();
	    				Integer objPropID = (Integer)rowProps.get("PROPERTY_ID");
	    				String strPropName = (String)rowProps.get("COLUMN_NAME"); 
	    				Integer objDatatype = (Integer)rowProps.get("DATATYPE"); 
	    				
	    				SyMLogger.debug(logger, sourceClass, sourceMethod, "Populating for column name : "+strPropName);				
				    Criteria cri1 = null;	    				
	    				Row rowVal = null;
	    				// Only these five class IDs are read; for any other, rowVal stays null,
	    				// the get below throws and the call ends in SyMException.
	    				if((nClassID==18) || (nClassID==31) || (nClassID==29) || (nClassID==42) || (nClassID==47))
	    				{
                                            // An empty table is filled on first use; since the
                                            // parameter is reassigned locally, the filled table is
                                            // not visible to the caller, and the next call given
                                            // the same empty table builds it again.
                                            if (table.isEmpty())
                                            {
                                                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Adding master hash table entry for class id "+nClassID);
                                                    table = addWmiDOToMasterHash(nClassID, wmiDObj);
                                                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Added entry for " + nClassID + " and the hash table is " + table);
                                            }
				   rowVal = (Row) table.get(nClassID+"_"+objIndexID+"_"+objPropID+"_"+userID);
					if(rowVal == null)
	    			    	  {
                                                   SyMLogger.warning(logger,sourceClass,sourceMethod,"XML Row is null from wmidotable for : "+ nClassID+"_"+objIndexID+"_"+objPropID+"_0..  Trying again..");
                                                   // A miss triggers one rebuild and a second lookup; a
                                                   // second miss skips the column.
                                                   table = addWmiDOToMasterHash(nClassID, wmiDObj);
					   rowVal= (Row) table.get(nClassID+"_"+objIndexID+"_"+objPropID+"_"+userID);
                                                   SyMLogger.debug(logger, sourceClass, sourceMethod, "Added entry for " + nClassID + " and the hash table during retry is " + table);
					}	    				
				    if(rowVal == null)
				    {
				    	SyMLogger.warning(logger, sourceClass, sourceMethod, "XML Row is null for : "+ nClassID+"_"+objIndexID+"_"+objPropID+"_"+" Which might be OS_Location.. Proceeding further");
				    	continue;
						}
						}
	    				// Values are converted by setColumnValueInRow as in createInvRowByClassID,
	    				// but without that method's class-specific post-processing.
	    				String strVal = (String)rowVal.get("PROPERTY_VALUE");
		    			
		    			SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI data for "+strPropName+" is : "+strVal);

		    			if(strVal != null)
		    			{
		    				retRow = setColumnValueInRow(retRow, strPropName, strVal, objPropID, objDatatype);
		    				
		    			}
		    		}
		    			SyMLogger.debug(logger, sourceClass, sourceMethod, "Formed row : {0}" , new Object[]{retRow});
		    			return retRow;
		    		}
		    		catch(Exception ex2)
		    		{
		    			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex2);
		    			throw new SyMException(1001, ex2);				
		    		}
					}		        
					 
	        /**
	    	 * Forms a row for the given invObject and populates values into it.
	    	 * @param wmiDObj
	    	 * @param nIndex
	    	 * @param nClassID
	    	 * @return
	    	 * @throws SyMException
	    	 */	        
				public static Row createInvRowByClassID(DataObject wmiDObj, int nIndex, int nClassID, Hashtable table, Iterator columnIter) throws SyMException
		    	{
		    		String sourceMethod = "createInvRowByClassID-overloaded";
		    		
		    		try
		    		{
		    			Long currTime = Long.valueOf(System.currentTimeMillis());
		    			
		    			String strTableName = InvDBUtil.getTableName(nClassID);
		    			if(strTableName == null)
		    			{
		    				return null;
		    			}
		    			Row retRow = new Row(strTableName);
		    			Long currTime1 = Long.valueOf(System.currentTimeMillis());
		    			while(columnIter.hasNext())
		    			{
                             Row rowProps = (Row) columnIter.next();
	    				Integer objPropID = (Integer)rowProps.get("PROPERTY_ID");
	    				String strPropName = (String)rowProps.get("COLUMN_NAME"); 
	    				Integer objDatatype = (Integer)rowProps.get("DATATYPE"); 
	    				
						Row rowVal = null;



				    	// Keys always use USER_ID 0, so rows of other users in the table are not
				    	// found here; the table must already be filled, as there is no rebuild on
				    	// a miss.
				    	String critStr= nClassID + "_" + nIndex + "_" + objPropID+ "_" + 0;
				    	rowVal = (Row) table.get(critStr);	    				
						

	    				if(rowVal == null)
	    				{
	    					SyMLogger.warning(logger, sourceClass, sourceMethod, "XML Row is null for criteria : "+critStr);
	    					continue;
	    				}
	    				
	    				String strVal = (String)rowVal.get("PROPERTY_VALUE");
		    			
		    			SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI data for "+strPropName+" is : "+strVal);

		    			if(strVal != null)
		    			{
		    				retRow = setColumnValueInRow(retRow, strPropName, strVal, objPropID, objDatatype);
		    				

		    				// Blank values of classes 32 and 31 become "--" only for the cache
		    				// keys below; the column was set before.
		    				if(nClassID==32 || nClassID==31)
		    				{
                                            int zeroLen = 0;

		    					if(strVal.trim().length() == zeroLen)
		    					{
		    						strVal = "--";
		    					}
		    				}
		    				// Both shared caches are fetched and written back for every non-null
		    				// value of every class, even when neither map changed. Class 32
		    				// property 3204 values and class 30 property 3005 values are mapped to
		    				// their VALUE_ID.
		    				HashMap groupsValueID = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache("InvGroupsValueID", 2);
		    				HashMap sharesValueID = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache("InvSharesValueID", 2);

							if(groupsValueID==null) {
								groupsValueID = new HashMap();
							}
							if(sharesValueID==null) {
								sharesValueID = new HashMap();
							}

		    				if(nClassID==32&&objPropID.intValue()==3204){
		    					groupsValueID.put(strVal, rowVal.get("VALUE_ID"));
		    				} else if(nClassID==30&&objPropID.intValue()==3005)
		    				{
		    					sharesValueID.put(strVal, rowVal.get("VALUE_ID"));
		    				}
		    				ApiFactoryProvider.getCacheAccessAPI().putCache("InvGroupsValueID", groupsValueID, 2);
		    				ApiFactoryProvider.getCacheAccessAPI().putCache("InvSharesValueID", sharesValueID, 2);

		    			}
	    				
	    			}

		    			// Class 20 totals come from getHardDiskSpaceInfo as in the other
		    			// createInvRowByClassID, plus percentage and GB columns;
		    			// TOTAL_RAM_MEMORY_MB is stored as an Integer here but as a Long there.
		    			if(nClassID == 20)
		    			{
		    				Long diskSize = getHardDiskSpaceInfo(wmiDObj, false, nClassID, nIndex);
		    				Long diskFreeSpace = getHardDiskSpaceInfo(wmiDObj, true, nClassID, nIndex);
		    				
		    				Long ramMemory = (Long)retRow.get("TOTAL_RAM_MEMORY");				
		    				
		    				long value1 = Math.round(diskSize/(1024*1024*1024.0));
		    				long value2 = Math.round(diskFreeSpace/(1024*1024*1024.0));				
		    				// value3 is RAM divided by 1048576 and value4 by 1073741824:
		    				// 8589934592 gives 8192 and 8.
		    				long value3 = Math.round(ramMemory/(1024*1024.0));
		    				long value4 = Math.round(ramMemory/(1024*1024*1024.0));		    				
		    				
		    				retRow.set("TOTAL_SIZE_GB", new Integer((int) value1));//No I18N
		    				retRow.set("FREE_SPACE_GB", new Integer((int) value2));//No I18N
		    				retRow.set("TOTAL_RAM_MEMORY_MB", new Integer((int) value3));//No I18N
		    				retRow.set("TOTAL_RAM_MEMORY_GB", new Integer((int) value4));//No I18N
		    				
		    				// Example: size 1000 and free 250 give 75 and 25 percent; with both
		    				// sizes 0 the 0/0 division is NaN, and Math.round turns it into 0.
		    				long diskUsedSpace = diskSize - diskFreeSpace;
		    				int diskUsedPercentage = (int) Math.round(((double)(diskUsedSpace*100)/diskSize));
		    				int diskFreePercentage = (int) Math.round(((double)(diskFreeSpace*100)/diskSize));
		    				retRow.set("DISK_USED_PERCENTAGE", Integer.valueOf(diskUsedPercentage));
		    				retRow.set("DISK_FREE_PERCENTAGE", Integer.valueOf(diskFreePercentage));
		    				retRow.set("DB_UPDATED_TIME",Long.valueOf(System.currentTimeMillis()));
		    			}	
		    			SyMLogger.debug(logger, sourceClass, sourceMethod, "Formed row : {0}", new Object[]{retRow});
		    			 
		    			return retRow;
		    		} 
		    		catch(Exception ex2)
		    		{
		    			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex2);
		    			throw new SyMException(1001, ex2);				
		    		}
				}
                
                
		    	private static Row setPhyMemDetails(Row retRow, DataObject wmiDObj) 
		    	{
		    		String sourceMethod = "setPhyMemDetails";
		    		try{				    	
		    		
		    		// MEMORY_TYPE must already be in the row as a String; a missing value throws
		    		// and the row is returned without the slot and capacity columns.
		    		String memStr= (String) retRow.get("MEMORY_TYPE");
		    		int memType = 2;
                                // condition is passed to Criteria as the comparison applied to
                                // PROPERTY_VALUE "11", switching between QueryConstants codes 1
                                // and 0 depending on whether MEMORY_TYPE is "5".
                                int condition =1;
                                if(memStr.equalsIgnoreCase("5"))
		    		{
                                    condition =0;
		    		}
		    		// A placeholder keeps memType at 2; other text must parse as an integer, or
		    		// the whole method falls into the catch.
		    		if(!memStr.equalsIgnoreCase("unknown")&&!memStr.equalsIgnoreCase("--")&&!memStr.equalsIgnoreCase("")){
		    			memType= Integer.valueOf(memStr);
		    	    }		    		
                    int noOfSlots= (Integer) retRow.get("NO_OF_SLOTS");
		    		Criteria classIDCrit= new Criteria(Column.getColumn("WMIFetchedValue", "CLASS_ID"), Integer.valueOf(27), QueryConstants.EQUAL);
                    Criteria propIDCrit= new Criteria(Column.getColumn("WMIFetchedValue", "PROPERTY_ID"), Integer.valueOf(2703), QueryConstants.EQUAL);
		    		Criteria propValCrit= new Criteria(Column.getColumn("WMIFetchedValue", "PROPERTY_VALUE"), new String("11"), condition);		    		
                    
		    		classIDCrit = classIDCrit.and(propIDCrit.and(propValCrit));
		    		// Counts class 27 rows of property 2703 that meet the value test above; the
		    		// count is taken as the number of used slots.
		    		Iterator iter = wmiDObj.getRows("WMIFetchedValue", classIDCrit);

		    		int count=0;
		    		while(iter.hasNext()){
                        Row r = (Row)iter.next();
		    			count++;
		    		}
                    int usedSlots= count;
					// Example: NO_OF_SLOTS 4 and 3 counted rows give 1 free slot.
					int freeSlots= noOfSlots-usedSlots;	
					// CAPACITY is divided by 1048576 and kept to two decimals: 16777216 gives
					// 16.0. A capacity of 0 is stored as 0.0 without formatting.
					double capacity = Double.valueOf(retRow.get("CAPACITY").toString());
					if(capacity!=0)
					{
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
                        otherSymbols.setDecimalSeparator('.');
                        otherSymbols.setGroupingSeparator(',');
                        DecimalFormat twoDForm = new DecimalFormat("#.##", otherSymbols);
						capacity = Double.valueOf(twoDForm.format(capacity/(1024*1024)));
					}
					retRow.set("CAPACITY_IN_GB", Double.valueOf(capacity));
					retRow.set("USED_SLOTS", Integer.valueOf(usedSlots));
					retRow.set("FREE_SLOTS", Integer.valueOf(freeSlots));
					return retRow;
		    		} catch(Exception ex)
		    		{
		    			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex);
		    			return retRow;
		    		}
		    	}	
		    	
		    	/**
		    	 * Returns the UserID of the corresponding index
		    	 * @param wmiDO
		    	 * @param index
		    	 * @return
		    	 */
		    	public static int getUserIDForIndex(DataObject wmiDO, int index, int classID)
		    	{
		    		String sourceMethod = "getUserIDForIndex";
		    		int userID = 0;
		    		Criteria criteria;
		    		try
		    		{
			    		userID = 0;
			    		// Takes the first row of the class at this index and returns its USER_ID,
			    		// or 0 when there is none or a DataAccessException occurs; a USER_ID whose
			    		// text is not an integer throws to the caller.
			    		criteria = new Criteria(Column.getColumn("WMIFetchedValue",
			    				"CLASS_ID"), classID,
			    				QueryConstants.EQUAL);
			    		criteria = criteria.and(new Criteria(Column
			    				.getColumn("WMIFetchedValue", "INDEX"), index,
			    				QueryConstants.EQUAL));
			    		Row row = wmiDO.getRow("WMIFetchedValue", criteria);
			    		if (row != null)
			    		{
			    			userID = Integer.valueOf(String.valueOf(row
			    					.get("USER_ID")));
			    		}
		    		}
		    		catch (DataAccessException e)
		    		{
		    			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException", e);
		    		}
		    		return userID;
		    	}
		    	
		    	public static Hashtable getUsersMappingInWmiDO(DataObject wmiDO, long resourceID)
		    	{
		    		String sourceMethod="getUsersMappingInWmiDO";
		    		Hashtable userHash = new Hashtable();
		    		SelectQuery query = new SelectQueryImpl(Table.getTable("InvSystemUsers"));
			    	Criteria criteria = new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
			    	query.setCriteria(criteria);
			    	query.addSelectColumn(new Column(null,"*"));
			    	try
			    	{
			    		SyMLogger.debug(logger, sourceClass,sourceMethod, "Query : "+RelationalAPI.getInstance().getSelectSQL(query));		    		
				    	// All InvSystemUsers rows of the computer are loaded once and handed to
				    	// getUserComponentID together with each SID.
				    	DataObject dataObject = SyMUtil.getPersistence().get(query);
			    		// Rows with USER_ID 0 are excluded; 0 is the user ID the lookups in this
			    		// class pass for data not tied to a user.
			    		Criteria wmiDataCriteria = new Criteria(Column.getColumn("WMIData", "USER_ID"), 0, QueryConstants.NOT_EQUAL);
			    		Iterator iterator = wmiDO.getRows("WMIData", wmiDataCriteria);
			    		while(iterator.hasNext())
			    		{
							Row row = (Row) iterator.next();
							SyMLogger.debug(logger, sourceClass,sourceMethod, "WMIData row : "+row);
							int user = Integer.valueOf(String.valueOf(row.get("USER_ID")));
							// Keys are Integer user IDs, and a repeated USER_ID replaces the
							// earlier mapping. Hashtable rejects null values, and
							// NullPointerException is not among the exceptions caught here.
							userHash.put(user, InvSystemUsersDataPopulator.getUserComponentID(String.valueOf(row.get("USER_SID")), dataObject));
						}
			    	} catch(DataAccessException e)
			    	{
			    		SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException : ", e);
			    	} catch (QueryConstructionException e)
			    	{
			    		SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException : ", e);
					}	
		    		return userHash;
		    	}
		    	
		    	public static ArrayList getSidsFromWmiDO(DataObject wmiDO)
		    	{
		    		String sourceMethod="getUsersMappingInWmiDO";
		    		ArrayList sidList = new ArrayList();
		    		try
		    		{
			    		// Collects USER_SID of every WMIData row with a non-zero USER_ID, in row
			    		// order; a null SID is added as the text "null".
			    		Criteria wmiDataCriteria = new Criteria(Column.getColumn("WMIData", "USER_ID"), 0, QueryConstants.NOT_EQUAL);
			    		Iterator iterator = wmiDO.getRows("WMIData", wmiDataCriteria);
			    		while(iterator.hasNext())
			    		{
							Row row = (Row) iterator.next();
							SyMLogger.debug(logger, sourceClass,sourceMethod, "WMIData row : "+row);
							sidList.add(String.valueOf(row.get("USER_SID")));
						}
		    	}
		    		catch(DataAccessException e)
		    		{
		    			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException : ", e);
		    		}	
					return sidList;
			}
			/**
			 * Public entry to the ProcessorFamily label lookup; gives "--" on no match or error.
			 */
			public static String getProcessorFamilyFromDB(String processorFamilyId)
			{
				return getProcessorFamily(processorFamilyId);
		    	}
			
		    	public static Integer getYearOfInstallation(DataObject wmidataDO)
		    	{
		    		Long yearOfInstall=0L;
		    		String sourceMethod ="getYearOfInstallation";
		    		// Same year rule as property 205 in setLongData: property 205 of class 2 at
		    		// index 1 for user 0 gives its calendar year when that lies from 2000 to the
		    		// current year, otherwise 0. Missing or non-numeric text becomes "0" and so
		    		// gives 0.
		    		String strVal =
							InvWMIDataHandler.getPropertyValueFromWMIData(2, wmidataDO, 205, 1, 0);
					if((strVal == null) || ( ((strVal != null) && (!StringUtils.isNumeric(strVal.trim()) )))) {
                                 strVal = "0"; //No I18N
                         }
			try
			{
				yearOfInstall= new Long(strVal);
				Date date = new Date(yearOfInstall.longValue());
				Calendar cobj = Calendar.getInstance();
				cobj.clear();
				cobj.setTime(date);
				Calendar cobj1 = Calendar.getInstance();
				cobj1.clear();
				cobj1.setTime(new Date(System.currentTimeMillis()));
				int releaseYr=cobj.get(Calendar.YEAR);
				if((releaseYr<=cobj1.get(Calendar.YEAR))&&(releaseYr>=2000))
				{ yearOfInstall=new Long(cobj.get(Calendar.YEAR));
				}
				else {
					yearOfInstall=new Long(0);
				}				
			} 
			catch(Exception ex)
			{
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while parsing "+strVal+" as bios release date");
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			} 
		    		// A digit string too long for a long fails the parse, and yearOfInstall keeps
		    		// its initial 0.
		    		return yearOfInstall.intValue();
		    	}
		    	/**
		    	 * Turns "" and "-" into "--"; other text, "--" included, is returned unchanged,
		    	 * and null throws.
		    	 */
		    	public static String getPropertyValue(String value){
					if(value.equalsIgnoreCase("") || value.equalsIgnoreCase("-"))
					{
						value="--";
					}
		    		return value;
		    	}
		    	/**
		    	 * Returns 0 for text that is not all digits after trimming, such as "-", "" or
		    	 * "1.5"; null throws, and so does a digit string too long for a long.
		    	 */
		    	public static Long getLongValue(String value){
                                return new Long((!StringUtils.isNumeric(value.trim()))? "0" : value.trim());
		    	}
		    	/**
		    	 * Used for property 314. Only the exact text "64" gives "64-bit"; placeholders and
		    	 * null give "Unknown", and any other value, "86" or "32" alike, gives "32-bit".
		    	 */
		    	public static String getProcessorArchitecture(String value){
					if (value ==null || value.equalsIgnoreCase("-") || value.equalsIgnoreCase("--")|| value.equalsIgnoreCase("")){
						value ="Unknown";}
					else if (value.equals("64") ){
						value ="64-bit";}
					else{						
						value ="32-bit";}
		    		return value;
		    	}
    public static JSONObject getSharesData(DataObject wmiDO, int index){
		String sourceMethod="getWMIData";
		try{
			// collect the property values of the given index
			Column indexIDColumn = Column.getColumn("WMIFetchedValue", "INDEX");
			// Filters only on INDEX, so rows of every class and user that share this index go into
			// one object.
			Criteria criteria = new Criteria(indexIDColumn, new Integer(index), QueryConstants.EQUAL);
			Iterator iterator = wmiDO.getRows("WMIFetchedValue", criteria);
			if(iterator == null){
				return null;
			}
			JSONObject data = new JSONObject();
			Row row = null;
			while(iterator.hasNext()){
				row = (Row) iterator.next();
				// Keys are PROPERTY_ID strings; org.json's put removes the key when the value is
				// null, so null values leave no entry, and a later row with the same PROPERTY_ID
				// replaces the earlier one.
				data.put(row.get("PROPERTY_ID").toString(), row.get("PROPERTY_VALUE"));
				// For property 3005 the row's VALUE_ID is added as a string; it comes from the
				// same VALUE_ID column that getSharesPermissionIterator filters
				// WMISharePermissions by.
				if(row.get("PROPERTY_ID").toString().compareTo(String.valueOf(3005))==0){
					data.put("VALUE_ID", row.get("VALUE_ID").toString());
				}
			}
			// USER_ID comes from the last row read; with no rows the object stays empty.
			if(row != null){
                    		data.put("USER_ID",row.get("USER_ID").toString());
            }
			return data;
		}
		catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", e);
		}
		// null means an exception occurred, for example on a row without PROPERTY_ID.
		return null;
	}	
    public static Iterator getSharesPermissionIterator(DataObject wmiDO, Integer valueID){
		String sourceMethod = "getSharesIterator";
		try{
			// get the data object and iterate over it
			Column valueIDColumn = Column.getColumn("WMISharePermissions", "VALUE_ID");
			Criteria criteria = new Criteria(valueIDColumn, valueID, QueryConstants.EQUAL);
			// The rows come straight from the DataObject; null is returned only after an
			// exception.
			return wmiDO.getRows("WMISharePermissions", criteria);
		}
		catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", e);	
		}
		return null;
	}
    /**
     * Same grouping as getSharesData without the VALUE_ID entry: every row at this INDEX, of any
     * class, keyed by PROPERTY_ID, plus the USER_ID of the last row.
     */
    public static JSONObject getWMIData(DataObject wmiDO, int index) {
		String sourceMethod = "getWMIData";
		try {
			Column indexIDColumn = Column.getColumn("WMIFetchedValue", "INDEX");
			Criteria criteria = new Criteria(indexIDColumn, new Integer(index), QueryConstants.EQUAL);
			Iterator iterator = wmiDO.getRows("WMIFetchedValue", criteria);
			if (iterator == null) {
				return null;
			}
			JSONObject data = new JSONObject();
			Row row = null;
			while (iterator.hasNext()) {
				row = (Row) iterator.next();
				data.put(row.get("PROPERTY_ID").toString(), row.get("PROPERTY_VALUE"));
			}
			if (row != null) {
				data.put("USER_ID", row.get("USER_ID").toString());
			}
			return data;
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", e);
		}
		return null;
	}
}
