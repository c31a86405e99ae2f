/*
 * Serves a GET by passing the request JSON to a freshly built BlacklistPolicyFacade's
 * getAppSummary and returning that summary under RESPONSE beside status 200.
 */
package com.me.mdm.api.core.blacklist;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.blacklist.BlacklistPolicyFacade;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryAppSummaryAPIRequestHandler extends ApiRequestHandler {
    @Override
    public Object doGet(APIRequest request) throws APIHTTPException {
        BlacklistPolicyFacade blacklistPolicyFacade = new BlacklistPolicyFacade();
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status",200);
            responseJSON.put("RESPONSE",blacklistPolicyFacade.getAppSummary(request.toJSONObject()));
            return responseJSON;
        } catch (JSONException exc) {
            // Only JSONException is handled; it is logged at SEVERE and reported as the COM0004
            // API error, while other unchecked exceptions propagate.
            this.logger.log(Level.SEVERE, "exception occurred in getAppSummary", exc);
            throw new APIHTTPException("COM0004");
        }
    }
}
