/*
 * Serves the security feed notification setting at "patch/settings/securityFeedNotification",
 * where GET reads it and PUT updates it on the same path. Both methods resolve the caller's login
 * and user IDs from the request context through patchRequestUtils; the PUT also resolves the
 * customer ID and passes the request body map. All stored work is done by securityFeedService.
 */
package com.me.dc.patch.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.patch.api.v1.service.SecurityFeedsAlertService;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("patch/settings")
public class SecurityFeedsAlertController {

    /**
     * Static, so every instance shares the logger looked up by the name "PatchManagementLogger".
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
    SecurityFeedsAlertService securityFeedService = new SecurityFeedsAlertService();

    @GET
    @CustomerSegmented
    @Path("securityFeedNotification")
    @Produces({"application/securityFeedNotification.v1+json"})
    public HashMap getSecurityFeedNotification(@Context ContainerRequestContext requestContext) throws DataAccessException {
        Long loginId = patchRequestUtils.getLoginIdFromReq(requestContext);
        Long userId = patchRequestUtils.getUserIdFromReq(requestContext);
        return securityFeedService.getSecurityFeedNotification(loginId, userId);

    }

    @PUT
    @CustomerSegmented
    @Path("securityFeedNotification")
    @Produces({"application/securityFeedNotification.v1+json"})
    @Consumes({"application/securityFeedNotification.v1+json"})
    public HashMap updateSecurityFeedNotification(HashMap securityFeedMap, @Context ContainerRequestContext requestContext) throws Exception {
        // The update needs three identity values, one more than the read (the customer ID), all
        // resolved before the service call.
        Long loginId = patchRequestUtils.getLoginIdFromReq(requestContext);
        Long userId = patchRequestUtils.getUserIdFromReq(requestContext);
        Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
        return securityFeedService.updateSecurityFeedNotification(securityFeedMap, loginId, userId, customerId);
    }

}
