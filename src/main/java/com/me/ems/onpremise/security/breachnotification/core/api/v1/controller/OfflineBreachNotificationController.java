/*
 * Exposes offline breach notification settings as a REST resource under
 * "security/offlineBreachNotification". A POST stores the settings and a GET reads them back. Each
 * handler holds no state and forwards straight to the service obtained from the factory provider
 * on every call. Both use versioned vendor media types for request and response.
 */
package com.me.ems.onpremise.security.breachnotification.core.api.v1.controller;

import com.me.ems.framework.common.api.annotations.RestrictMatched;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.breachnotification.core.OfflineBreachNotificationServiceFactoryProvider;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("security")
public class OfflineBreachNotificationController {

    /**
     * The POST only accepts bodies sent with the versioned vendor JSON type named below, and
     * replies in the matching details type.
     */
    @POST
    @Path("offlineBreachNotification")
    @Consumes("application/offlineBreachNotificationData.v1+json")
    @Produces("application/offlineBreachNotificationDetails.v1+json")
    @RestrictMatched("Probe")
    public Map setOfflineNotificationDetails(Map notificationData,@Context ContainerRequestContext requestContext,@Context HttpServletRequest httpServletRequest) throws APIException {
        // Only the body map and the servlet request are passed on; the container request context
        // is not forwarded.
        return OfflineBreachNotificationServiceFactoryProvider.getOfflineBreachNotificationService().setOfflineNotificationDetails(notificationData,httpServletRequest);
    }

    /**
     * A GET carries no body, so it only declares a response type.
     */
    @GET
    @Path("offlineBreachNotification")
    @Produces("application/offlineBreachNotificationDetails.v1+json")
    public Map getOfflineNotificationDetails() throws APIException { 
        return OfflineBreachNotificationServiceFactoryProvider.getOfflineBreachNotificationService().getOfflineNotificationDetails();
    }
}
