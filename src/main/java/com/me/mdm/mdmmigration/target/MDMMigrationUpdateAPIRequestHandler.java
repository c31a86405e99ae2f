/*
 * Handles a POST that updates migration data. The request goes to MDMMigrationUtil as JSON, and
 * the result comes back under "RESPONSE" with a status of 200.
 */
package com.me.mdm.mdmmigration.target;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.mdmmigration.MDMMigrationUtil;

import org.json.JSONObject;

public class MDMMigrationUpdateAPIRequestHandler extends ApiRequestHandler {
	@Override
	public Object doPost(APIRequest apiRequest) throws APIHTTPException {
		try {
			JSONObject responseDetails = new JSONObject();
			responseDetails.put("status", 200);
			MDMMigrationUtil MDMMigrationUtil = new MDMMigrationUtil();
			JSONObject response = MDMMigrationUtil.updateMigrationDataForRequest(apiRequest.toJSONObject());
			responseDetails.put("RESPONSE", response);

			return responseDetails;
		} catch (Exception ex) {
			// An APIHTTPException from the update keeps its own error. Any other exception becomes
			// the generic COM0004 error.
			if (ex instanceof APIHTTPException) {
				throw (APIHTTPException) ex;
			}
			throw new APIHTTPException("COM0004");
		}
	}
}
