/*
 * Exposes the server maintenance window as REST endpoints under "maintenance", each delegating to
 * a MaintenanceWindowService obtained once per controller instance from
 * MaintenanceServiceFactoryProvider. Endpoints that need the caller read the DCUser from the
 * injected SecurityContext. The schedule-creation endpoint also writes one security log record per
 * attempt, whatever its outcome. Conflict checks, immediate start and schedule removal pass
 * straight through without reading the user.
 */
package com.me.dcop.maintenance.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.maintenance.factory.MaintenanceServiceFactoryProvider;
import com.me.dcop.maintenance.factory.MaintenanceWindowService;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

@Path("maintenance")

public class MaintenanceWindowController {
	/**
	 * Resolved when the controller is constructed, so every request handled by this instance uses
	 * the same service object.
	 */
	MaintenanceWindowService maintenanceWindowService = MaintenanceServiceFactoryProvider.getServerSettingsService();
	@Context
	SecurityContext securityContext;
	@GET
	@Produces({ "application/maintenanceDetails.v1+json" })
	public Map getMaintenanceDetails() throws DCAPIException {
		// The cast assumes the principal is a DCUser; any other principal type fails with
		// ClassCastException before the service is called.
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		Long userID = dcUser.getUserID();
		return this.maintenanceWindowService.getMaintenanceDetails(userID);
	}
	@POST
	@Path("scheduler")
	@Produces({ "application/maintenanceScheduleCreated.v1+json" })
	@Consumes({ "application/createMaintenanceSchedule.v1+json" })
	public Response createMaintenanceScheduler(Map scheduleDetails) throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		// Filled before the service call so the finally block can log the request fields even when
		// the call throws; keys absent from scheduleDetails are stored with null values.
		JSONObject logData = new JSONObject();
		logData.put("DOMAIN_NAME", dcUser.getDomainName());
		logData.put("AUTH_TYPE", dcUser.getAuthType());
		logData.put("DB_MAINTENANCE_TASK", scheduleDetails.get("databaseMaintenanceTask"));
		logData.put("WEEK_OF_MAINTENANCE", scheduleDetails.get("weeksOfMaintenance"));
		logData.put("PUSH_NOTIFY_USERS", scheduleDetails.get("pushNotifyUsers"));
		logData.put("DAY", scheduleDetails.get("day"));
		logData.put("TIME", scheduleDetails.get("time"));
		logData.put("TIMEZONE", scheduleDetails.get("timezone"));
		try {
			Response response = maintenanceWindowService.createMaintenanceScheduler(dcUser, scheduleDetails);
			logData.put("REMARK", "SUCCESS");
			return response;
		} catch (DCAPIException ex) {
			// The exception is rethrown unchanged after marking the record; a runtime exception of
			// another type skips this block, so the logged record then has no REMARK key.
			logData.put("REMARK", "FAILURE");
			throw ex;
		} finally {
			// Runs after both the return and the rethrow, so each attempt produces exactly one log
			// line.
			SecurityOneLineLogger.log("Server", "Modify_maintanceSchdle", logData, Level.INFO);
		}
	}

	@DELETE
	@Path("disablescheduler")
	@Consumes({ "application/disableMaintenanceScheduler.v1+json" })
	public Response disableMaintenanceScheduler() throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		Long userID = dcUser.getUserID();
		// longValue unboxes the ID, so a DCUser with a null user ID raises NullPointerException
		// here.
		return this.maintenanceWindowService.disableMaintenanceSchedule(userID.longValue());
	}
	@GET
	@Path("start")
	@Produces({ "application/maintenanceStarted.v1+json" })
	public Response immediateStartMaintenance() throws DCAPIException {
		return this.maintenanceWindowService.immediateStartMaintenance();
	}
	
	@DELETE
	@Path("scheduler")	
	@Consumes({ "application/removeMaintenanceSchedule.v1+json" })
	public Response removeMaintenanceSchedule() {
		return this.maintenanceWindowService.removeMaintenanceSchedule();
	}
	
	@POST
	@Path("conflicts")
	@Produces({ "application/maintenanceConflictedTasks.v1+json" })
	@Consumes({ "application/conflictedMaintenanceTask.v1+json" })
	public Map conflictingTasks(Map schedulerDetails) {
		return this.maintenanceWindowService.checkForConflictingTasks(schedulerDetails);
	}
	@POST
	@Path("isSchedulerConflictWithMaintenance")
	@Produces({ "application/schedulerDetails.v1+json" })
	@Consumes({ "application/conflictDetails.v1+json" })
	public Map<String, Object> isSchedulerConflictWithMaintenance(Map<String, Object> schedulerDetails) throws DCAPIException {
	    return this.maintenanceWindowService.isSchedulerConflictWithMaintenance(schedulerDetails);
	}
}
