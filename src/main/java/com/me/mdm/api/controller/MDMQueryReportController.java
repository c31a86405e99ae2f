/*
 * Maps query report routes at the root path onto one report service created per controller
 * instance. The routes fetch a report's query value, delete a report, download one in a requested
 * type, and read whether query reports are enabled. Inputs are packed into raw maps for the
 * service, and the delete and flag results are wrapped under a status key.
 */
package com.me.mdm.api.controller;

import com.me.mdm.server.reports.MDMReportService;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("")
public class MDMQueryReportController extends MdmBaseController {

    private MDMReportService reportService;

    public MDMQueryReportController() {
        this.reportService = new MDMReportService();
    }

    @GET
    @Path("query_report/{query_id}")
    @Produces("application/json")
    public Map getQueryValue(@PathParam("query_id") Long queryId, @QueryParam("isClone") boolean isClone) {
        Map map = new HashMap();
        map.put("queryId", queryId);
        map.put("isClone", isClone);
        return reportService.getQueryValue(map);
    }

    @DELETE
    @Path("query_report/{query_id}")
    public Map deleteQueryReport(@PathParam("query_id") Long queryId) {
        Map map = new HashMap();
        map.put("status", reportService.deleteReport(queryId));
        return map;

    }

    @GET
    @Path("query_report/{query_id}/download")
    @Produces("application/json")
    public Map downloadQueryReport(@PathParam("query_id") Long queryId, @QueryParam("type") String type) {
        return reportService.downloadReport(queryId, type);
    }

    @GET
    @Path("query_report_flag")
    public Map queryReportStatus() {
        Map responseMap = new HashMap();
        responseMap.put("status", reportService.getQueryReportEnable());
        return responseMap;
    }

}
