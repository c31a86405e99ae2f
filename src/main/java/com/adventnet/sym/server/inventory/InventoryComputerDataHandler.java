/*
 * Fills derived columns of a computer Row from the inventory JSON held by an
 * InventoryBasePopulator, which setInventoryBasePopulator must supply before either row method is
 * called. setDiffComputerRow reads each section through InventoryDataHandler's normalising
 * helpers. setFullComputerRow expects each section as an array and uses its first element. Both
 * methods round disk and RAM byte totals into GB/MB columns and set computer type, asset tag,
 * installation year, service tag, manufacturer and description. Static helpers do the summing and
 * parsing. Exceptions are logged, and the row comes back with whatever columns were set before the
 * failure.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryComputerDataHandler {
	
	/**
	 * Shared instance, created lazily by getInstance on first call.
	 */
	public static InventoryComputerDataHandler inventoryComputerDataHandler = null;
	private static String sourceClass = "InventoryComputerDataHandler";
	private static Logger logger = Logger.getLogger("InventoryLog");
	private InventoryBasePopulator inventoryBasePopulator=null;	

	/**
	 * Once a non-null populator is stored, later calls leave it unchanged. A call passing null
	 * leaves the field open for a later non-null value.
	 */
	public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator) {
		if (this.inventoryBasePopulator == null) {
			this.inventoryBasePopulator = inventoryBasePopulator;
		}
	}

	public static InventoryComputerDataHandler getInstance()
	{
		if (inventoryComputerDataHandler == null) {
			inventoryComputerDataHandler = new InventoryComputerDataHandler();
		}
		return inventoryComputerDataHandler;
	}
	
	
	public Row setDiffComputerRow(JSONObject computerData,Row computerRow, Long resourceId,Object osType){
		try{						
			JSONObject logDiskObj =  inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONObject(Integer.toString(4));
			JSONArray logDiskArray = InventoryDataHandler.getJSONArray(logDiskObj);
					
			// If the section is absent, the four size columns keep whatever values the row already
			// had.
			if (logDiskArray != null ) {
				
				Long diskSize 			= getHardDiskSpaceInfo(logDiskArray, false);
	 			Long diskFreeSpace 		= getHardDiskSpaceInfo(logDiskArray, true);	
					 			
	 			// TOTAL_RAM_MEMORY must already be in the row as a Long. Example: RAM 8589934592
	 			// gives 8192 MB and 8 GB. A disk total of 1610612736 divides to 1.5 and Math.round
	 			// makes it 2 GB.
	 			Long ramMemory			= (Long)computerRow.get("TOTAL_RAM_MEMORY");
	 			
	 			
	 			long value1 = Math.round(diskSize.longValue() / (1024.0*1024.0*1024.0));
	 			long value2 = Math.round(diskFreeSpace.longValue() / (1024.0*1024.0*1024.0));
	 			long value3 = Math.round(ramMemory.longValue() / (1024.0*1024.0));
	 			long value4 = Math.round(ramMemory.longValue() / (1024.0*1024.0*1024.0));
	 			
	 			computerRow.set("TOTAL_SIZE_GB", new Integer((int)value1));
	 			computerRow.set("FREE_SPACE_GB", new Integer((int)value2));
	 			computerRow.set("TOTAL_RAM_MEMORY_MB", new Integer((int)value3));
	 			computerRow.set("TOTAL_RAM_MEMORY_GB",new Integer((int)value4));
				
			}
			
			JSONObject sysEncObj = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONObject(Integer.toString(24));
			sysEncObj =  InventoryDataHandler.getJSONObject(sysEncObj);
			if (sysEncObj != null ) {
				computerRow.set("COMPUTER_TYPE",getComputerType(sysEncObj));
				computerRow.set("ASSET_TAG", InventoryDataHandler.getValueFromJSONObject(sysEncObj, 2402));
			}
			
			JSONObject biosObj = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONObject(Integer.toString(2));
			biosObj = InventoryDataHandler.getJSONObject(biosObj);
			if (biosObj != null ) {
				computerRow.set("YEAR_OF_INSTALLATION", getYearOfInstallation(biosObj));
			}
			
			computerRow.set("COMPUTER_ID",resourceId);
			
			JSONObject osObj = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONObject(Integer.toString(1));
			osObj = InventoryDataHandler.getJSONObject(osObj);
			
			// osType goes through String.valueOf first, so Integer 2 and the string "2" both
			// match. A non-numeric osType throws here, and the catch leaves MANUFACTURER_ID and
			// DESCRIPTION unset. With osType 2 and no OS section, no service tag is set in this
			// variant.
			if (Integer.valueOf(String.valueOf(osType)) == 2) {
				if (osObj != null) {
					computerRow.set("SERVICETAG",InventoryDataHandler.getValueFromJSONObject(osObj, 109));
				}
			}else if (biosObj != null) {
				computerRow.set("SERVICETAG",InventoryDataHandler.getValueFromJSONObject(biosObj, 206));	
			}
			// Manufacturer is looked up only when computerData is present. The full variant calls
			// the lookup unconditionally.
			if (computerData != null) {
				computerRow.set("MANUFACTURER_ID", inventoryBasePopulator.getInventoryDataHandler().getManufacturerID(computerData, 20));
			}
			if (osObj != null) {
				computerRow.set("DESCRIPTION", InventoryDataHandler.getValueFromJSONObject(osObj, 112));
			}	
						
		}
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass,"setComputerData", "Exception occured",  e);
		}
		return computerRow;
		
	}	
	
	public Row setFullComputerRow(JSONObject computerData,Row computerRow, Long resourceId,Object osType){
		try{						
			// optJSONArray returns null when the key is absent or not an array, so this variant
			// skips sections that come as single objects.
			JSONArray logDiskArray = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONArray(Integer.toString(4));
			if (logDiskArray != null) {
				
				Long diskSize 			= getHardDiskSpaceInfo(logDiskArray, false);
	 			Long diskFreeSpace 		= getHardDiskSpaceInfo(logDiskArray, true);	
					 			
	 			Long ramMemory			= (Long)computerRow.get("TOTAL_RAM_MEMORY");
	 			
	 			
	 			long value1 = Math.round(diskSize.longValue() / (1024.0*1024.0*1024.0));
	 			long value2 = Math.round(diskFreeSpace.longValue() / (1024.0*1024.0*1024.0));
	 			long value3 = Math.round(ramMemory.longValue() / (1024.0*1024.0));
	 			long value4 = Math.round(ramMemory.longValue() / (1024.0*1024.0*1024.0));
	 			
	 			computerRow.set("TOTAL_SIZE_GB", new Integer((int)value1));
	 			computerRow.set("FREE_SPACE_GB", new Integer((int)value2));
	 			computerRow.set("TOTAL_RAM_MEMORY_MB", new Integer((int)value3));
	 			computerRow.set("TOTAL_RAM_MEMORY_GB",new Integer((int)value4));
				
			}
			
			JSONArray sysEncArr = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONArray(Integer.toString(24));
			JSONObject sysEncObj = null;
			if (sysEncArr != null   ) {
				// Only the first element is used. An empty array makes getJSONObject(0) throw,
				// which abandons the remaining columns.
				sysEncObj =  sysEncArr.getJSONObject(0);
				computerRow.set("COMPUTER_TYPE",getComputerType(sysEncObj));
				computerRow.set("ASSET_TAG", InventoryDataHandler.getValueFromJSONObject(sysEncObj, 2402));
			}
			
			JSONArray biosArray = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONArray(Integer.toString(2));
			JSONObject biosObj = biosArray !=null ? biosArray.getJSONObject(0) : null;
			if (biosObj != null  ) {
				computerRow.set("YEAR_OF_INSTALLATION", getYearOfInstallation(biosObj));
			}
			
			computerRow.set("COMPUTER_ID",resourceId);
			
			JSONArray osArray = inventoryBasePopulator.getInventoryDataPopulator().getInventoryData().optJSONArray(Integer.toString(1));
			JSONObject osObj = osArray !=null ? osArray.getJSONObject(0) : null;
			
			// Unlike the diff variant, osType 2 with no OS section falls back to the BIOS service
			// tag.
			if (Integer.valueOf(String.valueOf(osType)) == 2 && 
					osObj!=null) {
					computerRow.set("SERVICETAG",InventoryDataHandler.getValueFromJSONObject(osObj, 109));
			}else if (biosObj != null) {
				computerRow.set("SERVICETAG",InventoryDataHandler.getValueFromJSONObject(biosObj, 206));	
			}
			computerRow.set("MANUFACTURER_ID", inventoryBasePopulator.getInventoryDataHandler().getManufacturerID(computerData, 20));
			if (osObj != null) {
				computerRow.set("DESCRIPTION", InventoryDataHandler.getValueFromJSONObject(osObj, 112));
			}	
						
		}
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass,"setComputerData", "Exception occured",  e);
		}
		return computerRow;
	}	

	/**
	 * Sums only disks whose key "411" value, as a string, equals hdDeviceId. A disk without that
	 * key throws a JSONException, which ends the loop and returns the partial sum. Values count
	 * only when StringUtils.isNumeric accepts them after trimming, which means digits only, so
	 * "-5" and "1.5" are skipped.
	 */
	public static Long getHardDiskSpaceInfo(JSONArray logicalDiskArray, boolean isFreeSpace,String hdDeviceId) {
			
		long hdSize = 0;
		int property = 0;
		if(isFreeSpace){
			property = 407;
		}else{
			property = 406;
		}
		
		try {		
			if(logicalDiskArray!=null){	    		
				int nIndex = logicalDiskArray.length();
			 	for (int i=0; i<nIndex; i++) {
			 		JSONObject logicalDisk = logicalDiskArray.getJSONObject(i);
			 		Object type = logicalDisk.opt(Integer.toString(403));
			 		String mappedHDId = logicalDisk.get(Integer.toString(411)).toString();
			 		if(hdDeviceId.equals(mappedHDId)){
			 			// Type matching is case-insensitive against four values. Example: disks
			 			// typed "3" with 100 and "5" with 50 give 100, because "5" is excluded.
			 			if(type != null && (type.toString().equalsIgnoreCase("2") || type.toString().equalsIgnoreCase("3") || type.toString().equalsIgnoreCase("primary") || type.toString().equalsIgnoreCase("logical"))){//Sum of all fixed driver size.	 			
			 	 			Object strSize = null;
			 				try{
			 					strSize  = logicalDisk.opt(Integer.toString(property));
				 				if(strSize != null && StringUtils.isNumeric(strSize.toString().trim())){				 				
				 					SyMLogger.debug(logger, sourceClass, "getHardDiskSpaceInfo", "Size of harddisk : " + strSize); 
				 					
				 					Long lsize = new Long(strSize.toString().trim());
				 					hdSize += lsize.longValue();
				 				}
			 				}catch(Exception ex){
			 					SyMLogger.error(logger, sourceClass, "getHardDiskSpaceInfo", "Exception occured", ex);
			 				}
			 				SyMLogger.debug(logger, sourceClass, "getHardDiskSpaceInfo", "Harddisk size in Agent data (INDEX = "+(i+1)+") : " + strSize); 
			 		
			 			}
			 		}
				} 
			}
		} catch(JSONException e) {
			SyMLogger.error(logger, sourceClass, "getHardDiskSpaceInfo", "JSONException occured",  e);
		}
		catch(Exception e) {		
				SyMLogger.error(logger, sourceClass, "getHardDiskSpaceInfo", "Exception occured",  e);
		}
		return new Long(hdSize);
	}
	
	
	/**
	 * Same type filter as the overload above but with no device filter. optLong defaults to 0, so
	 * a missing or unparseable size adds nothing.
	 */
	public static Long getHardDiskSpaceInfo(JSONArray logicalDiskArray, boolean isFreeSpace) {		
			
		long hdSize = 0;
		int property = 0;
		if(isFreeSpace){
			property = 407;
		}else{
			property = 406;
		}
		
		try {		
			if(logicalDiskArray!=null){	    		
				int nIndex = logicalDiskArray.length();
				 for (int i=0; i<nIndex; i++) {
				 	JSONObject logicalDisk = logicalDiskArray.getJSONObject(i);
				 	Object type = logicalDisk.opt(Integer.toString(403));
				 	if(type != null && (type.toString().equalsIgnoreCase("2") || type.toString().equalsIgnoreCase("3") || type.toString().equalsIgnoreCase("primary") || type.toString().equalsIgnoreCase("logical"))){//Sum of all fixed driver size.	 			
				 	 	try{
				 			Long strSize = logicalDisk.optLong(Integer.toString(property),0);			 							 				
				 			SyMLogger.debug(logger, sourceClass, "getHardDiskSpaceInfo", "Size of harddisk : " + strSize); 
				 					
				 			hdSize += strSize.longValue();
				 			}
				 		catch(Exception ex){
				 			SyMLogger.error(logger, sourceClass, "getHardDiskSpaceInfo", "Exception occured", ex);
				 		}
				 	}
				} 
			}
		} catch(JSONException e) {
			SyMLogger.error(logger, sourceClass, "getHardDiskSpaceInfo", "JSONException occured",  e);
		}
		catch(Exception e) {		
			SyMLogger.error(logger, sourceClass, "getHardDiskSpaceInfo", "Exception occured",  e);
		}
			return new Long(hdSize);
	}
	
	/**
	 * Returns 2 when the value is "-" or "--" or when parsing fails, including a null value.
	 * Example: "10" gives 10, while "abc" logs a warning and gives 2.
	 */
	public static Integer getComputerType(JSONObject inventoryData) {
		String sourceMethod = "getComputerType";
		Integer computerType = new Integer(2);
		try {
			Object strVal = InventoryDataHandler.getValueFromJSONObject(inventoryData, 2401);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Computer Type : " + strVal);
			computerType = strVal.toString().equalsIgnoreCase("-") ||  strVal.toString().equalsIgnoreCase("--")?2:Integer.parseInt(strVal.toString());			
		}
		catch(Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting Computer type. Exception : " +ex);				
		}
		return computerType;
	}
	
	/**
	 * The BIOS value is read as epoch milliseconds, and a null or non-numeric value is replaced by
	 * "0". The year comes from a Calendar in the default time zone, and either branch yields the
	 * calendar year of the parsed timestamp. A digit string too long for a long throws in
	 * parseLong and returns 0.
	 */
	public static Integer getYearOfInstallation(JSONObject inventoryData) {		
		Long yearOfInstall = 0L;
		String sourceMethod = "getYearOfInstallation";
		Object strVal = "0";
		try {
			strVal = InventoryDataHandler.getValueFromJSONObject(inventoryData, 205);
			if (strVal == null || !StringUtils.isNumeric(strVal.toString().trim())) {
				strVal = "0";
			}
			yearOfInstall = Long.parseLong(strVal.toString().trim());
			final Date date= new Date(yearOfInstall);
			Calendar cobj = Calendar.getInstance();
			cobj.clear();
			cobj.setTime(date);
			Calendar cobj1=Calendar.getInstance();
			cobj1.clear();
			cobj1.setTime(new Date(System.currentTimeMillis()));			
			int releaseYr= cobj.get(Calendar.YEAR);
			if(releaseYr <= cobj1.get(Calendar.YEAR) && releaseYr >= 2000) {
				yearOfInstall = new Long(cobj.get(Calendar.YEAR));
			}
			else {
				yearOfInstall=new Long(releaseYr);
			}
		}
		catch(Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while parsing "+strVal+" as bios release date");				
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
		}
		return yearOfInstall.intValue();
	}

}
