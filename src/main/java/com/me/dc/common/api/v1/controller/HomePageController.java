/*
 * Serves home page data: the base path returns the service's details as is, and dashboard reads
 * the customer ID and the caller's login ID from the request before passing both to the service.
 */
package com.me.dc.common.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.service.HomePageService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("homePage")
public class HomePageController {

    HomePageService service = new HomePageService();

    @GET
    @Path("")
    @Produces("application/helpLinks.v1+json")
    public HashMap homePageDetails() throws DCAPIException {

        return service.homePageDetails();

    }

    @GET
    @Path("dashboard")
    @Produces("application/dashboardData.v1+json")
    public HashMap dashboard(@Context ContainerRequestContext containerRequestContext, @Context SecurityContext securityContext) throws DCAPIException {
        // The X-Customer property must be present on the request context as a numeric String, for
        // example "12" becomes 12L. A missing one throws NumberFormatException, and a non-String
        // one throws ClassCastException.
        Long customerID = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long loginID = dcUser.getLoginID();

        return service.dashboard(loginID, customerID);

    }
}
