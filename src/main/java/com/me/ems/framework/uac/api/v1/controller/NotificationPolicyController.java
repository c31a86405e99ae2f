/*
 * Exposes REST endpoints under notificationPolicy that read the notification policy and save
 * changes to it. A save is passed to the service object from NotificationPolicyFactoryProvider. An
 * audit record is then written to the security one-line log, holding the submitted policy with its
 * mail addresses masked and a success or failure remark chosen from the service's response status.
 * The service's response goes back to the client unchanged, whether or not the audit logging
 * succeeds.
 */
package com.me.ems.framework.uac.api.v1.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.ems.framework.common.api.annotations.RestrictMatched;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.NotificationPolicy;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.framework.uac.api.v1.service.NotificationPolicyServiceImpl;
import com.me.ems.framework.uac.factory.NotificationPolicyFactoryProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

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

@Path("notificationPolicy")
public class NotificationPolicyController {

	Logger logger = Logger.getLogger("UserManagementLogger");
	
	/**
	 * Used only by the GET handler; saving goes through the factory-supplied service instead.
	 */
	NotificationPolicyServiceImpl notificationPolicyServiceImpl = new NotificationPolicyServiceImpl();
	
	@GET
	@Produces("application/notificationPolicyResponse.v1+json")
	public Response getNotificationPolicyDetails() throws APIException {
		
		// The status is always 200 OK; the service's result becomes the body as it is.
		return Response.status(Response.Status.OK).entity(notificationPolicyServiceImpl.getNotificationPolicyDetails()).build();
	}
	
	@POST
	@Consumes("application/saveNotificationPolicy.v1+json")
	@RestrictMatched("Probe")
	public Response saveNotificationPolicyDetails(NotificationPolicy notificationPolicy,
			@Context ContainerRequestContext requestContext,
            @Context HttpServletRequest httpServletRequest)
			throws APIException {
		SecurityContext securityContext = requestContext.getSecurityContext();
        // The cast expects the authenticated principal on the request to be a User object.
        User user = (User) securityContext.getUserPrincipal();
        // The save runs before the masking below, so the service receives the addresses unmasked.
        Response response = NotificationPolicyFactoryProvider.getNotificationPolicyServiceObject().saveNotificationPolicyDetails(notificationPolicy, user, httpServletRequest);
        String remark;
        try {
        	ObjectMapper mapper = new ObjectMapper();
        	JSONObject data = new JSONObject();
        	// mask the mail addresses before they are written to the security log
        	List<String> maskedNotificationMails = notificationPolicy.getNotificationMails().stream().map(SecurityUtil::getMaskedMailAddress).collect(Collectors.toList());	
        	// This replaces the list on the caller's own policy object, which is why it happens
        	// only after the save has used the real addresses.
        	notificationPolicy.setNotificationMails(maskedNotificationMails);
        	data.put("notification_policy", mapper.writeValueAsString(notificationPolicy));
	        remark = "notification policy update successfully";
        	// Success here means 202 Accepted; any other status, including 200 OK, is logged as a
        	// failure.
        	if (response.getStatus() != Response.Status.ACCEPTED.getStatusCode()) {
        		remark = "notification policy update failed";
        	}
            data.put("REMARKS", remark);
            SecurityOneLineLogger.log("User_Management", "NotificationPolicyUpdate", data, java.util.logging.Level.INFO);
        } catch (JsonProcessingException jex) {
        	// Only JSON serialization failures are caught; they drop the audit record but still
        	// let the save response through.
        	logger.log(Level.WARNING, "Exception while logging the data of Notification policy", jex);
        }
	
		return response;
		
	}

}
