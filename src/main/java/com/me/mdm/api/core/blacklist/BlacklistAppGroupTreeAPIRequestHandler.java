/*
 * Handles a POST by passing the request JSON and the constant 1 to
 * BlacklistPolicyFacade.getGroupTreeDataForAppGroups and returning its group tree data under
 * RESPONSE with status 200.
 */
package com.me.mdm.api.core.blacklist;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.blacklist.BlacklistPolicyFacade;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistAppGroupTreeAPIRequestHandler extends ApiRequestHandler {


        /**
         * Built once with the handler and reused across all its doPost calls.
         */
        BlacklistPolicyFacade blacklistPolicyFacade = new BlacklistPolicyFacade();
        /**
         * Shadows any inherited logger field, so records from this class are sent to
         * MDMConfigLogger.
         */
        private Logger logger = Logger.getLogger("MDMConfigLogger");

        @Override
        public Object doPost(APIRequest request) throws APIHTTPException {

            try {

                JSONObject responseJSON = new JSONObject();
                responseJSON.put("status", 200);
                responseJSON.put("RESPONSE", blacklistPolicyFacade.getGroupTreeDataForAppGroups(request.toJSONObject(),1));
                return responseJSON;
            } catch (JSONException e) {
                // The JSONException is logged with its stack trace before the generic COM0004
                // error is thrown.
                logger.log(Level.SEVERE, "exception occurred in BlacklistAppGroupTreeAPIRequestHandler",e);

                throw new APIHTTPException("COM0004");
            }
        }
    }
