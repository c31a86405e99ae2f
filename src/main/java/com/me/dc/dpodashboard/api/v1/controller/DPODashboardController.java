package com.me.dc.dpodashboard.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.dpodashboard.api.v1.service.DPODashboardService;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The data protection officer's dashboard: firewall, BitLocker, end-of-life OS, access control and
 * data protection figures, the customer's managed computers, and the count of the dashboard's
 * visits. The customer comes from the X-Customer header, checked by the service where one is needed.
 */
@Path("dpoDashboard")
public class DPODashboardController {

    DPODashboardService service = new DPODashboardService();

    @HeaderParam("X-Customer")
    private String customerIdStr;

    @GET
    @Path("firewall")
    @Produces("application/dpoFirewallCount.v1+json")
    public Map getFirewallCount() {
        return service.getFirewallCount();
    }

    @GET
    @Path("bitLocker")
    @Produces("application/dpoBitLockerCount.v1+json")
    public Map getBitLockerCount() {
        return service.getBitLockerCount();
    }

    @GET
    @Path("eolOS")
    @Produces("application/dpoEOLOSCount.v1+json")
    public Map getEndOfLifeOSComputerCount() throws DCAPIException {
        return service.getEndOfLifeOSComputerCount();
    }

    @GET
    @Path("userAccessControl")
    @Produces("application/dpoUserAccessControl.v1+json")
    public Map getUserAccessControlStatus() {
        return service.getUserAccessControlStatus();
    }

    @GET
    @Path("dataAccessControl")
    @Produces("application/dpoDataAccessControl.v1+json")
    public Map getDataAccessControlStatus() {
        return service.getDataAccessControlStatus();
    }

    @GET
    @Path("dataSecurity")
    @Produces("application/dpoDataSecurity.v1+json")
    public Map getDataSecurityAndProtectionDetails() throws DCAPIException {
        return service.getDataSecurityAndProtectionDetails(service.validateCustomer(customerIdStr));
    }

    @GET
    @Path("managedComputers")
    @Produces("application/dpoManagedComputersCount.v1+json")
    public Map getManagedComputersCount() throws DCAPIException {
        return service.getManagedComputersCountBasedOnCustomerID(service.validateCustomer(customerIdStr));
    }

    /** Counts a visit of the dashboard: 200 when counted, 500 when it could not be stored. */
    @PUT
    @Path("clickCount")
    public Response updatePageClickCount() {
        return service.updatePageClickCount() ? Response.ok().build() : Response.serverError().build();
    }
}
