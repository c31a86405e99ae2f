/*
 * Lists and dismisses software deployment feature notifications for the calling user. Both
 * handlers take the DCUser principal from the request's security context and pass it to a shared
 * SDFeatureNotificationService, and the class-level annotation asks for a customer id on every
 * request.
 */
package com.me.dc.softwaredeployment.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.service.SDFeatureNotificationService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("swDeployment/features")
@CustomerSegmented(requireCustomerID = true)
public class SDFeatureNotificationController {
	SDFeatureNotificationService sdFeatureNotificationService = new SDFeatureNotificationService();
	
	@GET
    @Produces({"application/featureNotificationsSD.v1+json"})
    public Map<String, List<Map>> getFeatureNotificationsToShow(@Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The user is the only input, so which notifications are shown depends on that user alone.
        return sdFeatureNotificationService.getFeatureNotificationsToShow(dcUser);
    }
	
	@POST
    @Produces({"application/closedFeatureNotificationsSDStatus.v1+json"})
    @Consumes({"application/closeFeatureNotificationsSD.v1+json"})
    public Map<String, Boolean> closeFeatureNotificationsToShow(Map.Entry<String, String> settingsMap, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The body is bound as a single key-value entry and passed with the user, and the service
        // returns a map of per-key Boolean results.
        return sdFeatureNotificationService.closeFeatureNotification(dcUser, settingsMap);
    }
	
}
