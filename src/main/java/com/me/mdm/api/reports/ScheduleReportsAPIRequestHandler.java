/*
 * Answers GET requests with the list of scheduled reports, placed under "RESPONSE" beside status
 * 200. The facade call takes no request data, so the answer does not vary with query parameters.
 * An APIHTTPException is logged at WARNING and rethrown to the caller.
 */
package com.me.mdm.api.reports;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.reports.MDMReportsFacade;

import java.util.logging.Level;

import org.json.JSONObject;

public class ScheduleReportsAPIRequestHandler extends ApiRequestHandler {
     MDMReportsFacade mdmReportsFacade = new MDMReportsFacade();

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            responseJSON.put("RESPONSE", mdmReportsFacade.getScheduledReportsList());
            return responseJSON;
        } catch (APIHTTPException ex) {
            logger.log(Level.WARNING, "Exception on getting scheduled report list", ex);
            throw ex;
        }
    }

}
