/*
 * Exposes the wake-on-LAN tool as a JAX-RS resource under /tools/wol. It covers settings, subnet
 * entries, computer addresses, immediate wake-up runs and scheduled tasks. Each handler reads the
 * caller from the request's security context as a DCUser, and some also derive a customer ID from
 * the "X-Customer" request property. Every handler then makes one call on the shared
 * WakeOnLanService field. When the service returns a boolean, true becomes 204 No Content and
 * false becomes the status code held in ToolsCommonUtil.UNPROCESSABLE_ENTITY. Map and Hashtable
 * results are returned unchanged as the response body.
 */
package com.me.dc.tools.wakeonlan.api.v1.controller;

import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.CGScopeAllowedAction;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.tools.wakeonlan.api.annotations.NotPMPProfessionalEdition;
import com.me.dc.tools.wakeonlan.api.annotations.ValidTask;
import com.me.dc.tools.wakeonlan.api.v1.service.WakeOnLanService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Hashtable;
import java.util.Map;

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

@Path("/tools/wol")
public class WakeOnLanController
{

    /**
     * Every handler delegates to this single instance, created with the controller. Whether it is
     * shared across requests depends on how the JAX-RS runtime instantiates this class.
     */
    WakeOnLanService wolService = new WakeOnLanService();

    @GET
    @Path("")
    @Produces("application/showWakeUpNow.v1+json")
    public Map showWakeUpNow(@Context ContainerRequestContext requestContext) throws DCAPIException
    {
        // The cast throws ClassCastException if the principal is some other type. A null principal
        // passes through here as a null dcUser, which goes to the service unchecked.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // A missing header or "all" in any letter case gives null, meaning no single customer;
        // otherwise the string is parsed. For example "12" gives 12L and "ALL" gives null. A
        // non-numeric value such as "abc" throws NumberFormatException, which is not a
        // DCAPIException and escapes this method.
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : null;
        return wolService.showWakeUpNow(dcUser, customerID);
    }

    @GET
    @CustomerSegmented
    @Path("/settings")
    @Produces("application/wolSettings.v1+json")
    public Map getWolSettings(@Context ContainerRequestContext requestContext) throws DCAPIException
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Called before the customer ID is read, so a null principal fails here with
        // NullPointerException.
        Long loginId = dcUser.getLoginID();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Same "X-Customer" rule as in showWakeUpNow: null or "all" gives a null customer ID.
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : null;
        return wolService.getWolSettings(customerID, loginId);
    }

    @POST
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @Path("/settings")
    @Consumes("application/wolSettings.v1+json")
    public Response saveWolSettings(@Context ContainerRequestContext requestContext, Map wolParamMap) throws DCAPIException
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : null;
        Long loginId = dcUser.getLoginID();

        // The service's boolean alone picks the status, and no body is returned in either case.
        // True gives 204, false gives the unprocessable status.
        if (wolService.saveWolSettings(loginId, customerID, wolParamMap))
        {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        // The status comes from the Integer constant's int value, so the client sees whatever code
        // ToolsCommonUtil defines.
        return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
    }

    @PUT
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @Path("subnet")
    @Consumes("application/subnetInfo.v1+json")
    public Response updateSubnetEntries(@Context ContainerRequestContext requestContext, Map wolParamMap) throws DCAPIException
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Unlike the settings calls, this one reads no customer ID and gives the service the whole
        // DCUser rather than just the login ID.
        if (wolService.updateSubnetEntries(wolParamMap, dcUser))
        {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
    }

    @PUT  // No I18N
    @CustomerSegmented
    @ValidResource
    @ManagedComputer
    @NotRAPProfessionalEdition
    @Path("{resourceID}/modifyComputerAddress")  // No I18N
    @Consumes("application/computerAddress.v1+json")
    public Response modifyComputerAddress(Map wolParamMap, @PathParam("resourceID") String resourceID) throws DCAPIException
    {
        // Puts the path ID into the request body under "resourceID" before delegating, so the
        // service reads it from the map. Any "resourceID" the client sent in the body is
        // overwritten, and the body map must be non-null.
        wolParamMap.put("resourceID", resourceID);
        if (wolService.modifyComputerAddress(wolParamMap))
        {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
    }

    @POST  // No I18N
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @Path("tasks/executeWakeupNow")  // No I18N
    @Consumes("application/WakeupNowInfo.v1+json")
    public Response executeWakeUpNow(Map wolParamMap, @Context ContainerRequestContext requestContext) throws DCAPIException
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The request body map goes to the service as-is, with the user and no customer ID.
        if (wolService.executeWakeUpNow(wolParamMap, dcUser))
        {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
    }

    @GET  // No I18N
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/ScheduledTask")  // No I18N
    @Produces("application/ScheduledTask.v1+json")
    public Hashtable createWolTask(@QueryParam("platform") Integer platform, @Context ContainerRequestContext requestContext, @Context HttpServletRequest servletRequest) throws DCAPIException
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The platform query parameter is an Integer, so it is null when absent and is passed on
        // without a check.
        return wolService.createWolTask(dcUser, servletRequest, platform);
    }

    @GET  // No I18N
    @CustomerSegmented
    @ValidTask
    @CGScopeAllowedAction
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/{taskID}")  // No I18N
    @Produces("application/editWolTask.v1+json")
    public Hashtable editWolTask(@PathParam("taskID") String taskIdStr, @Context ContainerRequestContext requestContext, @Context HttpServletRequest servletRequest) throws DCAPIException
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The task ID stays a string here, and the service receives the raw servlet request with
        // it.
        return wolService.editWolTask(taskIdStr, dcUser, servletRequest);
    }

    @GET  // No I18N
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("targetDetails")  // No I18N
    @Produces("application/targetDetails.v1+json")
    public Map getTargetDetails(@QueryParam("platform") String platform, @Context ContainerRequestContext requestContext) throws DCAPIException
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The platform arrives as a String and is converted here. For example "1" gives 1, while
        // an absent parameter (null) or text such as "win" throws NumberFormatException.
        Integer platformID = Integer.valueOf(platform);
        return wolService.getTargetDetails(dcUser, platformID);
    }

    @GET  // No I18N
    @CustomerSegmented
    @ValidTask
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/{taskID}/showTaskDetails")  // No I18N
    @Produces("application/showTaskDetails.v1+json")
    public Hashtable showTaskDetails(@PathParam("taskID") String taskIdStr, @Context ContainerRequestContext requestContext) throws DCAPIException
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long loginId = dcUser.getLoginID();
        // This endpoint always asks the service for the "showComputers" operation on the task. It
        // passes only the login ID, not the full user.
        String operation = "showComputers";
        return wolService.showTaskDetails(taskIdStr, operation, loginId);
    }

    @DELETE  // No I18N
    @CustomerSegmented
    @ValidTask
    @CGScopeAllowedAction
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/{taskID}")  // No I18N
    @Produces("application/removeWolOldTask.v1+json")
    public Map deleteWolTask(@PathParam("taskID") String taskID, @Context ContainerRequestContext requestContext) throws DCAPIException
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Unlike the other task actions, deletion returns the service's map as the response body
        // instead of a bare status.
        return wolService.deleteWolTask(taskID, dcUser);
    }

    @PUT  // No I18N
    @CustomerSegmented
    @ValidTask
    @CGScopeAllowedAction
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/{taskID}/suspend")  // No I18N
    @Consumes("application/suspendInfo.v1+json")
    public Response wolTaskSuspendAction(@PathParam("taskID") String taskID, @Context ContainerRequestContext requestContext) throws DCAPIException
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Suspend and resume identify the caller by display name rather than login ID when calling
        // the service.
        String userName = dcUser.getName();
        String taskOperation = "suspend"; // No I18N
        // Shares wolTaskAction with the resume endpoint; the two differ only in the operation
        // string passed in.
        if (wolService.wolTaskAction(taskID, taskOperation, userName))
        {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
    }

    @PUT  // No I18N
    @CustomerSegmented
    @ValidTask
    @CGScopeAllowedAction
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("tasks/{taskID}/resume")  // No I18N
    @Consumes("application/resumeInfo.v1+json")
    public Response wolTaskResumeAction(@PathParam("taskID") String taskID, @Context ContainerRequestContext requestContext) throws DCAPIException
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        String taskOperation = "resume"; // No I18N
        // Same call as the suspend endpoint with "resume" as the operation. A false result maps to
        // the unprocessable status just as it does there.
        if (wolService.wolTaskAction(taskID, taskOperation, userName))
        {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
    }

    @GET  // No I18N
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @Path("tasks/executeNowInProgress")  // No I18N
    @Produces("application/executeNowInProgress.v1+json")
    public Map isExecuteNowInProgress(@Context ContainerRequestContext requestContext)
    {
        // The request context is accepted but never read, so the result cannot depend on the
        // calling user or customer through this method.
        return wolService.isExecuteNowInProgress();
    }

    @GET  // No I18N
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @Path("tasks/stopWakeUpNow")  // No I18N
    public Response stopWakeUpNow(@Context ContainerRequestContext requestContext) throws DCAPIException
    {
        // Reads both login ID and name, because stopWakeUpNow takes both. A null principal fails
        // here with NullPointerException.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String userName = dcUser.getName();
        Long loginId = dcUser.getLoginID();

        // No @Produces is declared, and only a status is returned: 204 when the service stops the
        // run, the unprocessable code otherwise.
        if (wolService.stopWakeUpNow(loginId, userName))
        {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY.intValue()).build();
    }

    @GET  // No I18N
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("pageRefreshStatus")
    @Produces("application/pageRefreshStatus.v1+json")
    public Map checkPageRefresh(@QueryParam("taskID") String taskId) throws DCAPIException
    {
        // The taskID query parameter is passed through as a raw string and is null when absent. No
        // user or customer is read.
        return wolService.checkPageRefresh(taskId);
    }

    @POST
    @CustomerSegmented
    @NotRAPProfessionalEdition
    @NotPMPProfessionalEdition
    @Path("saveSchedule")
    @Consumes("application/saveScheduleTaskInfo.v1+json")
    @Produces("application/saveScheduleTask.v1+json")
    public Map saveSchedule(Map wolParamMap, @Context ContainerRequestContext requestContext, @Context HttpServletRequest servletRequest) throws Exception
    {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // Same customer derivation as in the other handlers: null or "all" gives null, digits are
        // parsed, and other text throws NumberFormatException.
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : null;
        // The service gets the body map, user, customer ID and servlet request. Its returned map
        // is sent back as the response body.
        return wolService.saveSchedule(wolParamMap, dcUser, customerID, servletRequest);
    }
}
