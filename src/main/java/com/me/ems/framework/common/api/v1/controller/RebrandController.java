/*
 * Serves GET rebrand/{customerID}/rebrandImage, returning a JPEG, PNG or GIF response built by
 * RebrandSerice. It first checks that the calling user may access the customer, then chooses the
 * customer image or the agent image from the imageType query parameter. Failures in the access
 * check become specific API errors.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.service.RebrandSerice;
import com.me.ems.framework.common.core.CustomerUtil;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("rebrand")
public class RebrandController {

    RebrandSerice rebrandImageSerice = new RebrandSerice();
    private static final Logger LOGGER = Logger.getLogger(RebrandController.class.getName());

    @GET
    @Path("{customerID}/rebrandImage")
    @Produces({"image/jpeg", "image/png", "image/gif"})
    @CustomerSegmented
    public Response getRebrandImage(@PathParam("customerID") Long customerID, @QueryParam("imageType") String imageType, @Context SecurityContext securityContext) throws APIException {
        // The cast happens before the try, so the handlers below do not cover it.
        User dcuser = (User) securityContext.getUserPrincipal();
        try {
            // Access is decided from the user's admin flag and user ID; a false result gives
            // UNAUTHORIZED with USER0005.
            if (!CustomerUtil.isCustomerAccessibleByUser(customerID, dcuser.isAdminUser(), dcuser.getUserID())) {
                throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "ems.rest.authentication.unauthorized");
            }
        } catch (APIException ae) {
            // Without this, the generic catch would turn the UNAUTHORIZED error into a 500.
            throw ae;
        } catch (Exception ex) {
            // This message is matched exactly and mapped to RESOURCE0001, with the customer ID
            // passed as the message argument.
            if ("ems.util.no.computers.found".equals(ex.getMessage())) {
                throw new APIException("RESOURCE0001", "ems.util.no.computers.found", new String[]{String.valueOf(customerID)});
            }
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the customer billing details", ex);
            // Every other failure is logged and reported as INTERNAL_SERVER_ERROR with
            // GENERIC0005.
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // Only the exact value "customer" selects the customer image. A missing parameter (null),
        // "Customer" or any other value falls through to the agent image.
        if ("customer".equals(imageType)) {
            return rebrandImageSerice.getRebrandImage(customerID);
        } else {
            return rebrandImageSerice.getRebrandAgentImage(customerID);
        }

    }
}
