package com.adventnet.sym.server.inventory;

import com.adventnet.sym.server.inventory.InvQueueData.InvManufacturerUtil;

import org.json.JSONObject;

/**
 * Model class for keep inventory required data. To decrease the method parameters.
 */
public class InvDeviceDriverData {
	/**
	 * These stay null until setInvDeviceDriverData is called.
	 */
	String deviceName;
	Object manufacturerID;
	Long deviceTypeId;
	String deviceInstanceId;
	private InvDeviceTypeUtil invDeviceTypeUtil;
	private InvManufacturerUtil invManufacturerUtil;
	/**
	 * Constructor.
	 * @param processedScanDataStore
	 */
	public InvDeviceDriverData(ProcessedScanDataStore processedScanDataStore) {
		// Both helpers share the store, so rows they add go into the same pending data objects.
		invDeviceTypeUtil = new InvDeviceTypeUtil(processedScanDataStore);
		invManufacturerUtil = new InvManufacturerUtil(processedScanDataStore);
	}
	/**
	 * Set the DeviceDriver data from JSONObject.
	 * @param deviceData
	 */
	public void setInvDeviceDriverData(JSONObject deviceData) {
		deviceName = InventoryDataHandler.getValueFromJSONObject(deviceData,4202);
		manufacturerID = invManufacturerUtil.getManufacturerID(deviceData, 42);
		// May add a new InvDeviceType row to the store's pending additions as a side effect.
		deviceTypeId = invDeviceTypeUtil.getDeviceTypeId(deviceData);
		deviceInstanceId = InventoryDataHandler.getValueFromJSONObject(deviceData,4201);
	}
}
