/*
 * Exposes remote shutdown as a JAX-RS resource under /tools/shutdown, covering immediate shutdown,
 * scheduled shutdown tasks (create, edit, save, suspend, resume, run now, remove), progress
 * polling, default targets and logged-on users. Nearly every handler casts the request principal
 * to DCUser and hands the work to one shared RemoteShutdownService. Some handlers first add the
 * user and a customer ID into the request body map. Suspend, resume and delete turn the service's
 * Boolean into 204 or the UNPROCESSABLE_ENTITY status, and write a security log record only on
 * success. The platform-taking endpoints reject any platform outside 0 to 3 before the service is
 * reached.
 */
package com.me.dc.tools.shutdown.api.v1.controller;

import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.tools.common.api.annotations.CGScopeAllowedAction;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.tools.shutdown.api.annotations.NotPMPProfessionalEdition;
import com.me.dc.tools.wakeonlan.api.annotations.ValidTask;
import com.me.dc.tools.shutdown.api.v1.service.RemoteShutdownService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

@Path("/tools/shutdown")
public class RemoteShutdownController {

    /**
     * Created with the controller and used by every handler; the controller keeps no other state,
     * so all per-request data travels through method arguments and the maps built below.
     */
    RemoteShutdownService remoteShutdownService = new RemoteShutdownService();

    @GET
    @CustomerSegmented
    @Path("")
    @Produces("application/shutdownInfo.v1+json")
    public HashMap showShutdownIntro(@Context SecurityContext securityContext) throws DCAPIException {
        // The cast assumes the principal is a DCUser; any other principal type makes this throw
        // ClassCastException before the service is called.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return remoteShutdownService.showShutdownIntro(dcUser);
    }

    @GET
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @CustomerSegmented
    @Path("/tasks")
    @Produces("application/scheduledShutdownInfo.v1+json")
    public HashMap showScheuledShutdown(@Context SecurityContext securityContext) throws DCAPIException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return remoteShutdownService.showScheduledShutdownIntro(dcUser);
    }

    @GET
    @NotRAPProfessionalEdition
	@Path("/settings")
    @Produces("application/immediateShutdownSettings.v1+json")
    public HashMap showImmediateShutdownSettings(@QueryParam("operationType") String operation) throws DCAPIException {
        return remoteShutdownService.getImmediateShutdownSettings(operation);
    }

    @GET
    @CustomerSegmented
    @ValidTask
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/{taskID}")
    @Produces("application/taskDetails.v1+json")
    public Hashtable showTaskDetails(@PathParam("taskID") Long taskId, @Context SecurityContext securityContext) throws DCAPIException{
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return remoteShutdownService.getTaskDetails(dcUser, taskId);
    }
    
    @PUT
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @Path("/executeShutdownNow")
    @Consumes("application/shutdownNowParams.v1+json")
    @Produces("application/shutdownNowStatus.v1+json")
    public HashMap executeShutdown(@Context SecurityContext securityContext, Map executeShutdownParams) throws DCAPIException {
        DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
        // The service reads the caller from the body map, so the authenticated user is stored
        // under "dcUser" and replaces any value a client sent with that key.
        executeShutdownParams.put("dcUser", dcUser);
        return remoteShutdownService.executeShutdownNow(executeShutdownParams);
    }

    @GET
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/add")
    @Produces("application/defaultTaskInfo.v1+json")
    public Hashtable createScheduledTask(@QueryParam("platform") String platform, @Context HttpServletRequest servletRequest, @Context SecurityContext securityContext) throws DCAPIException {

    	DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		// A null or non-numeric platform gets the same BAD_REQUEST as an out-of-range one.
		// Only 0 to 3 inclusive pass: "2" is accepted, while "4" or "-1" gets BAD_REQUEST
		// with INVALID_PLATFORM_ID.
		Integer platformInt;
		try {
			platformInt = Integer.valueOf(platform);
		} catch (NumberFormatException e) {
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PLATFORM_ID, "mdm.enroll.agent_settings_option_invalid");
		}
		if(platformInt >= 0 && platformInt <= 3) {
	        // The raw string is forwarded, not platformInt, so for example "02" parses to 2,
	        // passes the check and reaches the service still as "02".
	        return remoteShutdownService.createShutdownTask(platform, dcUser, servletRequest);
		} else {
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PLATFORM_ID, "mdm.enroll.agent_settings_option_invalid");
		}
    }

    @PUT 
	@CustomerSegmented
	@ValidTask
	@CGScopeAllowedAction
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
	@Path("/tasks/{taskID}/suspend")
	public Response suspendTask(@PathParam("taskID") Long taskID, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		// The customer scope comes from the request property "X-Customer": null or "all" in any
		// letter case becomes a null customerID (no single customer), while any other value must
		// parse as a long, e.g. "12" gives 12L, and a non-numeric value throws
		// NumberFormatException instead of a DCAPIException.
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        Boolean isActionSuccess = remoteShutdownService.shutdownTaskAction(taskID, "suspend", dcUser.getName(), customerID);
        // The log record carries the operation name and the task ID, and is written only when the
        // service reports success.
        JSONObject securityLoggerObject = new JSONObject();
        securityLoggerObject.put("Operation","Suspend");
        securityLoggerObject.put("TaskId", taskID);
        if(isActionSuccess) {
            SecurityOneLineLogger.log("Tools_Management", "Schedule_Shutdown", securityLoggerObject, Level.INFO);
            return Response.status(Response.Status.NO_CONTENT).build();
		}

		// On failure the response carries the UNPROCESSABLE_ENTITY status code with no body, and
		// no security log entry is made.
		return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
	}

    @PUT 
	@CustomerSegmented
	@ValidTask
	@CGScopeAllowedAction
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
	@Path("/tasks/{taskID}/resume")
	public Response resumeTask(@PathParam("taskID") Long taskID, @Context SecurityContext securityContext, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
        // Same flow as suspendTask, with action "resume" sent to the service and "Resume" recorded
        // as the logged operation.
        Boolean isActionSuccess = remoteShutdownService.shutdownTaskAction(taskID, "resume", dcUser.getName(), customerID);
        JSONObject securityLoggerObject = new JSONObject();
        securityLoggerObject.put("Operation","Resume");
        securityLoggerObject.put("TaskId", taskID);
        if(isActionSuccess) {
            SecurityOneLineLogger.log("Tools_Management", "Schedule_Shutdown", securityLoggerObject, Level.INFO);
            return Response.status(Response.Status.NO_CONTENT).build();
		}

		return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
	}
        
    @GET
    @CustomerSegmented
    @ValidTask
	@CGScopeAllowedAction
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/{taskID}")
    @Produces("application/editShutdownTask.v1+json")
    public Hashtable editShutdownTask(@PathParam("taskID") String taskID, @Context HttpServletRequest servletRequest, @Context SecurityContext securityContext) throws DCAPIException{
    	// The taskID string goes to the service unparsed, together with the servlet request.
    	DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return remoteShutdownService.editShutdownTask(taskID, dcUser, servletRequest);
    }
    
    @GET
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/taskExists")
    @Produces("application/taskExistsInfo.v1+json")
    public Map validateTaskName(@QueryParam("taskID") String taskID, @QueryParam("taskName") String taskName, @Context SecurityContext securityContext) throws DCAPIException {
    	DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
    	// A fresh map is built from the query parameters because the service takes its input as a
    	// map; either parameter is null when missing from the query.
    	Map saveShutdownHash  = new HashMap();
    	Map resHash = new HashMap();
		saveShutdownHash.put("taskID", taskID);
		saveShutdownHash.put("taskName", taskName);
		saveShutdownHash.put("dcUser", dcUser);
		Boolean isValidTaskName = remoteShutdownService.validateTaskName(saveShutdownHash);
	    // The reply is a one-entry map, e.g. {"isValidTaskName": true}.
	    resHash.put("isValidTaskName",isValidTaskName);
	    return resHash;          
    }
    @POST
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("/tasks")
    @Consumes("application/shutdownTaskParams.v1+json")
    @Produces("application/saveShutdownTask.v1+json")
    public Hashtable saveShutdownTask (@Context HttpServletRequest servletRequest, @Context ContainerRequestContext requestContext, @Context SecurityContext securityContext, Map saveShutdownHash) throws DCAPIException{
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		// Same X-Customer handling as suspendTask; a null customerID is still stored in the body
		// map under "customerID".
		Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? null : Long.parseLong(customerIDStr);
		saveShutdownHash.put("dcUser", dcUser);
		saveShutdownHash.put("customerID", customerID);
		return remoteShutdownService.saveTask(saveShutdownHash, servletRequest);
    }

    @GET
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/shutdownProgress")
    @Produces("application/shutdownProgress.v1+json")
    public HashMap getShutdownProgress(@QueryParam("taskType") String taskType) throws DCAPIException {
        // taskType is passed through as given, null when absent.
        return remoteShutdownService.getShutdownProgressStatus(taskType);
    }
    
	@PUT 
	@CustomerSegmented
	@ValidTask
	@CGScopeAllowedAction
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
	@Path("/tasks/{taskID}/executeNow")
	@Produces("application/executeShutdownTaskInfo.v1+json")
	public HashMap executeShutdownTask(@PathParam("taskID") String taskIDStr, @Context SecurityContext securityContext) throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		// The task ID stays a string here; parsing it is left to the service.
		return remoteShutdownService.executeShutdownTask(taskIDStr, dcUser);
	}
	

	@DELETE
	@CustomerSegmented
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
	@Path("/tasks")
	@Produces("application/handleShutdownTaskInfo.v1+json")
	public Response removeShutdownTask(@Context SecurityContext securityContext, Map tasksIDsMap) throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        // The service gets the user name, the request body with the task IDs, and the admin flag
        // of the caller.
        Boolean isActionSuccess = remoteShutdownService.removeShutdownTask(dcUser.getName(), tasksIDsMap, dcUser.isAdminUser());
        if(isActionSuccess) {
            JSONObject securityLoggerObject = new JSONObject();
            securityLoggerObject.put("Operation","Delete");
            // The body entries are merged after "Operation" is set, so a body key named
            // "Operation" would replace it in the record; unlike suspend and resume, the record is
            // logged as its string form.
            securityLoggerObject.putAll(tasksIDsMap);
            SecurityOneLineLogger.log("Tools_Management", "Schedule_Shutdown", String.valueOf(securityLoggerObject), Level.INFO);
            return Response.status(Response.Status.NO_CONTENT).build();
		}
            JSONObject responseMessage = new JSONObject();
            // On failure the body carries a localized message under "message", alongside the
            // UNPROCESSABLE_ENTITY status.
            responseMessage.put("message",I18N.getMsg("dc.tools.shtdn.otr_tech_del"));
        return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).entity(responseMessage).build();
	}
    
    @PUT
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/stopShutdownProgress")
    @Produces("application/stopShutdownProgressInfo.v1+json")
    public HashMap stopShutdownProgress(@Context SecurityContext securityContext) throws DCAPIException{
    	DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        // Only the user name is handed on; no task ID is involved, so the stop applies to whatever
        // the service tracks for that user.
        return remoteShutdownService.stopShutdownAction(dcUser.getName());
    }
    
	@GET
	@CustomerSegmented
    @NotRAPProfessionalEdition
	@NotPMPProfessionalEdition
	@Path("tasks/defaultTargets")
	@Produces("application/defaultTargetListInfo.v1+json")
	public HashMap getDefaultTargetList(@QueryParam("platform") String platform, @Context SecurityContext securityContext) throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		Integer platformID;
		try {
			// Same 0 to 3 platform check as createScheduledTask, but the parsed Integer is what
			// reaches the service, so "02" arrives as 2.
			platformID = Integer.valueOf(platform);
		} catch (NumberFormatException e) {
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PLATFORM_ID, "mdm.enroll.agent_settings_option_invalid");
		}
		if(platformID >= 0 && platformID <= 3) {
			return remoteShutdownService.getDefaultTargetDetails(platformID, dcUser);
		} else {
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_PLATFORM_ID, "mdm.enroll.agent_settings_option_invalid");
		}
	}
	
	@GET
	@ValidTask
	@CustomerSegmented
    @NotRAPProfessionalEdition
	@Path("tasks/oldTask/{taskID}")
	@Produces("application/oldMacTaskInfo.v1+json")	
	public HashMap verifyMacTaskCreatedBeforeMacAD(@PathParam("taskID") String taskID) throws DCAPIException {
		HashMap showMessageMap = new HashMap();
		// The path value is parsed with Long.parseLong, so a non-numeric ID throws
		// NumberFormatException here; the service's Boolean is returned as {"showMessage": value}.
		Boolean showMessage =  remoteShutdownService.isTaskCreatedBefoteMacAD(Long.parseLong(taskID));
		showMessageMap.put("showMessage", showMessage);
		return showMessageMap;
	}

    @POST
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @Path("/getLoggedOnUsers")
    @Consumes("application/getLoggedOnUsersParams.v1+json")
    @Produces("application/loggedOnUsersList.v1+json")
    public Map<String, Object> getLoggedOnUsers(@Context SecurityContext securityContext, Map getLoggedOnUsersParams) throws DCAPIException {
    	DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        // As in executeShutdown, the authenticated user is placed in the body map under "dcUser"
        // before the map is passed to the service.
        getLoggedOnUsersParams.put("dcUser", dcUser);
        return remoteShutdownService.getLoggedOnUsers(getLoggedOnUsersParams);
    }
}
