/*
 * Converts an iOS eSIM policy to API JSON by taking the default conversion and adding the eSIM
 * server URL under its configured alias.
 */
package com.me.mdm.server.profiles.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.api.error.APIHTTPException;

import java.util.logging.Level;

import org.json.JSONArray;

public class IOSESIMPolicyConfigHandler extends DefaultConfigHandler {

	@Override
	public JSONArray DOToAPIJSON(DataObject dataObject, String configName) throws APIHTTPException {
		JSONArray response = null;
		try {
			response = super.DOToAPIJSON(dataObject, configName);
			Row serverURLRow = dataObject.getRow("IOSESIMServerDetails");
			if (serverURLRow != null) {
				// The URL goes into the first converted object, keyed by the alias defined for the
				// column.
				response.optJSONObject(0).put(getDetailsForColName(configName, "ESIM_SERVER_URL").optString("alias"), (String) serverURLRow.get("ESIM_SERVER_URL"));
			}
		} catch (Exception e) {
			// Any failure, including one from the default conversion, is logged and rethrown as a
			// COM0004 API error.
			logger.log(Level.SEVERE, "exception in IOSESIMPolicyConfigHandler", e);
			throw new APIHTTPException("COM0004");
		}
		return response;
	}
}
