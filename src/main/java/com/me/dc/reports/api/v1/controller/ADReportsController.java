/*
 * Serves Active Directory report endpoints for the DCEE and DCP products, and each handler hands
 * its work to a single ADReportsService. Handlers that need request data read it and pass it on as
 * plain arguments. The domain listing takes the customer ID from a request property, and the sync
 * takes the caller's name from the security context principal.
 */
package com.me.dc.reports.api.v1.controller;

import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.reports.api.v1.service.ADReportsService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("/reports/activeDirectory")
@ProductMatched({"DCEE", "DCP"})
public class ADReportsController {
	
	// Created along with the controller, and shared by every handler on that instance.
	ADReportsService adReportsService = new ADReportsService();
	
	@GET
    @Produces("application/activeDirectoryDetails.v1+json")
    public Map getActiveDirectoryDetails() throws DCAPIException
    {
        return adReportsService.getActiveDirectoryDetails();
    }
	
	@GET
	@Path("/domains")
    @Produces("application/adSyncedDomainDetails.v1+json")
    public List getADContents(@Context ContainerRequestContext requestContext) throws DCAPIException
    {
        // The property must already hold a numeric String. A missing property makes parseLong
        // throw NumberFormatException, and a non-String value makes the cast throw
        // ClassCastException.
        Long customerID = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return adReportsService.getDomainUpdateDetails(customerID);
    }
	
    @POST
	@Path("/sync")
    @Produces("application/adSyncStatus.v1+json")
    @Consumes({"application/adSyncDomains.v1+json"})
    @ValidResource
    public Map updateADContents(@QueryParam("updateOnlyModified") Boolean updateOnlyModified,Map domains, @Context ContainerRequestContext requestContext) throws DCAPIException
    {
        SecurityContext securityContext = requestContext.getSecurityContext();
		// The principal is cast to DCUser, so a principal of any other type throws
		// ClassCastException. Only its name reaches the service.
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
        return adReportsService.updateADContents(updateOnlyModified, domains,dcUser.getName());
    }
    
    @GET
    @Path("/viewSummary")
    @Produces("application/viewSummary.v1+json")
    public Map getViewSummary() throws DCAPIException
    {
        return adReportsService.getViewSummary();
    }
}
