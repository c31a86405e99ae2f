/*
 * Answers GET requests for the list of predefined reports. It passes the request, as JSON, to
 * MDMReportsFacade and returns that result under "RESPONSE" with status 200. An APIHTTPException
 * is logged at WARNING and rethrown unchanged for the caller to turn into an error response.
 */
package com.me.mdm.api.reports;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.reports.MDMReportsFacade;

import java.util.logging.Level;

import org.json.JSONObject;

public class PreDefinedReportsAPIRequestHandler extends ApiRequestHandler {

    MDMReportsFacade mdmReportsFacade = new MDMReportsFacade();

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            responseJSON.put("RESPONSE", mdmReportsFacade.getMDMPreDefinedReports(apiRequest.toJSONObject()));
            return responseJSON;
        } catch (APIHTTPException ex) {
            logger.log(Level.WARNING, "Cannot fetch Predefined report list", ex);
            throw ex;
        }
    }
}
