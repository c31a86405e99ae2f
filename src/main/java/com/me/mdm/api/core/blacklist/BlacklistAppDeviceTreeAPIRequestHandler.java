/*
 * Handles a POST by passing the request JSON and the constant 1 to
 * BlacklistPolicyFacade.getDeviceTreeDataForAppGroups, then wraps whatever tree data it builds
 * under RESPONSE with status 200.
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

public class BlacklistAppDeviceTreeAPIRequestHandler extends ApiRequestHandler{


        /**
         * Created once with the handler and reused by every doPost call on the same handler
         * instance.
         */
        BlacklistPolicyFacade blacklistPolicyFacade = new BlacklistPolicyFacade();
        /**
         * This private field hides any logger inherited from ApiRequestHandler, so failures here
         * go to the MDMConfigLogger logger.
         */
        private Logger logger = Logger.getLogger("MDMConfigLogger");

        @Override
        public Object doPost(APIRequest request) throws APIHTTPException {

            try {

                JSONObject responseJSON = new JSONObject();
                responseJSON.put("status", 200);
                responseJSON.put("RESPONSE", blacklistPolicyFacade.getDeviceTreeDataForAppGroups(request.toJSONObject(), 1));
                return responseJSON;
            } catch (JSONException e) {
                // A JSONException is logged at SEVERE and reported to the caller as COM0004.
                logger.log(Level.SEVERE, "exception occurred in BlacklistAppDeviceRemoveAPIRequestHandler",e);
                throw new APIHTTPException("COM0004");
            }
        }
    }
