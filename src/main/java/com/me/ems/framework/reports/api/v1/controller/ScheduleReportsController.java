/*
 * Turns a list of view ids into a set of longs and asks ScheduleReportsService to disable the
 * schedules for them, for the request's customer and in the signed-in user's name. Input is
 * checked in order: the customer, then the list, then each id. Each of these failures answers 400
 * before the service is called, while a service failure is logged and answered as 500.
 */
package com.me.ems.framework.reports.api.v1.controller;

import com.me.dc.reports.api.v1.service.ScheduleReportsService;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The report schedules of the customer of the request under /emsapi/reports/scheduleReports:
 * PUT disable with {"viewIDs": [...]} disables the schedules that send those views
 * (ScheduleReportsService) and answers the names of the schedules disabled. The path and the media
 * types are chosen here, after the DC API's schedule reports.
 */
@Path("reports/scheduleReports")
public class ScheduleReportsController {

    private static final Logger LOGGER = Logger.getLogger("ScheduleReportLogger");

    ScheduleReportsService service = new ScheduleReportsService();

    @Context
    ContainerRequestContext requestContext;

    @PUT
    @Path("disable")
    @Consumes("application/scheduleReportViews.v1+json")
    @Produces("application/disabledScheduleReports.v1+json")
    public Map<String, Object> disableSchedulesForViews(Map<String, Object> request) throws APIException {
        // The customer is read first, so a missing X-Customer answers 400 even when the body is
        // valid.
        Long customerID = CustomReportsController.getCustomerID(requestContext);
        Object viewIDs = request == null ? null : request.get("viewIDs");
        // viewIDs must be a non-empty JSON array; a single number or a missing body is refused.
        if (!(viewIDs instanceof List) || ((List) viewIDs).isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "viewIDs");
        }
        // Keeps the first order and drops repeats, so [5, "5", 7] becomes {5, 7}. Each element
        // goes through String.valueOf, so a number written as 5.0 fails to parse.
        Set<Long> viewIDSet = new LinkedHashSet<>();
        try {
            for (Object viewID : (List) viewIDs) {
                viewIDSet.add(Long.valueOf(String.valueOf(viewID)));
            }
        } catch (NumberFormatException ex) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "viewIDs");
        }
        try {
            User user = (User) requestContext.getSecurityContext().getUserPrincipal();
            // The service gets the user's name, not the id; the list of strings it returns is
            // answered under disabledSchedules.
            List<String> disabled = service.disableExistingSchedulesForViews(user.getName(), customerID, viewIDSet);
            Map<String, Object> response = new HashMap<>();
            response.put("disabledSchedules", disabled);
            return response;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot disable the report schedules of the views " + viewIDSet, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
}
