/*
 * Handles user reassignment in enrollment: GET fetches reassignment details from the enrollment
 * facade, and POST performs the reassignment. Both pass the whole request converted to JSON and
 * reply with status 200 plus a "RESPONSE" object. Errors are logged with the same message, then
 * rethrown or turned into a generic APIHTTPException.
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

public class ReAssignUserAPIRequestHandler extends ApiRequestHandler {
    EnrollmentFacade enrollmentFacade = MDMRestAPIFactoryProvider.getEnrollmentFacade();
    Logger logger = Logger.getLogger("MDMEnrollment");

    @Override
    @SuppressWarnings("unchecked")
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status",200);
            responseJSON.put("RESPONSE", enrollmentFacade.getReAssignUserDetails(apiRequest.toJSONObject()));
            return responseJSON;
        }
        catch(APIHTTPException ex) {
            logger.log(Level.SEVERE, "Exception occurred in ReassignUser", ex);
            throw ex;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in ReassignUser", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status",200);
            // The facade's outcome is not passed back to the caller; if this call throws, nothing
            // below runs and the prepared response is discarded.
            enrollmentFacade.reAssignUser(apiRequest.toJSONObject());
            responseJSON.put("RESPONSE", new JSONObject());
            return responseJSON;
        }
        catch(APIHTTPException ex) {
            logger.log(Level.SEVERE, "Exception occurred in ReassignUser", ex);
            throw ex;
        }
        catch (Exception ex) {
            // Any failure other than APIHTTPException is replaced by the fixed code COM0004, so
            // its cause reaches only the log.
            logger.log(Level.SEVERE, "Exception occurred in ReassignUser", ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
