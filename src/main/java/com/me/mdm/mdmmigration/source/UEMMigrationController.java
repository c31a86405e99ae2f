package com.me.mdm.mdmmigration.source;

import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.api.error.APIHTTPException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * What the server a customer migrates to fetches from this one: the Apple business store (VPP) token of one
 * of the customer's business stores.
 */
@Path("/uemmigration")
public class UEMMigrationController extends MdmBaseController {

    private final Logger logger = Logger.getLogger("MDMMigrationLogger");

    @POST
    @Path("/vpp")
    public AFWResponseModel fetchVPPTokenDetails(@Context ContainerRequestContext requestContext, AFWRequestModel requestModel) {
        // The customer comes from the request context, not from the body.
        requestModel.setCustomerUserDetails(requestContext);
        try {
            return new VPPMigrationHandler().fetchVPPTokenDetails(requestModel);
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the VPP token for migration", ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
