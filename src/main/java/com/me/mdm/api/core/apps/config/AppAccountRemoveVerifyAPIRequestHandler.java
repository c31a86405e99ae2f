/*
 * Answers GET with the app account removal message that StoreFacade builds from the request JSON,
 * wrapped under RESPONSE next to status 200.
 */
package com.me.mdm.api.core.apps.config;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.factory.MDMRestAPIFactoryProvider;
import com.me.mdm.server.apps.AppFacade;
import com.me.mdm.server.apps.businessstore.StoreFacade;

import java.util.logging.Level;

import org.json.JSONObject;

public class AppAccountRemoveVerifyAPIRequestHandler extends ApiRequestHandler {

	private AppFacade app = MDMRestAPIFactoryProvider.getAppFacade(); 

	@Override
	public Object doGet(APIRequest apiRequest) throws APIHTTPException {
		try {		
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("status", 200);
			responseJSON.put("RESPONSE", new StoreFacade().getAppAccountRemovalMsg(apiRequest.toJSONObject()));		
			return responseJSON;			
		}
		catch (Exception e) {
			// Logging comes before the type check, so even an APIHTTPException is logged at SEVERE
			// before it is rethrown with its own code. Every other exception becomes COM0004.
			logger.log(Level.SEVERE, "Exception in getting app account removal msg", e);
			if (e instanceof APIHTTPException) {
				throw (APIHTTPException) e;
			}
			throw new APIHTTPException("COM0004");
		}
	}

}
