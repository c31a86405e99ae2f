/*
 * Exposes three quarantine endpoints under "compliance/quarantine" that read the caller from the
 * request and hand the work to QuarantineService. The customer id comes from the "X-Customer"
 * request property, and the user comes from the security principal, cast to DCUser. The on-demand
 * action and the custom-group check reject a request that has no single customer. The custom-group
 * check also runs a VulUtil scope check on the group before asking the service. The restriction
 * check asks for no customer and passes only the group id and user.
 */
package com.me.dc.compliance.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.api.v1.service.QuarantineService;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.annotations.NotVMPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("compliance/quarantine")
public class QuarantineController {

    /**
     * Each controller instance builds its own QuarantineService directly rather than going through
     * QuarantineService.getInstance().
     */
    QuarantineService quarantineService=new QuarantineService();
    private static String sourceClass = QuarantineController.class.getName();
    private static Logger quarantineLogger = Logger.getLogger("QuarantineLogger");

    @PUT
    @Path("onDemand")
    @Produces("application/onDemandQuarantineAction.v1+json")
    @Consumes("application/onDemandQuarantineAction.v1+json")
    @CustomerSegmented
    @NotVMPProfessionalEdition
    @NotDemoMode
    public HashMap onDemandQuarantineAction(HashMap quarantineMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr= (String) requestContext.getProperty("X-Customer");
        // An absent value, or "all" in any letter case, becomes null and is rejected below with
        // INSUFFICIENT_DATA. A numeric string such as "12" becomes 12L. A non-numeric string fails
        // inside Long.parseLong with a NumberFormatException instead of a DCAPIException.
        Long customerId = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        if(customerId==null){
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Customer is not present");
        }
        // The whole DCUser, not just its login id, goes to the service together with the raw
        // request map.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return quarantineService.quarantineOnDemandHandling(quarantineMap, customerId, dcUser);
    }

    @GET
    @Path("/isCGPresent")
    @Produces("application/isCGPresent.v1+json")
    @NotVMPProfessionalEdition
    public HashMap<String, Object> isCGPresent(@QueryParam("grpResourceId") Long grpResourceId,
                                                        @Context SecurityContext securityContext,
                                                        @Context ContainerRequestContext requestContext) throws Exception {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        if (customerID == null) {
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Customer is not present");
        }
        String sourceMethod = "isCGPresent";
        SyMLogger.info(quarantineLogger, sourceClass, sourceMethod, "Validating whether quarantine custom group is present for grpResourceId: "+grpResourceId);
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long loginID = dcUser.getLoginID();
        // The scope check runs only when the caller supplies grpResourceId. A request without it
        // skips the check and reaches the service with a null group id.
        if(grpResourceId != null) {
            VulUtil.getInstance().isCGInScope(grpResourceId, loginID);
        }
        return quarantineService.isCGPresent(grpResourceId, customerID);
    }
    @GET
    @Path("/isActionRestricted")
    @Produces("application/isActionRestricted.v1+json")
    @NotVMPProfessionalEdition
    public Boolean isActionRestricted(@QueryParam("grpResourceId") Long grpResourceId,
                                      @Context  ContainerRequestContext requestContext) throws DCAPIException {
        // Unlike the two endpoints above, this one never reads "X-Customer", so it works the same
        // with or without a customer. It returns the service's Boolean as the response body.
        String sourceMethod = "isActionRestricted";
        SyMLogger.info(quarantineLogger, sourceClass, sourceMethod, "Checking whether action is restricted or not ");
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return quarantineService.isActionRestricted(grpResourceId, dcUser);
    }
}
