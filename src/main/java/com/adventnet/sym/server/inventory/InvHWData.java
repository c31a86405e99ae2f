/*
 * Holds one hardware item's parsed name, device ID, manufacturer name and manufacturer ID, filled
 * from a JSON scan record by setInvHWData through a manufacturer lookup bound to the scan data
 * store given at construction.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.sym.server.inventory.InvQueueData.InvManufacturerUtil;

import org.json.JSONObject;

public class InvHWData {
	
	String hardwareName;
	String deviceId;
	String strMfgName;
	Object manufacturerId;
	int hwType;
	private int propertyID;
	InvManufacturerUtil invManufacturerUtil;
	
	 public InvHWData(ProcessedScanDataStore processedScanDataStore)
     {
		 invManufacturerUtil = new InvManufacturerUtil(processedScanDataStore);  
     }
	
	 /**
	  * The steps depend on each other in order: hwType selects the manufacturer property ID, that
	  * ID selects which name is read from the JSON, and that name is resolved to a manufacturer
	  * ID.
	  */
	 public void setInvHWData(JSONObject hardwareData,int hwType){
		 this.hwType = hwType;
		 hardwareName = InventoryDataHandler.getHWName(hardwareData,hwType);
		 deviceId = InventoryDataHandler.getDeviceID(hardwareData,hwType);
		 propertyID = InvObject.getManufacturerPropertyID(hwType);
         strMfgName = InventoryDataHandler.getManufacturerName(hardwareData,propertyID);
         manufacturerId = invManufacturerUtil.getManufacturerID(strMfgName);
	 }
}
