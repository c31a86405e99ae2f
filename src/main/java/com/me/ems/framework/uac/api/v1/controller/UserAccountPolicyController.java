/*
 * Exposes REST endpoints under userAccountPolicy for reading and saving the user account policy.
 * Reads go through the service held in a field. Saves go through the service from
 * UserAccountPolicyFactoryProvider, which receives the authenticated User and the servlet request.
 * Each save is then recorded in the security one-line log as the serialized policy plus a remark
 * derived from the response status, and the service's response is passed back unchanged.
 */
package com.me.ems.framework.uac.api.v1.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.ems.framework.common.api.annotations.RestrictMatched;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.framework.uac.api.v1.model.UserAccountPolicy;
import com.me.ems.framework.uac.api.v1.service.UserAccountPolicyServiceImpl;
import com.me.ems.framework.uac.factory.UserAccountPolicyFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

@Path("userAccountPolicy")
public class UserAccountPolicyController {
	
	
	Logger logger = Logger.getLogger("UserManagementLogger");
	
	/**
	 * Used only by the GET handler below.
	 */
	UserAccountPolicyServiceImpl userAccountPolicyServiceImpl = new UserAccountPolicyServiceImpl();
	
	@GET
	@Produces("application/userAccountPolicyResponse.v1+json")
	public Response getUserAccountPolicyDetails() throws APIException {
		
		// The status is fixed at 200 OK; only the body comes from the service.
		return Response.status(Response.Status.OK).entity(userAccountPolicyServiceImpl.getUserAccountPolicyDetails()).build();
	}
	
	@POST
	@Consumes("application/saveUserAccountPolicy.v1+json")
	@RestrictMatched("Probe")
	public Response saveUserAccountPolicyDetails(UserAccountPolicy userAccountPolicy,
			 @Context ContainerRequestContext requestContext,
             @Context HttpServletRequest httpServletRequest) throws APIException {
		
		SecurityContext securityContext = requestContext.getSecurityContext();
        // The cast expects the request's principal to be a User object.
        User user = (User) securityContext.getUserPrincipal();
		Response response = UserAccountPolicyFactoryProvider.getUserAccountPolicyServiceObject().saveUserAccountPolicyDetails(userAccountPolicy,user, httpServletRequest);
        String remark;
        try {
        	ObjectMapper mapper = new ObjectMapper();
        	JSONObject data = new JSONObject();
        	// The submitted policy is logged as a single JSON string under the user_accnt_policy
        	// key.
        	data.put("user_accnt_policy", mapper.writeValueAsString(userAccountPolicy));
	        remark = "user account policy update successfully";
        	// A status of 200 OK gives the success remark; every other status is recorded as a
        	// failure.
        	if (response.getStatus() != Response.Status.OK.getStatusCode()) {
        		remark = "user account policy update failed";
        	}
            data.put("REMARKS", remark);
            SecurityOneLineLogger.log("User_Management", "UserAccountPolicyUpdate", data, java.util.logging.Level.INFO);
        } 
        catch (JsonProcessingException jex) {
        	// Catching only serialization errors keeps a logging problem from turning a completed
        	// save into an error response.
        	logger.log(Level.WARNING, "Exception while logging the data of Password policy", jex);
        }
		return response;
		
	}

}
