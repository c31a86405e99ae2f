package com.me.mdm.api.controller;

import com.adventnet.sym.server.mdm.apps.BusinessStoreAuthorizer;
import com.me.dmj.core.annotations.Validator;
import com.me.mdm.server.apps.ios.vpp.VPPV2TokenDataHandler;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * The customer's Apple business stores (a volume purchase token each), by business_store_id: the token's details,
 * and removing the token with its store.
 */
@Path("businessstore/ios")
public class IOSBusinessStoreController extends MdmBaseController {

    private final VPPV2TokenDataHandler tokenDataHandler = new VPPV2TokenDataHandler();

    /** The store's token details (the MdVPPTokenDetails columns and the store's); empty when it has no token. */
    @GET
    @Validator(pathParam = "business_store_id", authorizerClass = BusinessStoreAuthorizer.class)
    @Path("{business_store_id}")
    public Response getStoreDetails(@PathParam("business_store_id") Long businessStoreID) throws Exception {
        return Response.status(Response.Status.OK).entity(VPPV2TokenDataHandler.getVppTokenDetails(businessStoreID).toMap()).build();
    }

    /** Removes the store's token and the store; answers the token's LOCATION_NAME and ORG_TYPE. */
    @DELETE
    @Validator(pathParam = "business_store_id", authorizerClass = BusinessStoreAuthorizer.class)
    @Path("{business_store_id}")
    public Response removeStore(@PathParam("business_store_id") Long businessStoreID) throws Exception {
        return Response.status(Response.Status.OK).entity(tokenDataHandler.deleteVPPToken(businessStoreID).toMap()).build();
    }
}
