/*
 * Wraps an action string and a list of created-device models into one JSON object, converting each
 * device in list order into the devices array.
 */
package com.me.mdm.server.integration.zohoone;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceObjectCreationIntegrationModel {

	private String action;
	private List<DeviceCreatedIntegrationModel> devicesList;
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setDevicesList(List<DeviceCreatedIntegrationModel> devicesList) {
		this.devicesList = devicesList;
	}
	
	/**
	 * setDevicesList must be called with a non-null list first, because the loop dereferences it;
	 * an empty list yields an empty array.
	 */
	public JSONArray devicesListToJSONArray(){
		
		JSONArray devicesListJSONArr = new JSONArray();
		
		for(DeviceCreatedIntegrationModel deviceCreatedIntegrationModelObj : devicesList){
			devicesListJSONArr.put(deviceCreatedIntegrationModelObj.deviceCreatedIntegrationModelToJSONObject());
		}
		
		return devicesListJSONArr;
	}

	public JSONObject resourceObjectCreationIntegrationModelToJSONObject() {

		JSONObject resourceObjectJSONObject = new JSONObject();
		resourceObjectJSONObject.put("action", action);
		resourceObjectJSONObject.put("devices", devicesListToJSONArray());

		return resourceObjectJSONObject;
	}
}
