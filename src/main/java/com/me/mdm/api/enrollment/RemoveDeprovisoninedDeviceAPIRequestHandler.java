/*
 * Handles a DELETE that removes several devices through the enrollment facade, using the request
 * converted to JSON. It replies with status 200 plus a RESPONSE object that is either empty or
 * holds the facade's message under "remarks". Errors are logged, then rethrown or mapped to a
 * generic APIHTTPException.
 */
package com.me.mdm.api.enrollment;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.factory.MDMRestAPIFactoryProvider;
import com.me.mdm.server.enrollment.EnrollmentFacade;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RemoveDeprovisoninedDeviceAPIRequestHandler extends ApiRequestHandler {
    EnrollmentFacade enrollmentFacade = MDMRestAPIFactoryProvider.getEnrollmentFacade();
    Logger logger = Logger.getLogger("MDMEnrollment");

    @SuppressWarnings("unchecked")
    public Object doDelete (APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject(), remarksJSON = new JSONObject();
            responseJSON.put("status",200);
            String displayString = enrollmentFacade.removeMultipleDevice(apiRequest.toJSONObject());
            // An empty string yields an empty RESPONSE, while any other text goes to the client as
            // remarks. A null return would throw here and fall into the generic catch below.
            if(displayString.isEmpty()) {
                responseJSON.put("RESPONSE", new JSONObject());
            }
            else {
                remarksJSON.put("remarks", displayString);
                responseJSON.put("RESPONSE", remarksJSON);
            }
            return responseJSON;
        }
        catch(APIHTTPException ex) {
            logger.log(Level.SEVERE, "Exception in doDelete", ex);
            throw ex;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in doDelete", ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
