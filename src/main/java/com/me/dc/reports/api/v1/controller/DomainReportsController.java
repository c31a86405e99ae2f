/*
 * Serves detail endpoints for Active Directory sites, domain controllers, domains, printers and
 * containers, handing each request to DomainReportsService. For most endpoints the handler stores
 * a numeric resource-type code in a shared field. It then passes that code to the service together
 * with the ID.
 */
package com.me.dc.reports.api.v1.controller;

import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.reports.api.v1.service.DomainReportsService;

import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/reports/activeDirectory")
@ProductMatched({"DCEE", "DCP"})
public class DomainReportsController {

    DomainReportsService domainReportsService = new DomainReportsService();
    // Every handler except getContainerDetails assigns this just before passing it to the service.
    // The field holds the code from the most recent assignment.
    Integer resourceType;
 
    @GET
    @Path("/sites/{resourceID}")
    @Produces("application/adSiteDetails.v1+json")
    @ValidResource
    public Map getSiteDetails( @PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        resourceType = 4; // site
        return domainReportsService.getSiteDetails(resourceID,resourceType);
    }
    
    @GET
    @Path("/domainControllers/{resourceID}")
    @Produces("application/adDomainControllerDetails.v1+json")
    @ValidResource
    public Map getDomainControllerDetails(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        resourceType = 1; // domain controller
        // Unlike the other handlers, this one calls the service statically rather than through the
        // instance field, and it passes false as a third argument.
        return DomainReportsService.getDomainControllerDetails(resourceID,resourceType, false);
    }
    
    @GET
    @Path("/domain/{resourceID}")
    @Produces("application/adDomainDetails.v1+json")
    @ValidResource
    public Map getDomainDetails(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        resourceType = 5; // domain
        return domainReportsService.getDomainDetails(resourceID,resourceType);
    }
    
    @GET
    @Path("/domainControllers")
    @Produces("application/adDomainControllersDetails.v1+json")
    @RolesAllowed({"All_Managed_Computer"})
    public List getDCDetailsOfDomain(@QueryParam("domainID") Long resourceID) throws DCAPIException
    {
        // The code is the domain type rather than the domain-controller type, because the ID names
        // the domain whose controllers are listed.
        resourceType = 5; // domain
        return domainReportsService.getDomainControllerList(resourceID,resourceType);
    }
    
    @GET
    @Path("/printers/{resourceID}")
    @Produces("application/adPrinterDetails.v1+json")
    @ValidResource
    public Map getPrinterDetails(@PathParam("resourceID") Long resourceID) throws DCAPIException
    {
        resourceType = 8; // printer
        return domainReportsService.getPrinterDetails(resourceID,resourceType);
    }
    
    @GET
    @Path("/containers")
    @Produces("application/adContainerDetails.v1+json")
    @RolesAllowed({"All_Managed_Computer"})
    public Map getContainerDetails(@QueryParam("containerType") String containerType) throws DCAPIException
    {
        // No resource-type code is sent here, and containerType goes to the service as given, null
        // when absent.
        return domainReportsService.getContainerDetails(containerType);
    }
}
