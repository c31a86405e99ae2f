/*
 * Answers GET requests with chat details: doGet asks the support facade for them and wraps the
 * result in a JSON object under RESPONSE, next to a status of 200.
 */
package com.me.mdm.api.support;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.factory.MDMRestAPIFactoryProvider;

import org.json.JSONObject;

public class MDMChatInfoDetailsAPIHandler extends ApiRequestHandler {
	
	
	MDMSupportFacade mdmSupportFacade = MDMRestAPIFactoryProvider.getMdmSupportFacade();

	
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {

        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("RESPONSE", mdmSupportFacade.getChatDetails());
            responseJSON.put("status", 200);
            return responseJSON;
        } catch (APIHTTPException e) {
            throw e;
        }
    }
}
