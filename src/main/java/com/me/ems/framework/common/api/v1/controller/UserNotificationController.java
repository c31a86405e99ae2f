/*
 * Serves notification recipient settings. GET reads them for the functionality named in the func
 * query parameter, and PUT sends a map of changes for a path segment. Both pass their inputs
 * straight to UserNotificationService.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.service.UserNotificationService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("notifyUsers")
public class UserNotificationController {

    /**
     * Static, so every controller instance and request shares one service instance.
     */
    private static final UserNotificationService userNotificationService = new UserNotificationService();

    @GET
    @Produces("application/notifyUsers.v1+json")
    public HashMap<String, HashSet> getNotifyUsers(@QueryParam("func") String functionality) throws APIException {
        return userNotificationService.getNotifyUsers(functionality);
    }

    @PUT
    @Path("{path}")
    @Consumes("application/notifyUsers.v1+json")
    public void updateNotifyUsers(@PathParam("path") String path, Map<String, HashSet> notifyChangesToUserMap) throws APIException {
        // Returns nothing, so JAX-RS answers a successful PUT with an empty 204 response.
        userNotificationService.updateNotifyUsers(path, notifyChangesToUserMap);
    }

}
