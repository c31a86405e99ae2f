/*
 * Serves the favourite-dashboard and dashboard-content endpoints over the UEMSDashboardAPIImpl
 * singleton. The customer comes from the request's "X-Customer" property, and the login from the
 * security context's principal. A dashboard name is resolved to its id before any read or write.
 * Failures other than APIException are logged and turned into a 500 with GENERIC0005, while an
 * APIException keeps its own 400 or 404 status.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.uems.dashboard.core.util.UEMSDashboardAPIImpl;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The dashboards of the web console (UEMSDashboardAPIImpl): GET dashboards/favourite and PUT
 * dashboards/favourite {"dashboardName"} read and keep the signed-in user's favourite dashboard for
 * the customer of the request; GET dashboards/{dashboardName} answers the dashboard's cards. The
 * path and the media types are chosen here.
 */
@Path("dashboards")
public class DashboardController {

    private static final Logger LOGGER = Logger.getLogger(DashboardController.class.getName());

    @Context
    ContainerRequestContext requestContext;

    /**
     * Rejects a missing property, and also "all" in any letter case, because these endpoints need
     * one concrete customer.
     */
    private Long getCustomerID() throws APIException {
        String customer = (String) requestContext.getProperty("X-Customer");
        if (customer == null || "all".equalsIgnoreCase(customer)) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "X-Customer");
        }
        return Long.valueOf(customer);
    }

    /**
     * Assumes the principal set on the request is the framework's User and returns its login id.
     */
    private Long getLoginID() {
        return ((User) requestContext.getSecurityContext().getUserPrincipal()).getLoginID();
    }

    /**
     * Both null and -1 from the lookup mean the name is unknown, and either gives a 404 with the
     * name as the message argument.
     */
    private Long getDashboardID(String dashboardName) throws Exception {
        Long dashboardID = UEMSDashboardAPIImpl.getInstance().getDashBoardId(dashboardName);
        if (dashboardID == null || dashboardID == -1L) {
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found", dashboardName);
        }
        return dashboardID;
    }

    @GET
    @Path("favourite")
    @Produces("application/favouriteDashboard.v1+json")
    public Map<String, Object> getFavouriteDashboard() throws APIException {
        // Read before the try so that a 400 for a missing customer is not caught and reported as a
        // 500.
        Long customerID = getCustomerID();
        try {
            Map<String, Object> result = new HashMap<>();
            result.put("dashboardName", UEMSDashboardAPIImpl.getInstance().getFavouriteDashboard(getLoginID(), customerID));
            return result;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the favourite dashboard", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    @PUT
    @Path("favourite")
    @Consumes("application/favouriteDashboard.v1+json")
    public Response updateFavouriteDashboard(Map<String, Object> dashboard) throws APIException {
        Long customerID = getCustomerID();
        // Accepts a null body or a body without the key and rejects both with 400. A non-string
        // value is looked up by its text, so 5 is looked up as "5".
        Object dashboardName = dashboard == null ? null : dashboard.get("dashboardName");
        if (dashboardName == null) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "dashboardName");
        }
        try {
            UEMSDashboardAPIImpl.getInstance().updateFavouriteDashboard(getLoginID(), customerID, getDashboardID(dashboardName.toString()));
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while keeping the favourite dashboard", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // Success answers 204 with no body.
        return Response.noContent().build();
    }

    @GET
    @Path("{dashboardName}")
    @Produces("application/dashboard.v1+json")
    public Map getDashboard(@PathParam("dashboardName") String dashboardName) throws APIException {
        try {
            // Content is looked up by dashboard id alone, so unlike the favourite endpoints this
            // one needs no X-Customer.
            return UEMSDashboardAPIImpl.getInstance().getDashBoardContent(getDashboardID(dashboardName));
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the dashboard " + dashboardName, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
}
