/*
 * Works like the creation wrapper but for updated devices: an action string and a list of update
 * models become one object whose devices array keeps the list order.
 */
package com.me.mdm.server.integration.zohoone;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceObjectUpdationIntegrationModel {

	private String action;
	private List<DeviceUpdatedIntegrationModel> devicesList;
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setDevicesList(List<DeviceUpdatedIntegrationModel> devicesList) {
		this.devicesList = devicesList;
	}
	
	/**
	 * The list must be set before conversion, because a null list fails in the for-each loop; each
	 * element contributes only its id, name and optional user.
	 */
	public JSONArray devicesListToJSONArray(){
		
		JSONArray devicesListJSONArr = new JSONArray();
		
		for(DeviceUpdatedIntegrationModel deviceUpdatedIntegrationModelObj : devicesList){
			devicesListJSONArr.put(deviceUpdatedIntegrationModelObj.deviceUpdatedIntegrationModelToJSONObject());
		}
		
		return devicesListJSONArr;
	}

	public JSONObject resourceObjectUpdationIntegrationModelToJSONObject() {

		JSONObject resourceObjectJSONObject = new JSONObject();
		resourceObjectJSONObject.put("action", action);
		resourceObjectJSONObject.put("devices", devicesListToJSONArray());

		return resourceObjectJSONObject;
	}
}
