/*
 * Exposes two read-only endpoints under uac. One returns the logged-in User taken from the
 * security context; the other returns the feature map supplied by the user action utility from
 * ApiFactoryProvider.
 */
package com.me.ems.framework.uac.api.v1.controller;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("uac")
public class UserController {


	@GET
	@Path("userMeta")
	@Produces("application/userMeta.v1+json")
	public User getLoggedInUserMeta(@Context SecurityContext securityContext){
		// The principal itself is returned as the response body, so its serialized fields are what
		// the client sees.
		User dcUser = (User) securityContext.getUserPrincipal();
		return dcUser;
		}
	
	@GET
	@Path("applicableFeatures")
	@Produces("application/userApplicableFeatures.v1+json")
	public Map<String, Object> getUserApplicableFeatures() throws Exception {
		return ApiFactoryProvider.getUserActionUtil().getUserApplicableFeatures();
	}
	

}
