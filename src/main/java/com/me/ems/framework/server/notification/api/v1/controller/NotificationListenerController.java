/*
 * Exposes two REST endpoints under "notifications" that serve per-user notifications. GET picks
 * the one notification that is due for the calling user. PUT on "action" records the user's
 * response to a named notification. Each request builds a fresh NotificationListenerHandler from
 * the request's principal, so no handler state survives between calls.
 */
package com.me.ems.framework.server.notification.api.v1.controller;

import com.me.devicemanagement.framework.server.notification.NotificationData;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.server.notification.core.NotificationListenerHandler;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("notifications")
public class NotificationListenerController {
    @Context
    SecurityContext securityContext;

    @GET
    @Produces("application/notification.v1+json")
    public NotificationData getNotification() {
        // The principal is cast to User, so the security layer must install a User as principal or
        // this cast fails.
        User dcUser = (User) securityContext.getUserPrincipal();
        NotificationListenerHandler notificationListenerHandler = new NotificationListenerHandler(dcUser);
        return notificationListenerHandler.invokeNotificationListeners();
    }

    @PUT
    @Path("action")
    @Consumes("application/notificationAction.v1+json")
    public Response updateNotificationStatus(Map<String, Object> additionalActionData, @QueryParam("name") String notificationName, @QueryParam("action") String notificationAction) throws APIException {
        User dcUser = (User) securityContext.getUserPrincipal();
        NotificationListenerHandler notificationListenerHandler = new NotificationListenerHandler(dcUser);
        return notificationListenerHandler.updateNotificationAction(dcUser, notificationName, notificationAction, additionalActionData);
    }
}
