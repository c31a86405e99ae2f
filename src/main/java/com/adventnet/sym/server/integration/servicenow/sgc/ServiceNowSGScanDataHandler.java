/*
 * Turns inventory data into a JSON array of added or updated records, copies a set of shared
 * properties into each record, and lets a property handler transform it, gathering any extra
 * records the handler emits.
 */
package com.adventnet.sym.server.integration.servicenow.sgc;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowInvPropertyHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNowSGScanDataHandler {

	public static JSONArray constructAddedUpdatedData(String templateName, final DataObject invDataObj, final JSONObject invJsonObj, final HashMap commonProps, final int queueDataType) {
	    final JSONArray jsonArray = ServiceNowInvPropertyHandler.getAddedUpdatedData(templateName, invDataObj, invJsonObj, queueDataType);
		transformAndAppendCommonParams(templateName, jsonArray, commonProps);
		return jsonArray;
	}

	private static void transformAndAppendCommonParams(String templateName, JSONArray jsonArray, HashMap<String, String> commonProps) {
		if (jsonArray != null) {
			JSONArray additionalEntries = new JSONArray();
			jsonArray.forEach(jsonObj -> {
				final JSONObject jsonObject = (JSONObject) jsonObj;
				commonProps.forEach(jsonObject::put);
				ServiceNowInvPropertyHandler.transformProperties(templateName, jsonObject, additionalEntries);
			});
			// Extra records are appended only after the loop, so they get neither commonProps nor
			// the transform; a null array is left alone and returned as null.
			jsonArray.putAll(additionalEntries);
		}
	}
}
