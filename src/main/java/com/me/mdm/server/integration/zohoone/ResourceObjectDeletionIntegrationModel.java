/*
 * Pairs an action string with a single device id and emits them as a two-key JSON object, while
 * the creation and update wrappers carry device lists.
 */
package com.me.mdm.server.integration.zohoone;

import org.json.JSONObject;

public class ResourceObjectDeletionIntegrationModel {

	private String action;
	private Long deviceId;
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
	
	public JSONObject resourceObjectDeletionIntegrationModelToJSONObject() {

		JSONObject resourceObjectJSONObject = new JSONObject();
		resourceObjectJSONObject.put("action", action);
		resourceObjectJSONObject.put("device_id", deviceId);

		return resourceObjectJSONObject;
	}
}
