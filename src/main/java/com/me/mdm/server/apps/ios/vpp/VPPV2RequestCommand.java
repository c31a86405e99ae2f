/*
 * Builds the JSON body of a V2 VPP request by adding keys to one JSONObject, which getRequestJSON
 * returns as the same instance each time.
 */
package com.me.mdm.server.apps.ios.vpp;

import org.json.JSONArray;
import org.json.JSONObject;

public class VPPV2RequestCommand {

	public JSONObject commandJson = new JSONObject();

	public JSONObject getRequestJSON() {
		return commandJson;
	}

	public void setMDMInfo(JSONObject mdmInfo) {
		getRequestJSON().put("mdmInfo", mdmInfo);
	}

	/**
	 * serialNumbers and clientUserIds are written only alongside a non-empty assets array; null or
	 * empty arrays add no key.
	 */
	public void setAssetsAssociationInfo(JSONArray assetsArray, JSONArray serialNumbersArray, JSONArray clientUserIdsArray) {
		if (assetsArray != null && assetsArray.length() > 0) {
			getRequestJSON().put("assets", assetsArray);

			if (serialNumbersArray != null && serialNumbersArray.length() > 0) {
				getRequestJSON().put("serialNumbers", serialNumbersArray);
			}
			if (clientUserIdsArray != null && clientUserIdsArray.length() > 0) {
				getRequestJSON().put("clientUserIds", clientUserIdsArray);
			}
		}
	}

	public void setVppUserData(JSONArray users) {
		if (users != null && users.length() > 0) {
			getRequestJSON().put("users", users);
		}
	}

}
