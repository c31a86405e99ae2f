/*
 * Checks the body's viewIDs and turns them into a de-duplicated set of Long. It hands that set,
 * with the user's name and the request customer, to ScheduleReportsService, and answers the list
 * of schedule names the service returns. Bad input is answered with 400 before the service runs.
 * Any service failure is logged with the view IDs and becomes a 500.
 */
package com.me.dc.reports.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.reports.api.v1.service.ScheduleReportsService;
import com.me.dc.uac.api.v1.model.DCUser;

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
 * The reports mailed on a schedule, through ScheduleReportsService. The path and the media types
 * are chosen here, after the sibling report controllers: PUT /reports/scheduleReports/disable with
 * {"viewIDs": [...]} disables the request customer's schedules that send any of those report views
 * and answers {"disabledSchedules": [schedule names]}.
 */
@Path("/reports/scheduleReports")
public class ScheduleReportsController {

    private static final Logger LOGGER = Logger.getLogger("ScheduleReportLogger");

    /**
     * One service instance per controller object, created along with it.
     */
    ScheduleReportsService service = new ScheduleReportsService();

    @Context
    ContainerRequestContext requestContext;

    @PUT
    @Path("/disable")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/scheduleReportViews.v1+json")
    @Produces("application/disabledScheduleReports.v1+json")
    public Map disableSchedulesForViews(Map request) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Long.parseLong fails with NumberFormatException on a missing or non-numeric X-Customer;
        // the method is marked @CustomerSegmented(requireCustomerID = true).
        Long customerID = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        Object viewIDs = request == null ? null : request.get("viewIDs");
        // A null body, a missing key, a value that is not a list and an empty list all give the
        // same 400.
        if (!(viewIDs instanceof List) || ((List) viewIDs).isEmpty()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, "dc.rest.api_param_missing", "viewIDs");
        }
        // Keeps first-seen order and drops repeats, so [5, "5", 7] becomes {5, 7}.
        Set<Long> viewIDSet = new LinkedHashSet<>();
        try {
            for (Object viewID : (List) viewIDs) {
                // Going through text accepts JSON numbers and numeric strings alike. A value of
                // 5.0 gives "5.0" and a null element gives "null"; Long.valueOf rejects both, so
                // the whole request is a 400.
                viewIDSet.add(Long.valueOf(String.valueOf(viewID)));
            }
        } catch (NumberFormatException ex) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PARAMS, "dc.rest.api_param_missing", "viewIDs");
        }
        try {
            // The service gets the user's name, not the user ID.
            List<String> disabled = service.disableExistingSchedulesForViews(dcUser.getName(), customerID, viewIDSet);
            Map response = new HashMap();
            response.put("disabledSchedules", disabled);
            return response;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot disable the report schedules of the views " + viewIDSet, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
        }
    }
}
