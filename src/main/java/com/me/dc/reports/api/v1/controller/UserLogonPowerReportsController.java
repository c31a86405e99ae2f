/*
 * Every status and settings handler first resolves the customer from the X-Customer request
 * property. It then hands the customer, and the body where there is one, straight to
 * UserLogonPowerReportsService and returns the service's map unchanged. The power-history handler
 * instead takes its resource, date and options from the path and query, and reads no customer. The
 * service instance is created with the controller and used by all its handlers.
 */
package com.me.dc.reports.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.reports.api.v1.service.UserLogonPowerReportsService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The user logon and power reports: whether each is tracked for the customer (X-Customer), the
 * power settings, and a computer's power history of one day.
 */
@Path("/reports/userLogonPower")
public class UserLogonPowerReportsController {

    UserLogonPowerReportsService service = new UserLogonPowerReportsService();

    @Context
    ContainerRequestContext requestContext;

    /** The customer of the request; a missing or "all" customer is a bad request. */
    private Long getCustomerIDFromContext() throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // The check ignores case, so "ALL" is rejected too. Other non-numeric text passes it and
        // then makes Long.parseLong throw NumberFormatException rather than this DCAPIException.
        if (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CUSTOMER_HEADER_MISSING, "dc.rest.customer_header.missing");
        }
        return Long.parseLong(customerIDStr);
    }

    @GET
    @Path("/userLogonStatus")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/userLogonReportStatus.v1+json")
    public Map getUserLogonReportTrackingStatus() throws DCAPIException {
        // The customer is resolved before the service call, so a missing header never reaches the
        // service.
        return service.getUserLogonReportTrackingStatus(getCustomerIDFromContext());
    }

    @GET
    @Path("/powerStatus")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/powerReportStatus.v1+json")
    public Map getPowerReportTrackingStatus() throws DCAPIException {
        return service.getPowerReportTrackingStatus(getCustomerIDFromContext());
    }

    @GET
    @Path("/powerSettings")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/powerReportSettings.v1+json")
    public Map getPowerReportSettings() throws DCAPIException {
        return service.getPowerReportSettings(getCustomerIDFromContext());
    }

    @PUT
    @Path("/powerSettings")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/powerReportSettings.v1+json")
    @Produces("application/powerReportSettingsStatus.v1+json")
    public Map updatePowerReportSettings(Map settings) throws DCAPIException {
        // The request body map is passed on as received, together with the customer; the service
        // builds the answer.
        return service.UpdatePowerReportSettings(settings, getCustomerIDFromContext());
    }

    /** The power history of the computer on the day of date (epoch milliseconds). */
    @GET
    @Path("/power/{resourceID}")
    @Produces("application/powerReportDateDetails.v1+json")
    public Map getPowerReportDateDetails(@PathParam("resourceID") Long resourceID, @QueryParam("date") Long date,
            @DefaultValue("1") @QueryParam("resourceType") Integer resourceType,
            @DefaultValue("false") @QueryParam("includeHibernate") Boolean inclExclHbr) throws DCAPIException {
        // Arguments go in the service's order, with resourceType before date. Without the date
        // query parameter, date is null, while resourceType defaults to 1 and includeHibernate to
        // false.
        return service.getPowerReportDateDetails(resourceID, resourceType, date, inclExclHbr);
    }
}
