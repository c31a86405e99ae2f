/*
 * Serves a GET by sending the whole request, as JSON, to a new BlacklistPolicyFacade's
 * getInvDeviceAppDetails and returning its result under RESPONSE beside a status of 200.
 */
package com.me.mdm.api.core.blacklist;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.blacklist.BlacklistPolicyFacade;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDeviceSummaryAPIRequestHandler extends ApiRequestHandler {
    @Override
    public Object doGet(APIRequest request) throws APIHTTPException {
        BlacklistPolicyFacade blacklistPolicyFacade = new BlacklistPolicyFacade();
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status",200);
            responseJSON.put("RESPONSE",blacklistPolicyFacade.getInvDeviceAppDetails(request.toJSONObject()));

            return responseJSON;

        } catch (JSONException exc) {
            // Only a JSONException is caught here; it is logged at SEVERE with its stack trace and
            // reaches the caller as the generic COM0004 API error.
            this.logger.log(Level.SEVERE, "exception occurred in getInvDeviceAppDetails", exc);
            throw new APIHTTPException("COM0004");
        }
    }
}
