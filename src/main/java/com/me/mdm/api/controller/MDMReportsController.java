/*
 * Lists three kinds of reports under reports/. Each GET creates its own handler per call and
 * passes it to ApiRequestHandlerInvoker.get; all three pass the same name, reports, so the handler
 * class alone sets them apart.
 */
package com.me.mdm.api.controller;

import com.me.mdm.api.reports.PreDefinedReportsAPIRequestHandler;
import com.me.mdm.api.reports.QueryReportsAPIRequestHandler;
import com.me.mdm.api.reports.ScheduleReportsAPIRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/** The MDM report lists: the predefined reports, the query reports and the scheduled reports. */
@Path("reports")
public class MDMReportsController extends MdmBaseController {

    @GET
    @Path("predefined")
    public Response getPreDefinedReports(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new PreDefinedReportsAPIRequestHandler(), request, "reports");
    }

    @GET
    @Path("query_reports")
    public Response getQueryReports(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new QueryReportsAPIRequestHandler(), request, "reports");
    }

    /**
     * The scheduled list goes through the schedule handler, not the query one, though it passes
     * the same name.
     */
    @GET
    @Path("scheduled")
    public Response getScheduledReports(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new ScheduleReportsAPIRequestHandler(), request, "reports");
    }
}
