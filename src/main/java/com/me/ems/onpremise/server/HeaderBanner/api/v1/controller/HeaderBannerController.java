/*
 * Serves a GET endpoint that returns the header banner to show the signed-in user. It first asks
 * the product's header banner API whether banners apply at all. If they do, it passes the request
 * principal to HeaderBannerService, which wraps HeaderBannerUtil.
 */
package com.me.ems.onpremise.server.HeaderBanner.api.v1.controller;

import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.server.HeaderBanner.api.v1.service.HeaderBannerService;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("headerBanner")
public class HeaderBannerController {

    private HeaderBannerService headerBannerService = new HeaderBannerService();


    @Context
    private SecurityContext securityContext;


    @GET
    @Produces("application/headerBannerDetails.v1+json")
    public Map<String, Object> getBannerDetails(Long userID) throws APIException{

        // When the product reports banners as not applicable, the client receives an empty JSON
        // object and no banner lookup or database work happens.
        if (!ApiFactoryProvider.getProductHeaderBannerServiceAPI().isHeaderBannerApplicable()) {
            return Collections.emptyMap();
        }

        // The banner is chosen from the injected security principal, not from the userID argument;
        // the cast assumes the authentication layer supplies a User.
        User user = (User) securityContext.getUserPrincipal();
        return headerBannerService.getBannerDetails(user);
    }
}
