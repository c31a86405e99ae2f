/*
 * Exposes a PUT endpoint that takes a JSON list of tracking records under a versioned vendor media
 * type and hands it, with the signed-in user, to the shared tracking service, returning that
 * service's Response unchanged.
 */
package com.me.ems.framework.metracking.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.metracking.api.v1.service.ServerMETrackingService;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("metracking")
public class ServerMETrackingController {

	private static final ServerMETrackingService service = ServerMETrackingService
			.getInstance();

	@PUT
	@Path("activitydetails")
	@Consumes("application/metrackingDetails.v1+json")
	public Response addOrUpdateBulkMETrackerData(
			List<Map<String, ?>> metrackingData,
			@Context SecurityContext securityContext) throws APIException {
		// The cast expects the security layer to supply a User principal; any other principal type
		// would throw ClassCastException here.
		User dcUser = (User) securityContext.getUserPrincipal();
		return service.addOrUpdateBulkMeTrackingData(dcUser, metrackingData);
	}

}
