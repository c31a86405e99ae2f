/*
 * Serves the server's system-requirement status and lets the UI postpone a requirement alert,
 * passing both straight to SystemRequirementService.
 */
package com.me.dcop.server.api.v1.controller;

import com.me.dcop.server.api.v1.service.SystemRequirementService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

@Path("webserver")
public class SystemRequirementController {

	SystemRequirementService systemRequirementService= new SystemRequirementService();

	@GET
	@Path("/sysRequirements")
	@Produces("application/currentSystemConfiguration.v1+json")
	public JSONObject getSysRequirementDetails(@QueryParam("refresh") @DefaultValue("false") boolean refresh)
	{
		// refresh defaults to false. When it is true, the service rechecks VM resources before
		// building the status.
		JSONObject json = systemRequirementService.getSysRequirementStatus(refresh);
		return json;
	}

	@POST
    @Path("/setAlertReminder/{msgID}")
    @Consumes("application/reminderDetails.v1+json")
    public Response setAlertReminder(Map reminderDetails,@PathParam("msgID") String msgID) 
	{
		// The noOfDays body value is turned into a string, so a number or a numeric string both
		// work. A missing key becomes the text "null", which the service's integer parse rejects.
		// Otherwise the response is 200 whenever the service returns without throwing.
		String noOfDays = String.valueOf(reminderDetails.get("noOfDays"));
		systemRequirementService.setReminder(noOfDays, msgID);
		return Response.ok().build();
	}
}
