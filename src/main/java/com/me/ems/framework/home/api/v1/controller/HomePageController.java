package com.me.ems.framework.home.api.v1.controller;

import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.home.core.DefaultHomePageHandler;
import com.me.ems.framework.home.core.HomePageHandler;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The web console's home page through the product's HomePageHandler (the class the product names
 * for EMS_HOMEPAGE_HANDLER_CLASS, the framework's DefaultHomePageHandler when none is named):
 * GET homePage answers the home page details and shows or hides the home page messages for the
 * signed-in user; GET homePage/notificationMessage answers the product's notification message. The
 * path and the media types are chosen here.
 */
@Path("homePage")
public class HomePageController {

    private static final Logger LOGGER = Logger.getLogger(HomePageController.class.getName());

    static HomePageHandler getHomePageHandler() throws Exception {
        String[] classNames = ProductClassLoader.getMultiImplProductClass("EMS_HOMEPAGE_HANDLER_CLASS");
        if (classNames == null) {
            return new DefaultHomePageHandler();
        }
        return (HomePageHandler) Class.forName(classNames[0]).getDeclaredConstructor().newInstance();
    }

    @GET
    @Produces("application/homePage.v1+json")
    public Map<String, Object> getHomePageDetails(@Context SecurityContext securityContext) throws APIException {
        Map<String, Object> details = new HashMap<>();
        try {
            getHomePageHandler().setHomePageMessagesAndDetails((User) securityContext.getUserPrincipal(), details);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the home page details", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return details;
    }

    @GET
    @Path("notificationMessage")
    @Produces("application/homePageNotification.v1+json")
    public Map<String, Object> getNotificationMessage() throws APIException {
        try {
            return getHomePageHandler().getNotificationMsgContent();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the home page notification message", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
}
