/*
 * Counterpart of the higher-versions handler: GET returns the lower-version apps that AppFacade
 * gives for the request JSON, under RESPONSE next to status 200.
 */
package com.me.mdm.api.core.apps.config;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.factory.MDMRestAPIFactoryProvider;
import com.me.mdm.server.apps.AppFacade;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLowerVersionsAPIRequestHandler extends ApiRequestHandler {

	private AppFacade app = MDMRestAPIFactoryProvider.getAppFacade();

	@Override
	public JSONObject doGet(APIRequest apiRequest) {
		try {
			JSONObject response = new JSONObject();
			response.put("status", 200);
			response.put("RESPONSE", app.getLowerVersionApps(apiRequest.toJSONObject()));
			return response;

		} catch (JSONException ex) {
			// Only a JSONException is caught and turned into COM0004. Anything else the facade
			// throws propagates as is.
			logger.log(Level.SEVERE, "Exception in AppLowerVersionsAPIRequestHandler", ex);
			throw new APIHTTPException("COM0004");
		}
	}

}
