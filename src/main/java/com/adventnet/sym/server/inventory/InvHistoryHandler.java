/*
 * Builds the audit records that describe software, hardware and device changes seen during an
 * inventory scan of one computer, keyed by column-style names such as SOFTWARE_ID and
 * OPERATION_TYPE. The software and hardware builders return a JSONObject and the device builder
 * returns a Hashtable. Before an id goes into a record it is checked for being a UniqueValueHolder
 * and, if so, turned into a Long by getLongValueFromUVH, which may ask DataAccess to generate the
 * value. Every builder logs its inputs at debug level, and on any exception logs an error prefixed
 * with the computer name and rethrows it as SyMException code 1001. getRoundedString is a separate
 * helper that formats a byte count with a unit.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvHistoryHandler 
{
  /**
   * Passed as the class argument to every SyMLogger call here.
   */
  private String sourceClass = "InvHistoryHandler";
  
	/**
	 * Set only by the constructor and used only as the prefix of error log messages, so it can be
	 * any label for the computer being scanned.
	 */
	String strComputer = null;
	Logger logger = Logger.getLogger("InventoryLog");
	
	public InvHistoryHandler(String strCompName)
	{
		strComputer = strCompName;
	}
	
	/**
	 * With a Long argument this overload is chosen over the Object one, so no UniqueValueHolder
	 * check is done here; the id is stored as given.
	 */
	public JSONObject getSWAuditData(Long swID,Integer swUsageType,Long installDate,int operType)throws SyMException
	{
	  String sourceMethod = "getSWAuditData";
		try
		{
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SW ID : "+swID);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SW Usage : "+swUsageType);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Installed date : "+installDate);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Oper type : "+operType);
			
			
			JSONObject hash = new JSONObject();
			hash.put("SOFTWARE_ID",swID);
			hash.put("SW_USAGE_TYPE",swUsageType);
			hash.put("INSTALLED_DATE",installDate);
			hash.put("OPERATION_TYPE",new Integer(operType));
			
			return hash;
			
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, strComputer+" : Exception occured.",ex);
			throw new SyMException(1001, ex);
		}
	}

	public JSONObject getSWAuditData(Object swID,Integer swUsageType,Long installDate,int operType)throws SyMException
	{
	  String sourceMethod = "getSWAuditData";
		try
		{
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SW ID : "+swID);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SW Usage : "+swUsageType);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Installed date : "+installDate);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Oper type : "+operType);
			
			// The test matches on the text of the runtime class name, not instanceof, so any class
			// whose name contains UniqueValueHolder is sent to getLongValueFromUVH. A null swID
			// throws here and ends up as SyMException 1001.
			if(swID.getClass().toString().contains("UniqueValueHolder"))
			{
				swID = getLongValueFromUVH(swID,"InvSW","SOFTWARE_ID");
			}
			JSONObject hash = new JSONObject();
			hash.put("SOFTWARE_ID",swID);
			hash.put("SW_USAGE_TYPE",swUsageType);
			hash.put("INSTALLED_DATE",installDate);
			hash.put("OPERATION_TYPE",new Integer(operType));
			
			return hash;
			
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, strComputer+" : Exception occured.",ex);
			throw new SyMException(1001, ex);
		}
	}
	
	
	public JSONObject getHWAuditData(Row oldObjRow,String oldStatus,String currStatus,Row hwRow, Row newObjRow,int operationType,Row hwCompRow,String manufacturerName,HashMap<String, Double> hwSize)throws SyMException
	{
	  String sourceMethod = "getHWAuditData";
		try
		{
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Old row : "+oldObjRow);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Old Status : "+oldStatus);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Current Status : "+currStatus);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "InvHWComponent row : "+hwRow);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "New row : "+newObjRow);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Oper type : "+operationType);
			
			// Both casts expect hwRow to hold a String name and an Integer type; a null compType
			// fails on intValue or contains below and is rethrown as SyMException.
			String hwName = (String)hwRow.get("HW_NAME");			
			Integer compType = (Integer)hwRow.get("COMPONENT_TYPE");
			
			// An explicit manufacturerName wins; only when it is null is the name looked up from
			// the row's MANUFACTURER_ID.
			String mfgName = manufacturerName;
			if(mfgName==null){
				Long manufacurerID = (Long)hwRow.get("MANUFACTURER_ID");
				mfgName = InvDBUtil.getManufacturerName(manufacurerID);
			}
		 	if(mfgName==null)
		 	{
	 			mfgName = "--"; //NO I18N
		 	}
		 	// An "Unknown" manufacturer is shown the same as a missing one, so the record holds
		 	// "--" in both cases.
		 	if(mfgName.compareTo("Unknown")==0)	//NO I18N
		 	{
		 		mfgName = "--"; //NO I18N
		 	}
		 	
		 	String objType = InvDBUtil.getInvObjectName(compType);
		 	String hwDetails = null;
		 	
		 	// 3 = removed, 1 = added, 4 = newly identified; component type 22 is a device
		 	if(operationType==3)
			{
				if(compType.intValue() == 22)
				{
				  hwDetails = objType +" : "+hwName+" is DISABLED / REMOVED."; //NO I18N 
				}
				else if(InvAlertsHandler.stateChangeHWTypes.contains(compType) && hwSize!=null){
					// Sizes are appended only when both are known, with -1 meaning unknown; they
					// follow "@@@" separators, so a 500 GB disk holding a 100 GB part gives "...
					// is REMOVED.@@@500.0@@@100.0".
					if(hwSize.get("TOTAL_SIZE")!=-1 && hwSize.get("COMPONENT_SIZE")!=-1){
						hwDetails = objType +" : "+hwName+" is REMOVED."+"@@@"+hwSize.get("TOTAL_SIZE")+"@@@"+hwSize.get("COMPONENT_SIZE"); //NO I18N 
					}
					else{
						hwDetails = objType +" : "+hwName+" is REMOVED.";	//NO I18N
					}
				}
				else
				{
				  hwDetails = objType +" : "+hwName+" is REMOVED."; //NO I18N 
				}
			}
			else if(operationType==1)
			{
				if(compType.intValue() == 22)
				{
					hwDetails = objType +" : "+hwName+" is ENABLED / ADDED."; //NO I18N
				}
				else if(InvAlertsHandler.stateChangeHWTypes.contains(compType) && hwSize!=null){
					if(hwSize.get("TOTAL_SIZE")!=-1 && hwSize.get("COMPONENT_SIZE")!=-1){
						hwDetails = objType +" : "+hwName+" is ADDED."+"@@@"+hwSize.get("TOTAL_SIZE")+"@@@"+hwSize.get("COMPONENT_SIZE"); //NO I18N 
					}
					else{
						hwDetails = objType +" : "+hwName+" is ADDED.";	//NO I18N
					}
				}
				else{
					hwDetails = objType +" : "+hwName+" is ADDED."; //NO I18N
				}
			}
			else if(operationType==4)
			{
				// Newly identified components have no special device text, unlike operation types
				// 3 and 1, so type 22 falls to the plain branch.
				if(InvAlertsHandler.stateChangeHWTypes.contains(compType) && hwSize!=null){
					if(hwSize.get("TOTAL_SIZE")!=-1 && hwSize.get("COMPONENT_SIZE")!=-1){
						hwDetails = objType +" : "+hwName+" is NEWLY IDENTIFIED."+"@@@"+hwSize.get("TOTAL_SIZE")+"@@@"+hwSize.get("COMPONENT_SIZE"); //NO i18N
					}
					else{
						hwDetails = objType +" : "+hwName+" is NEWLY IDENTIFIED.";	//NO I18N
					}
				}
				else{
					hwDetails = objType +" : "+hwName+" is NEWLY IDENTIFIED."; //NO I18N
				}
			}
			
			// The component id may still be a UniqueValueHolder when the row has not yet been
			// written, so it is resolved to a Long before being stored.
			Object hwCompID = hwCompRow.get("COMPONENT_ID");
			if(hwCompID.getClass().toString().contains("UniqueValueHolder"))
			{
				hwCompID = getLongValueFromUVH((Object)hwCompRow.get("COMPONENT_ID"),"InvHWComponent","COMPONENT_ID");
			}
			
			Object hwID = hwRow.get("HW_ID");
			if(hwID.getClass().toString().contains("UniqueValueHolder"))
			{
				hwID = getLongValueFromUVH((Object)hwRow.get("HW_ID"),"InvHW","HW_ID");
			}
			
			JSONObject hash = new JSONObject();
			hash.put("HARDWARE_NAME",hwName);
			hash.put("HARDWARE_ID",hwID);
			hash.put("HARDWARE_TYPE",compType);
			hash.put("COMPONENT_DESC",hwCompRow.get("COMPONENT_DESC"));
			hash.put("COMPONENT_ID",hwCompID);
			hash.put("MANUFACTURER_NAME",mfgName);
			// Any operation type other than 1, 3 or 4 leaves hwDetails unset, and the record then
			// holds "--".
			if(hwDetails == null)
			{
			  hwDetails = "--"; //NO I18N
			}
			hash.put("HW_DETAILS",hwDetails);
			hash.put("OPERATION_TYPE",new Integer(operationType));
			
			return hash;
			
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, strComputer+" : Exception occured.",ex);
			throw new SyMException(1001, ex);
		}
	}
	
	/**
	 * Hashtable rejects null values, so a null componentId, deviceType, mfgName or deviceName
	 * throws on put and is rethrown as SyMException 1001.
	 */
	public Hashtable getDeviceAuditData(Object componentId,String deviceType,String mfgName,String deviceName,int operationType)throws SyMException
	{
	  String sourceMethod = "getDeviceAuditData";
		try
		{
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Device Name : "+deviceName);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Device type : "+deviceType);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Manufacturer : "+mfgName);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Operation type : "+operationType);
			
			
			Hashtable hash = new Hashtable();
			hash.put("COMPONENT_ID",componentId);
			hash.put("DEVICE_NAME",deviceName);
			hash.put("DEVICE_TYPE",deviceType);
			hash.put("MANUFACTURER_NAME",mfgName);
			hash.put("OPERATION_TYPE",new Integer(operationType));
			
			return hash;
			
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, strComputer+" : Exception occured.",ex);
			throw new SyMException(1001, ex);
		}
	}

	
	/**
	 * range is how many units above bytes temp already is: 0 for bytes, 1 for KB, 2 for MB. For
	 * 1536 with range 0 the loop stops at 1024^1, giving 1.5 and "1.5 KB"; the same 1536 with
	 * range 1 gives "1.5 MB".
	 */
	public String getRoundedString(Long temp,int range)
	{
		int localRange=0;
		long value = temp.longValue();
		double dvalue=value;
		// Checks the largest power first so the biggest fitting unit wins; when no power fits, the
		// loop ends with localRange at 0.
		for(localRange=3;localRange>=1;localRange--){
			if(value >= Math.pow(1024,localRange)){
			   dvalue = value/Math.pow(1024,localRange);
			   // Rounds to one decimal by scaling by ten, so 1126 bytes becomes 1.0996 and then
			   // 1.1.
			   long lvalue = Math.round(dvalue*10);
			   dvalue = lvalue / 10d;
			   break;
			}
		}
		// Below 1024 no division happens and dvalue keeps the value. So 500 with range 0 gives "500.0 B". A
		// sum above 3 gives "NA".
		localRange=localRange + range;
		
		// Values at or above 1024^3 stay in GB even when huge; for example 3072 GB prints as
		// "3072.0 GB".
		if(localRange==3){
			return Double.toString(dvalue)+" GB";	//NO I18N
		}
		else if(localRange==2){
			return Double.toString(dvalue)+" MB";	//NO I18N
		}
		else if(localRange==1){
			return Double.toString(dvalue)+" KB";	//NO I18N
		}
		else if(localRange==0){
			return Double.toString(dvalue)+" B";	//NO I18N
		}
		
		return "NA"; //NO I18N
			
	}
	
	/**
	 * SOFTWARE_ID is resolved from a UniqueValueHolder the same way as in the Object overload. The
	 * usage and installed-date fields come from the installed row, and the name and family come
	 * from the software row.
	 */
	public JSONObject getSWAuditData(Row swRow,Row swInstalledRow,int operType)throws SyMException
	{
	  String sourceMethod = "getSWAuditData";
		try
		{
			SyMLogger.debug(logger, sourceClass, sourceMethod, "SW Row : "+swRow);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "swInstalledRow : "+swInstalledRow);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Oper type : "+operType);
			
			Object swID = swRow.get("SOFTWARE_ID");
			if(swID.getClass().toString().contains("UniqueValueHolder"))
			{
				swID = getLongValueFromUVH(swID,"InvSW","SOFTWARE_ID");
			}
			
			JSONObject hash = new JSONObject();
			hash.put("OPERATION_TYPE",new Integer(operType));
			hash.put("SW_FAMILY",swRow.get("SW_FAMILY"));
			hash.put("SOFTWARE_ID",swID);
			hash.put("SW_USAGE_ID",swInstalledRow.get("SW_USAGE_ID"));
			hash.put("INSTALLED_DATE",swInstalledRow.get("INSTALLED_DATE"));
			hash.put("SOFTWARE_NAME",swRow.get("SOFTWARE_NAME"));
			
			return hash;
			
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, strComputer+" : Exception occured.",ex);
			throw new SyMException(1001, ex);
		}
	}
	
	/**
	 * Returns the holder's value if it has one; otherwise it sets the holder into a fresh row of
	 * tableName and lets DataAccess.generateValues fill the column. Callers must pass an object
	 * that really is a UniqueValueHolder, since the cast is unchecked until run time.
	 */
	public Long getLongValueFromUVH(Object obj,String tableName,String columnName) throws Exception
	{
		Long longValue = null;
		try
		{
			UniqueValueHolder uvh = (UniqueValueHolder) obj;
			if(uvh.getValue()!=null)
			{
				// The value is cast to Long, so this only suits columns whose generated values are
				// Long.
				longValue = (Long)uvh.getValue();
			}
			else
			{
				// The row is used only to get a value generated, and is never added to the
				// database here.
				Row row = new Row(tableName);
				row.set(columnName, uvh);
				DataAccess.generateValues(row);
				longValue = (Long)row.get(columnName);
			}
		}
		catch(Exception e)
		{
		  // Failures are logged and rethrown as SyMException 1001, so the caller's catch wraps
		  // this exception a second time.
		  SyMLogger.error(logger, sourceClass, "getLongValueFromUVH", strComputer+" : Exception occured.",e);
		  throw new SyMException(1001, e);
		}
		return longValue;
	}
}
