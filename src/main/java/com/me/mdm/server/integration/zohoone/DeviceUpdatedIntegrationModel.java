/*
 * Holds the id, name and assigned user of an updated device and converts them into a JSON object
 * for the update payload.
 */
package com.me.mdm.server.integration.zohoone;

import org.json.JSONObject;

public class DeviceUpdatedIntegrationModel {

	private Long deviceId;
	private String deviceName;
	private ZohoOneUserModel user;
	
	
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public void setUser(ZohoOneUserModel user) {
		this.user = user;
	}
	
	public JSONObject deviceUpdatedIntegrationModelToJSONObject() {

		JSONObject deviceJSONObject = new JSONObject();
		deviceJSONObject.put("device_id", deviceId);
		deviceJSONObject.put("device_name", deviceName);
		
		// Without a user, the payload has no user key at all.
		if (user != null) {
			deviceJSONObject.put("user", user.zohoOneUserModelToJSONObject());
		}

		return deviceJSONObject;
	}
}
