/*
 * Returns the migration summary the facade builds from the request JSON, under RESPONSE with
 * status 200.
 */
package com.me.mdm.api.mdmmigration;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;

import java.util.logging.Level;

import org.json.JSONObject;

import server.com.me.mdm.server.mdmmigration.MigrationServicesFacade;

public class MigrationSummaryAPIRequestHandler extends ApiRequestHandler {

	@Override
	public Object doGet(APIRequest apiRequest) throws APIHTTPException {
		try {
			JSONObject response = new JSONObject();
			response.put("status", 200);
			// Set first so the key is in place before the request is converted to JSON.
			apiRequest.urlStartKey="summary";
			response.put("RESPONSE",new MigrationServicesFacade().getMigrationSummary(apiRequest.toJSONObject()));
			return response;
		} catch (APIHTTPException e) {
			logger.log(Level.SEVERE, "Exception while MigrationSummaryAPIRequestHandler", e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while MigrationSummaryAPIRequestHandler", e.getMessage());
			throw new APIHTTPException("COM0004");
		}
	}
}
