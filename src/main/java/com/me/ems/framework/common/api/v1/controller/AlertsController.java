/*
 * Reads and updates how long alert history is kept, through an AlertsInterface implementation
 * obtained from ApiFactoryProvider when the controller is built. GET returns the current duration
 * map. PUT passes the raw duration query string and the servlet request to the implementation,
 * which does any parsing and returns the resulting map. Both methods are marked
 * customer-segmented, and the update is also annotated RestrictMatched with "Probe".
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.annotations.RestrictMatched;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.factory.AlertsInterface;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

@Path("alerts")
public class AlertsController {

    public AlertsInterface alertsService;

    public AlertsController() {
        // Resolved once per controller instance, so every request on that instance goes to the
        // same implementation.
        this.alertsService = ApiFactoryProvider.getAlertsInterface();
    }

    @GET
    @Path("historyDuration")
    @CustomerSegmented
    @Produces("application/historyDuration.v1+json")
    public Hashtable getAlertMaintainteDuration() throws APIException {
        return alertsService.getAlertHistoryDuration();
    }

    @PUT
    @Path("historyDuration")
    @CustomerSegmented
    @Produces({"application/updateHistoryDuration.v1+json"})
    @Consumes({"application/updateHistoryDuration.v1+json"})
    @RestrictMatched("Probe")
    public Hashtable updateAlertMaintainteDuration(@QueryParam("duration") String duration, @Context HttpServletRequest servletRequest) throws APIException {
        // duration is not checked here; a missing query parameter arrives as null, and any
        // validation is left to the implementation.
        return alertsService.updateAlertHistoryDuration(duration, servletRequest);
    }
}
