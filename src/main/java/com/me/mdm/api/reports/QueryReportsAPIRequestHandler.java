/*
 * Answers GET requests for the query reports list. It converts the request to JSON and hands it to
 * MDMReportsFacade.getQueryReportList, whose answer is returned under "RESPONSE" with status 200.
 * An APIHTTPException is logged and rethrown so the error status still reaches the caller.
 */
package com.me.mdm.api.reports;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.reports.MDMReportsFacade;

import java.util.logging.Level;

import org.json.JSONObject;

public class QueryReportsAPIRequestHandler extends ApiRequestHandler {
    MDMReportsFacade mdmReportsFacade = new MDMReportsFacade();

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            JSONObject requestObject = apiRequest.toJSONObject();
            responseJSON.put("RESPONSE", mdmReportsFacade.getQueryReportList(requestObject));
            return responseJSON;
        } catch (APIHTTPException ex) {
            logger.log(Level.WARNING, "Issue on fetching query reports", ex);
            throw ex;
        }
    }
}
