/*
 * Answers a GET by passing the request JSON to BlacklistPolicyFacade.getBlacklistedAppDetails and
 * returning a new JSONObject that holds that result under RESPONSE with status 200.
 */
package com.me.mdm.api.core.blacklist;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.blacklist.BlacklistPolicyFacade;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistAppDetailsAPIRequestHandler extends ApiRequestHandler {
    @Override
    public Object doGet(APIRequest request) throws APIHTTPException {
        // A new facade is built on each call, so no facade instance is shared between requests.
        BlacklistPolicyFacade blacklistPolicyFacade = new BlacklistPolicyFacade();
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            responseJSON.put("RESPONSE", blacklistPolicyFacade.getBlacklistedAppDetails(request.toJSONObject()));
            return responseJSON;
        } catch (JSONException e) {
            // A JSONException is logged with its cause and turned into the COM0004 error.
            this.logger.log(Level.SEVERE, "exception occurred in getBlacklistedAppDetails", e);
            throw new APIHTTPException("COM0004");
        }
    }
}
