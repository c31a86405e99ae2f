/*
 * Returns the detail map of one hardware item after checking that it exists for the caller's
 * customer. The customer comes from the "X-Customer" property. A missing value or "all" yields no
 * customer, which is refused only when the server runs in MSP mode. The details are then looked up
 * by hardware ID and the user's login ID.
 */
package com.me.dc.inventory.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.annotations.ValidHardware;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("inventory/hardware")
public class InvHardwareController {
	
	@GET
    @Path("{hardwareID}")
    @ValidHardware
    @CustomerSegmented
    @Produces({"application/hardwareDetails.v1+json"})
	public Map getHardwareDetails(@PathParam("hardwareID") final Long hardwareID, @Context final SecurityContext securityContext,
        @Context final ContainerRequestContext requestContext) throws DCAPIException{
        final DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
        final String customerIDStr = (String)requestContext.getProperty("X-Customer");
        // Example: "25" gives 25, while "ALL" or a missing property gives null; any other
        // non-numeric text makes parseLong throw NumberFormatException.
        final Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        // Outside MSP mode a null customer ID is allowed through and handed to the existence check
        // as it is.
        if (customerID == null && CustomerInfoUtil.getInstance().isMSP()) {
            throw new WebApplicationException(DCAPIResponse.missingHeaderErrorResponse("X-Customer"));
        }
        try {
            // A missing item becomes a 404 DCAPIException; a database failure during the check is
            // rethrown as an internal-error DCAPIException that carries the original exception.
            if (!InvUtil.isHWPresent(hardwareID, customerID)) {
                 throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
        }}catch(DataAccessException ex){
            throw new DCAPIException(ex, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
       }
       // Details are fetched by the ID's string form and the caller's login ID, not by customer
       // ID.
       return InvUtil.getHardwareDetails(hardwareID.toString(), dcUser.getLoginID());
    }
	
}
