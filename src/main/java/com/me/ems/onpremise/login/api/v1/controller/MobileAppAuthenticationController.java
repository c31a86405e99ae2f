/*
 * Handles mobile app sign-in through two POST endpoints. register is open to any caller under role
 * checks and returns whatever the service produces from the posted details. authenticate takes the
 * signed-in user from the security context and asks the service for a token, then ends the HTTP
 * session.
 */
package com.me.ems.onpremise.login.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.login.api.v1.service.MobileAppAuthenticationService;

import java.util.Map;

import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("mobileApp")
public class MobileAppAuthenticationController {

	MobileAppAuthenticationService	mobileAppAuthService = new MobileAppAuthenticationService();
	@Context
	SecurityContext securityContext;

	@POST
	@Path("authenticate")
	@Consumes("application/mobileAppDetails.v1+json")
	@Produces("application/mobileAppAuthToken.v1+json")
	public Response getAuthTokenForMApp(@Context HttpServletRequest request, Map<String, Object> mobileAppDetailsMap) throws APIException {
		Map<String, String> responseMap = null;
		try {
			// The principal is cast to the framework User type, and the service receives both the
			// posted details and this user.
			User user = (User) securityContext.getUserPrincipal();
			responseMap = mobileAppAuthService.getAuthTokenForMApp(mobileAppDetailsMap, user);
		} catch (APIException ex) {
			// The session is invalidated before the APIException is rethrown and again after
			// success, so neither path keeps the session. getSession() creates a session if none
			// exists, so there is always one to invalidate.
			request.getSession().invalidate();
			throw ex;
		}
		request.getSession().invalidate();
		return Response.status(javax.ws.rs.core.Response.Status.OK).entity(responseMap).build();
	}

	@POST
	@PermitAll
	@Path("register")
	@Consumes("application/mobileAppRegistration.v1+json")
	@Produces("application/mobileAppRegistrationConfirmation.v1+json")
	public Response registerAuthToken(@Context HttpServletRequest request, Map<String, Object> mobileAppDetailsMap) throws APIException {
		// Unlike authenticate, this endpoint carries PermitAll and leaves the session untouched.
		Map<String, String> responseMap = mobileAppAuthService.registerAuthToken(mobileAppDetailsMap);
		return Response.status(javax.ws.rs.core.Response.Status.OK).entity(responseMap).build();
	}
}
