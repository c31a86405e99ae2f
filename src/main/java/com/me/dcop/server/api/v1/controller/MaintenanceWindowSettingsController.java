package com.me.dcop.server.api.v1.controller;

import com.me.dcop.server.api.v1.service.MaintenanceWindowService;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Tells whether a replication window (start and end time, days of the week) falls into the
 * scheduled maintenance window.
 */
@Path("maintenanceWindowSettings")
public class MaintenanceWindowSettingsController {

	MaintenanceWindowService maintenanceWindowService = new MaintenanceWindowService();

	@GET
	@Path("replicationConflict")
	@Produces("application/replicationConflict.v1+json")
	public Map checkReplicationConflict(@QueryParam("windowStartTime") String windowStartTime, @QueryParam("windowEndTime") String windowEndTime, @QueryParam("daysOfWeek") String daysOfWeek)
	{
		return maintenanceWindowService.checkReplicationConflict(windowStartTime, windowEndTime, daysOfWeek);
	}
}
