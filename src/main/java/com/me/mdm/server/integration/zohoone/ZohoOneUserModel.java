/*
 * Identifies a device's user in the integration payloads.
 */
package com.me.mdm.server.integration.zohoone;

import org.json.JSONObject;

public class ZohoOneUserModel {

	private String emailId;
	private Long zuid;
	
	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}
	public void setZuid(Long zuid) {
		this.zuid = zuid;
	}
	
	public JSONObject zohoOneUserModelToJSONObject(){
		
		JSONObject userModelJSONObject = new JSONObject();
		
		// The zuid wins when both are set, so at most one key is written; when neither is set, the
		// object stays empty.
		if(zuid != null){
			userModelJSONObject.put("zuid", zuid);
		}
		else if(emailId != null){
			userModelJSONObject.put("email_id", emailId);
		}
		
		return userModelJSONObject;
	}
}
