/*
 * Serves the help desk REST endpoints under "helpDesk": reading and updating settings, and
 * listing, adding, editing, deleting and shifting tickets. Every method works out a customer ID
 * from the "X-Customer" request context property and forwards it, along with the posted map and
 * the servlet request where present, to the help desk service from IntegrationFactoryProvider. The
 * two read endpoints fall back to the default customer when the property is absent. Every write
 * endpoint parses the property directly and is marked @RestrictMatched("Probe").
 */
package com.me.dc.integration.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.factory.HelpDeskSettingsServiceInterface;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.annotations.RestrictMatched;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("helpDesk")
public class HelpDeskSettingsController {

    //Getting instance for helpDesk service to do add, delete, edit tickets.

    HelpDeskSettingsServiceInterface helpDeskSettingsInterface = IntegrationFactoryProvider.getHelpDeskServiceImpl();

    /**
     * Returns the settings data for the caller and the resolved customer.
     */
    @GET
    @Path("settings")
    @CustomerSegmented
    @Produces("application/helpDeskSettings.v1+json")
    public Hashtable getIntegrationStatusList(@Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Reads the customer from a request context property rather than from an injected header,
        // so it depends on that property having been set for the request.
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Missing property: the default customer from CustomerInfoUtil is used, e.g. a request
        // with no X-Customer gets the default customer's settings.
        Long customerID = customerIDStr !=null ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        return helpDeskSettingsInterface.getHelpDeskSettingsData(dcUser, customerID);
    }

    @PUT
    @RestrictMatched("Probe")
    @Path("settings")
    @CustomerSegmented
    @Consumes("application/helpDeskSettings.v1+json")
    public Response updateHelpDeskSettings(@Context ContainerRequestContext requestContext,
            Map postData,
            @Context HttpServletRequest servletRequest) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Unlike the reads, there is no default customer here; a missing property makes
        // Long.parseLong throw NumberFormatException before the service is called.
        Long customerID = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return helpDeskSettingsInterface.updateHelpDeskSettings(dcUser, customerID, postData, servletRequest);
    }

    @GET
    @Path("tickets")
    @CustomerSegmented
    @Produces("application/helpDeskTickets.v1+json")
    public ArrayList getTickets(@Context ContainerRequestContext requestContext, @QueryParam("searchString") String searchString) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Uses the same default-customer fallback as getIntegrationStatusList.
        Long customerID = customerIDStr !=null ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        return helpDeskSettingsInterface.getTickets(customerID, searchString);
    }

    @POST
    @RestrictMatched("Probe")
    @Path("tickets")
    @CustomerSegmented
    @Consumes("application/ticketDetails.v1+json")
    @Produces("application/ticketDetailsList.v1+json")
    public Hashtable addTicket(@Context ContainerRequestContext requestContext,
            Map postData,
            @Context HttpServletRequest servletRequest) throws DCAPIException {
        // The customer ID is required here; a missing or non-numeric property throws before any
        // ticket is added.
        Long customerID = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return helpDeskSettingsInterface.addTicket(customerID ,postData, servletRequest);
    }

    @PUT
    @RestrictMatched("Probe")
    @Path("tickets/{ticketID}")
    @CustomerSegmented
    @Consumes("application/ticketDetails.v1+json")
    public Response editTicket(@Context ContainerRequestContext requestContext,
            Map postData,
            @PathParam("ticketID") String ticketID,
            @Context HttpServletRequest servletRequest) throws DCAPIException {
        Long customerID = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return helpDeskSettingsInterface.editTicket(customerID, postData, ticketID, servletRequest);

    }

    @DELETE
    @RestrictMatched("Probe")
    @Path("tickets/{ticketID}")
    @CustomerSegmented
    public Response deleteTicket(@Context ContainerRequestContext requestContext,
            @PathParam("ticketID") String ticketID,
            @Context HttpServletRequest servletRequest) throws DCAPIException {
        // Deleting needs only the customer and ticket ID; no request body is read.
        Long customerID = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return helpDeskSettingsInterface.deleteTicket(customerID, ticketID, servletRequest);
    }

    @PUT
    @RestrictMatched("Probe")
    @Path("shiftTicket")
    @CustomerSegmented
    @Consumes("application/ticketsList.v1+json")
    public Response shiftTicket(@Context ContainerRequestContext requestContext,
            Map postData,
            @Context HttpServletRequest servletRequest) throws DCAPIException {
        // The posted map is passed on whole; this method does not check which tickets it names.
        Long customerID = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return helpDeskSettingsInterface.shiftTicket(customerID, postData, servletRequest);
    }
}
