/*
 * Lists the available migration API services from the facade under RESPONSE with status 200; JSON
 * or data access failures become the generic COM0004 error.
 */
package com.me.mdm.api.mdmmigration;

import com.adventnet.persistence.DataAccessException;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;

import org.json.JSONException;
import org.json.JSONObject;

import server.com.me.mdm.server.mdmmigration.MigrationServicesFacade;

public class MigrationServicesAPIRequestHandler extends ApiRequestHandler {

	@Override
	public Object doGet(APIRequest apiRequest) throws APIHTTPException {
		try {
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("status", 200);
			// Unlike the other migration handlers, no request data is read and no urlStartKey is
			// set.
			responseJSON.put("RESPONSE",new MigrationServicesFacade().getAPIServices());
			return responseJSON;
		} catch (JSONException | DataAccessException ex) {
			throw new APIHTTPException("COM0004");
		}
	}
}
