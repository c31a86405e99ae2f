/*
 * Serves the v2/banner REST endpoints: one reads the caller's banner, one records an action on a
 * banner and one sends an assistance request. Each handler takes the user from the security
 * context's principal and hands the work to a new ProductBannerService. PUT rejects a missing
 * templateID, and POST rejects a missing templateID or mailID, with APIException code IAM0003
 * before the service is called. GET takes no identifier and returns the service's BannerData as
 * application/bannerContent.v2+json.
 */
package com.me.ems.onpremise.productbanner.api.v2.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerData;
import com.me.ems.onpremise.productbanner.api.v2.service.ProductBannerService;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("v2/banner")
public class ProductBannerController {
    static final Logger logger = Logger.getLogger(ProductBannerController.class.getName());

    @GET
    @Produces("application/bannerContent.v2+json")
    public BannerData getBannerData(@Context SecurityContext request) throws APIException {
        // The principal is cast to User without a check, so the security layer must supply a User
        // instance here.
        User user = (User) request.getUserPrincipal();
        return new ProductBannerService().getBannerData(user, false);
    }

    @PUT
    public Response action(@Context SecurityContext request, @QueryParam("templateID") String bannerID, @QueryParam("action") String action) throws APIException {
        User user = (User) request.getUserPrincipal();
        // Only templateID is checked; action is passed on as it is, which is null when the query
        // parameter is absent.
        if (bannerID == null) {
            logger.log(Level.SEVERE, "templateID is not sent in request.");
            throw new APIException("IAM0003");
        }
        new ProductBannerService().updateBannerAction(bannerID, action, user, false);
        return Response.ok().build();
    }

    @POST
    @Path(value = "assist")
    @Consumes(value = "application/bannerAssistance.v2+json")
    public Response assist(Map<String, String> payload, @Context SecurityContext request) throws APIException {
        User user = (User) request.getUserPrincipal();
        String mailID = payload.get("mailID");
        String bannerID = payload.get("templateID");
        // Both keys come from the JSON body map; an empty string still passes this null check.
        if (bannerID == null || mailID == null) {
            logger.log(Level.SEVERE, "templateID or mailID is not sent in the payload of request.");
            throw new APIException("IAM0003");
        }
        new ProductBannerService().assistCustomer(user, bannerID, mailID);
        return Response.ok().build();
    }
}
