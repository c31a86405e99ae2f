/*
 * Exposes REST endpoints under patch/systems for patch scans and per-system data. These cover
 * starting, stopping and polling scans, system summaries, tech summary generation, platform and
 * failed-patch checks on lists of resources, and system counts by OS type. Most handlers read the
 * login id, customer id or user name from the request context through PatchRequestUtils and pass
 * them with the request data to PatchSystemsService, returning its map. The list-based endpoints
 * call PatchUtil directly. The counts endpoint uses the ResourceCountService singleton with its
 * own logging and error mapping.
 */
package com.me.dc.patch.api.v1.controller;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.model.systems.ResCountBean;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.patch.api.v1.service.PatchSystemsService;
import com.me.dc.patch.api.v1.service.ResourceCountService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("patch/systems")
public class PatchSystemsController {
    PatchSystemsService patchSystemsService = new PatchSystemsService();
    PatchRequestUtils patchRequestUtils = new PatchRequestUtils();

    /**
     * Class name passed to every SyMLogger call as the source class.
     */
    private static String sourceClass = PatchSystemsController.class.getName();
    /**
     * Looks up the shared logger by the name PatchManagementLogger.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    @GET
	@CustomerSegmented
	@Path("buildScanCompatibility")
	@Produces("application/buildScanCompatibility.v1+json")
	public HashMap buildScanCompatibility() throws DCAPIException {
		return patchSystemsService.getBuildScanCompatibility();
	}
	
	@POST
	@CustomerSegmented
	@Path("scanSystems")
	@Produces("application/scanSystems.v1+json")
	@Consumes("application/scanSystems.v1+json")
	public HashMap scanSystems(Map scanSystemMap , @Context ContainerRequestContext requestContext) throws DCAPIException {
	
		// The service receives login, customer, the posted map and the user name in that order;
		// scanSystem builds the same kind of map for a single resource.
		Long loginId = patchRequestUtils.getLoginIdFromReq(requestContext);//getLoginId
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		String userName = patchRequestUtils.getUserName(requestContext);
		return patchSystemsService.scanSystems(loginId,customerId,scanSystemMap,userName);
	}

	@POST
	@CustomerSegmented
	@Path("scanSystem")
	@Produces(MediaType.APPLICATION_JSON)
	public HashMap scanSystem(@QueryParam("resourceID") String resourceID, @Context ContainerRequestContext requestContext) throws DCAPIException {

		Long loginId = patchRequestUtils.getLoginIdFromReq(requestContext);//getLoginId
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		String userName = patchRequestUtils.getUserName(requestContext);
		Map map = new HashMap();
		// Wraps the single resourceID string in the systems list, so a one-system scan goes
		// through the same scanSystems service call as the bulk endpoint; a missing parameter puts
		// a null element in that list.
		map.put("systems", Collections.singletonList(resourceID));
		return patchSystemsService.scanSystems(loginId,customerId,map,userName);
	}
	
	@POST
	@CustomerSegmented
	@Path("stopScan")
	@Produces("application/stopScan.v1+json")
	public HashMap stopScan(@QueryParam("resourceID") String resourceID , @Context ContainerRequestContext requestContext) throws DCAPIException {
		// Unlike the scan endpoints, stopping passes no customer id, only the resource id string,
		// the login id and the user name.
		Long loginId = patchRequestUtils.getLoginIdFromReq(requestContext);
		String userName = patchRequestUtils.getUserName(requestContext);
		return patchSystemsService.stopPatchScan(resourceID , loginId , userName);
	}
	
	@GET
	@CustomerSegmented
	@Path("scanStatus")
	@Produces("application/scanStatus.v1+json")
	public HashMap scanStatus(@QueryParam("resourceID") String resourceID , @Context ContainerRequestContext requestContext) throws DCAPIException {
		// Only the login id and the raw resource id string reach the service.
		Long loginId = patchRequestUtils.getLoginIdFromReq(requestContext);
		return patchSystemsService.getScanStatus(loginId,resourceID);
	}
	
	@GET
	@CustomerSegmented
	@ValidResource
	@Path("{resourceID}")
	@Produces("application/systemSummary.v1+json")
	public HashMap systemSummary(@PathParam("resourceID") String resourceIdStr , @QueryParam("taskId") Long taskId ,
			 @Context ContainerRequestContext requestContext) throws DCAPIException {

		// A non-numeric path segment makes parseLong throw NumberFormatException here, before the
		// service is called; taskId is null when its query parameter is omitted.
		Long resourceId = Long.parseLong(resourceIdStr);
		Long loginId = patchRequestUtils.getLoginIdFromReq(requestContext);//getLoginId 
		HashMap hashMap = patchSystemsService.getSystemSummary(resourceId , taskId, loginId);
		return hashMap;
	}

	@GET
	@CustomerSegmented
	@Path("generateTechSummary")
	@Produces("application/generateTechSummary.v1+json")
	public HashMap generateTechSummary(@Context ContainerRequestContext requestContext) throws DCAPIException {


		// Login id and name are taken from the one DCUser object instead of through separate
		// PatchRequestUtils calls.
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		return patchSystemsService.generateTechSummary(customerId,dcUser.getLoginID(),dcUser.getName());
	}

	/**
	 * Accepts the list of resource ids and returns true if they belong to the same platform.
	 */
	@POST
	@Path("isResourcesSamePlatform")
	@Consumes("application/isResourcesSamePlatform.v1+json")
	@Produces(MediaType.TEXT_PLAIN)
	public String isResourcesSamePlatform(List<Long> resourceList){
	
		// The posted list is converted to an array for PatchUtil, and the boolean is returned as
		// the text "true" or "false" because the endpoint produces plain text.
		boolean result = PatchUtil.getInstance().isResourcesFromSamePlatform(resourceList.toArray(new Long[0]));
		return String.valueOf(result);
	}
	
	/**
	 * Accepts the list of resource ids and returns the failed patches for them.
	 */
	@POST
	@Path("deploymentFailedPatches")
	@Consumes("application/deploymentFailedPatches.v1+json")
	@Produces("application/deploymentFailedPatches.v1+json")
	public List getDeploymentFailedPatches(List<Long> resourceList) {
		// Same list-to-array conversion; the list from PatchUtil is returned unchanged as the
		// response body.
		List failedPatchesList = PatchUtil.getInstance().getFailedPatchesList(resourceList.toArray(new Long[0]));
		return failedPatchesList;
	}
	
	/** Returns the count of systems based on OS type
	 * 
	 * @param requestContext
	 * @param securityContext
	 * @return ResCountBean
	 * @throws DCAPIException
	 */
	@GET
	@Path("/resourceCounts")
	@CustomerSegmented
	@Produces({ "application/resourcecounts.v1+json" , MediaType.TEXT_PLAIN })
	public ResCountBean getSystemTypeCounts(@Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws DCAPIException {
		
		String sourceMethod = "getSystemTypeCounts";
		// The user comes from the security context principal here instead of through
		// PatchRequestUtils, and is cast to DCUser.
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		try {
			// If no principal is set, the NullPointerException thrown here is caught below and
			// reported as a 500 error.
			Long loginId = dcUser.getLoginID();
			String customerIDStr = (String) requestContext
					.getProperty("X-Customer");
			// A missing X-Customer property, or "all" in any case, gives a null customer id that
			// is passed on to the count service; "ALL" gives null and "12" gives 12, while a
			// non-numeric value throws and becomes a 500.
			Long customerID = (customerIDStr) == null
					|| customerIDStr.equalsIgnoreCase("all") ? null
					: Long.valueOf(Long.parseLong(customerIDStr));

			SyMLogger.info(logger, sourceClass, sourceMethod, "Fetch system type counts");

			ResCountBean resultBean = ResourceCountService.getInstance().getSystemTypeCounts(customerID, loginId);

			SyMLogger.info(logger, sourceClass, sourceMethod, "ResCountBean result bean formed");

			return resultBean;

		} catch (Exception ex) {
			// Every failure, including parse and service errors, is logged with its stack trace
			// and replaced by a generic 500 DCAPIException, so the original cause does not reach
			// the client.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while forming " + "resourcecount response", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}

	}
	 
}
