package com.me.mdm.api.controller;

import com.adventnet.sym.server.mdm.apps.BusinessStoreAuthorizer;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.annotations.Validator;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.ios.vpp.VPPV2ClientConfigHandler;
import com.me.mdm.server.apps.ios.vpp.VPPV2TokenDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The Apple business store (VPP location token) of a business store of the customer.
 */
@Path("businessstore/ios")
public class IOSBusinessStoreController extends MdmBaseController {

    private static final Logger LOGGER = Logger.getLogger("MDMBStoreLogger");

    /** The store's token details; an empty object when the store has no token. */
    @GET
    @Validator(pathParam = "business_store_id", authorizerClass = BusinessStoreAuthorizer.class)
    @Path("{business_store_id}")
    public Response getVppTokenDetails(@Context ContainerRequestContext context, @PathParam("business_store_id") Long businessStoreID) {
        try {
            JSONObject details = VPPV2TokenDataHandler.getVppTokenDetails(businessStoreID);
            return Response.ok(details.toString(), MediaType.APPLICATION_JSON).build();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting the VPP token details of business store " + businessStoreID, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /** Checks the store's client configuration with Apple and updates it where it points at another server. */
    @PUT
    @Validator(pathParam = "business_store_id", authorizerClass = BusinessStoreAuthorizer.class)
    @Path("{business_store_id}/client_config")
    public Response updateVppClientConfig(@Context ContainerRequestContext context, @PathParam("business_store_id") Long businessStoreID) {
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        baseAPIModel.setCustomerUserDetails(context);
        JSONObject result = new VPPV2ClientConfigHandler().checkAndUpdateVPPClientConfig(businessStoreID, baseAPIModel.getCustomerId());
        return Response.ok(result.toString(), MediaType.APPLICATION_JSON).build();
    }
}
