/*
 * Exposes REST endpoints under password-policy for reading and saving the password policy, both
 * handled by the service object from PasswordPolicyFactoryProvider. After a save, the submitted
 * policy is serialized with Jackson and written to the security one-line log along with a remark
 * chosen from the service's response status. The service's response is returned to the client as
 * it is, even when building the audit record fails.
 */
package com.me.ems.framework.uac.api.v1.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.ems.framework.common.api.annotations.RestrictMatched;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.PasswordPolicy;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.framework.uac.api.v1.service.PasswordPolicyServiceImpl;
import com.me.ems.framework.uac.factory.PasswordPolicyFactoryProvider;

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

@Path("password-policy")
public class PasswordPolicyController {
	
	Logger logger = Logger.getLogger("UserManagementLogger");
	
	PasswordPolicyServiceImpl passwordPolicyServiceImpl = new PasswordPolicyServiceImpl();
	
	@GET
	@Produces("application/passwordPolicyResponse.v1+json")
	public Response getPasswordPolicyDetails() throws APIException {
		
		// The factory's service supplies the body, and the status is always 200 OK.
		return Response.status(Response.Status.OK).entity(PasswordPolicyFactoryProvider.getPasswordPolicyServiceObject().getPasswordPolicyDetails()).build();
	}
	
	@POST
	@Consumes("application/savePasswordPolicy.v1+json")
	@RestrictMatched("Probe")
	public Response savePasswordPolicyDetails(PasswordPolicy passwordPolicy, @Context ContainerRequestContext requestContext,
            @Context HttpServletRequest httpServletRequest) throws APIException {
		SecurityContext securityContext = requestContext.getSecurityContext();
        // The cast assumes the authenticated principal on the request is a User; that user and the
        // raw servlet request are handed to the service.
        User user = (User) securityContext.getUserPrincipal();
		Response response = PasswordPolicyFactoryProvider.getPasswordPolicyServiceObject().savePasswordPolicyDetails(passwordPolicy,user, httpServletRequest);
        String remark;
        try {
        	ObjectMapper mapper = new ObjectMapper();
        	JSONObject data = new JSONObject();
        	// The whole policy object is serialized into one string field of the audit record.
        	data.put("password_policy", mapper.writeValueAsString(passwordPolicy));
	        remark = "password policy update successfully";
        	// Only 200 OK counts as success; any other status from the service, such as 202, gives
        	// the failure remark.
        	if (response.getStatus() != Response.Status.OK.getStatusCode()) {
        		remark = "password policy update failed";
        	}
            data.put("REMARKS", remark);
            SecurityOneLineLogger.log("User_Management", "PasswordPolicy_Update", data, java.util.logging.Level.INFO);
        }
        catch (JsonProcessingException jex) {
        	// A serialization failure only drops the audit record; the response below is
        	// unaffected.
        	logger.log(Level.WARNING, "Exception while logging the data of Password policy", jex);
        }
		return response;
	}

}
