/*
 * Holds the details of one newly created device and turns them into a JSON object with snake_case
 * keys, with the assigned user's JSON nested inside when a user is set. Callers fill the fields
 * through the setters and then call the conversion method. Nothing is validated on the way.
 */
package com.me.mdm.server.integration.zohoone;

import org.json.JSONObject;

public class DeviceCreatedIntegrationModel {

	private Long deviceId;
	private String deviceName;
	private String serialNumber;
	private String deviceType;
	private String platformType;
	private String model;
	private Integer managedStatus;
	private ZohoOneUserModel user;
	
	
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public void setPlatformType(String platformType) {
		this.platformType = platformType;
	}
	public void setModel(String model) {
		this.model = model;
	}
	
	public void setManagedStatus(Integer managedStatus) {
		this.managedStatus = managedStatus;
	}
	
	public void setUser(ZohoOneUserModel user) {
		this.user = user;
	}
	
	/**
	 * Builds a fresh object on each call, so later setter calls do not change JSON that was
	 * already returned.
	 */
	public JSONObject deviceCreatedIntegrationModelToJSONObject() {

		JSONObject deviceJSONObject = new JSONObject();
		deviceJSONObject.put("device_id", deviceId);
		deviceJSONObject.put("device_name", deviceName);
		deviceJSONObject.put("serial_number", serialNumber);
		deviceJSONObject.put("device_type", deviceType);
		deviceJSONObject.put("platform_type", platformType);
		deviceJSONObject.put("model", model);
		deviceJSONObject.put("managed_status",managedStatus);
		
		// The user key is written only when a user was set, and its content comes from the user
		// model, which picks either zuid or email.
		if (user != null) {
			deviceJSONObject.put("user", user.zohoOneUserModelToJSONObject());
		}

		return deviceJSONObject;
	}
}
