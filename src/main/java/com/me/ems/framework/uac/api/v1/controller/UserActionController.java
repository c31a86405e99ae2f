/*
 * Exposes two POST endpoints under users/{loginID} that disable or reactivate the account with
 * that numeric login id. Each takes the acting User from the request's security context and passes
 * it, along with the target id and the servlet request, to the service from
 * UserActionFactoryProvider. Whatever the service returns is wrapped in a 200 OK response.
 */
package com.me.ems.framework.uac.api.v1.controller;

import com.me.ems.framework.common.api.annotations.RestrictMatched;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.framework.uac.factory.UserActionFactoryProvider;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("users")
public class UserActionController {
    private static Logger logger = Logger.getLogger("UserManagementLogger");

    @POST
    @Path("{loginID}/disable")
    @Consumes("application/disableuser.v1+json")
    @Produces("application/disableuser.v1+json")
    @RestrictMatched("Probe")
    public Response disableUser(@PathParam(value = "loginID") Long loginID, @Context ContainerRequestContext requestContext,
            @Context HttpServletRequest httpServletRequest) throws APIException {
        SecurityContext securityContext = requestContext.getSecurityContext();
        // The acting user, not the target account, is what goes to the service as the second
        // argument; the cast assumes the principal is a User.
        User user = (User) securityContext.getUserPrincipal();
        // The status is 200 OK whatever the service returns, unless it throws APIException, so the
        // body alone tells the outcome.
        return Response.status(Response.Status.OK)
                .entity(UserActionFactoryProvider.getUserActionServiceObject().disableUserAccount(loginID, user, httpServletRequest))
                .build();
    }

    @POST
    @Path("{loginID}/reactivate")
    @Consumes("application/reactivateuser.v1+json")
    @Produces("application/reactivateuser.v1+json")
    @RestrictMatched("Probe")
    public Response reactivateUser(@PathParam(value = "loginID") Long loginID, @Context ContainerRequestContext requestContext,
            @Context HttpServletRequest httpServletRequest) throws APIException {
        SecurityContext securityContext = requestContext.getSecurityContext();
        // This follows the same flow as disableUser but calls reactivateUserAccount.
        User user = (User) securityContext.getUserPrincipal();
        return Response.status(Response.Status.OK)
                .entity(UserActionFactoryProvider.getUserActionServiceObject().reactivateUserAccount(loginID, user, httpServletRequest))
                .build();
    }
}
