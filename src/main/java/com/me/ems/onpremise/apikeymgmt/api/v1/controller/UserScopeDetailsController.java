/*
 * Returns the scope details of the calling user at "userScopes". The user comes from the request's
 * security context and is passed straight to UserScopeDetailsService.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.UserScopeDetails;
import com.me.ems.onpremise.apikeymgmt.api.v1.service.UserScopeDetailsService;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * An empty class path means the method path "userScopes" sits directly under the application root.
 */
@Path("")
public class UserScopeDetailsController {

    /**
     * Shares the "APIKeyMgmtLogger" logger name, so these FINE entries land in the same log as
     * other loggers using that name.
     */
    private final static Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");
    private final UserScopeDetailsService userScopeDetailsService;

    public UserScopeDetailsController() {
        userScopeDetailsService = new UserScopeDetailsService();
    }

    /**
     *  Fetches the user scopes for the logged in user  
     * @param requestContext - ContainerRequestContext 
     * @return  {@link UserScopeDetails} object
     * @throws APIException
     */
    @GET
    @Path("userScopes")
    @Produces({"application/userScopeDetails.v1+json"})
    public UserScopeDetails getUserScopeDetails(@Context ContainerRequestContext requestContext) throws APIException {
    	LOGGER.log(Level.FINE, "emsapi/userScopes api get call initiated");
        // The cast requires the authentication layer to have set a User as principal; a different
        // principal type throws ClassCastException.
        User user = (User) requestContext.getSecurityContext().getUserPrincipal();
        return userScopeDetailsService.getUserScopeDetailsForLoggedInUser(user);
    }
}
