/*
 * Answers GET with the higher-version apps that AppFacade returns for the request JSON, wrapped
 * under RESPONSE next to status 200.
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

public class AppHigherVersionsAPIRequestHandler extends ApiRequestHandler {

	/**
	 * The facade is obtained from MDMRestAPIFactoryProvider once for each handler instance.
	 */
	private AppFacade app = MDMRestAPIFactoryProvider.getAppFacade();

	@Override
	public JSONObject doGet(APIRequest apiRequest) throws APIHTTPException {
		try {
			JSONObject response = new JSONObject();
			response.put("status", 200);
			response.put("RESPONSE", app.getHigherVersionApps(apiRequest.toJSONObject()));
			return response;

		} catch (JSONException ex) {
			// Only a JSONException is mapped to COM0004. Runtime exceptions from the facade leave
			// the method unchanged.
			logger.log(Level.SEVERE, "Exception in AppLowerVersionsAPIRequestHandler", ex);
			throw new APIHTTPException("COM0004");
		}
	}

}
