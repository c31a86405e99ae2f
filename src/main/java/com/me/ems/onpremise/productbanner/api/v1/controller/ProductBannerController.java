package com.me.ems.onpremise.productbanner.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerData;
import com.me.ems.onpremise.productbanner.api.v2.service.ProductBannerService;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The first version of the product banner API: the banner to show the signed-in user and the
 * user's answer to it. The banner service picks the banner kind the setup applies to, as for the
 * second version.
 */
@Path("banner")
public class ProductBannerController {
    static final Logger logger = Logger.getLogger(ProductBannerController.class.getName());

    @GET
    @Produces("application/bannerContent.v1+json")
    public BannerData getBannerData(@Context SecurityContext request) throws APIException {
        User user = (User) request.getUserPrincipal();
        return new ProductBannerService().getBannerData(user, false);
    }

    @PUT
    public Response action(@Context SecurityContext request, @QueryParam("templateID") String bannerID, @QueryParam("action") String action) throws APIException {
        User user = (User) request.getUserPrincipal();
        if (bannerID == null) {
            logger.log(Level.SEVERE, "templateID is not sent in request.");
            throw new APIException("IAM0003");
        }
        new ProductBannerService().updateBannerAction(bannerID, action, user, false);
        return Response.ok().build();
    }
}
