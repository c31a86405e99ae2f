/*
 * Returns the organizations the migration facade gathers from the request JSON, wrapped with a
 * status of 200 under the RESPONSE key.
 */
package com.me.mdm.api.mdmmigration;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;

import java.util.logging.Level;

import org.json.JSONObject;

import server.com.me.mdm.server.mdmmigration.MigrationServicesFacade;

public class FetchAllOrganizationsAPIRequestHandler extends ApiRequestHandler {

	@Override
	public Object doGet(APIRequest apiRequest) throws APIHTTPException {
		try {
			JSONObject response = new JSONObject();
			response.put("status", 200);
			// Assigned before toJSONObject is called on the next line, so the key is already set
			// when the request is turned into JSON.
			apiRequest.urlStartKey="fetchorganizations";
			response.put("RESPONSE",new MigrationServicesFacade().getAllOrganizations(apiRequest.toJSONObject()));
			return response;
		} catch (APIHTTPException e) {
			logger.log(Level.SEVERE, "Exception while FetchAllOrganizationsAPIRequestHandler", e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while FetchAllOrganizationsAPIRequestHandler", e.getMessage());
			throw new APIHTTPException("COM0004");
		}
	}
}
