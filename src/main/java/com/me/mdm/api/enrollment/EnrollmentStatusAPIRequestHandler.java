/*
 * Serves a GET that asks the enrollment facade for an invite's enrollment status. The facade gets
 * the whole request converted to JSON, and its result is returned under "RESPONSE" beside status
 * 200.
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

public class EnrollmentStatusAPIRequestHandler extends ApiRequestHandler {

    /**
     * Resolved once when the handler instance is constructed, then shared by every call on that
     * instance.
     */
    EnrollmentFacade enrollmentFacade = MDMRestAPIFactoryProvider.getEnrollmentFacade();
    Logger logger = Logger.getLogger("MDMEnrollment");
    
    @SuppressWarnings("unchecked")
    public Object doGet (APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status",200);
            responseJSON.put("RESPONSE", enrollmentFacade.getEnrollmentStatusForInvite(apiRequest.toJSONObject()));
            return responseJSON;
        }
        catch(APIHTTPException ex) {
            logger.log(Level.SEVERE, "Exception in getEnrollmentStatusForInvite", ex);
            throw ex;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getEnrollmentStatusForInvite", ex);
            // Any failure that is not already an APIHTTPException becomes the fixed code COM0004,
            // so its cause appears only in the log.
            throw new APIHTTPException("COM0004");
        }
    }
}
