/*
 * Serves document policies over GET and POST. Both methods delegate to one DocPolicyFacade held
 * per handler instance and wrap the facade's result under a "RESPONSE" key with status 200.
 */
package com.me.mdm.api.content;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.doc.policy.DocPolicyFacade;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocPolicyAPIRequestHandler extends ApiRequestHandler {
	
	private DocPolicyFacade policyFacade=new DocPolicyFacade();
	@Override
	public Object doGet(APIRequest apiRequest) throws APIHTTPException {
		JSONObject requestJSON = apiRequest.toJSONObject();
		JSONObject responseJSON = new JSONObject();
		// The GET result is a JSON array, so it is nested under "policy" inside the RESPONSE
		// object instead of being placed there directly.
		JSONArray policyArray = policyFacade.getDocPolicy(requestJSON);
		JSONObject res = new JSONObject();
		res.put("policy", policyArray);
		responseJSON.put("RESPONSE", res);
		responseJSON.put("status", 200);
		return responseJSON;
	}

	@Override
	public Object doPost(APIRequest apiRequest) throws APIHTTPException {
		JSONObject requestJSON = apiRequest.toJSONObject();
		JSONObject responseJSON = new JSONObject();
		JSONObject docPolicy = policyFacade.addDocPolicy(requestJSON);
		responseJSON.put("RESPONSE", docPolicy);
		responseJSON.put("status", 200);
		return responseJSON;
	}
}
