/*
 * Exposes REST endpoints under patch/sync for the patch database sync. Status, progress and
 * details are read through PatchSyncService. Whether an on-demand vulnerability database sync may
 * be shown, and the start of a sync, both go through the DB sync API from PatchAPIFactoryProvider.
 * The read endpoints take no request data; only updateDB needs the caller's user name.
 */
package com.me.dc.patch.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.patch.api.v1.service.PatchSyncService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("patch/sync")
public class PatchSyncController {

	PatchSyncService patchSyncService = new PatchSyncService();
	PatchRequestUtils patchRequestUtils  =  new PatchRequestUtils();
	
	
	@GET
	@Path("showOnDemandVulnerbilityDBSyncCloud")
	@Produces("application/showOnDemandVulnerbilityDBSyncCloud.v1+json")
	public Map showOnDemandVulnerbilityDBSyncCloud() throws DCAPIException{
		
		// Allowed only when CustomerInfoUtil reports SAS; any other setup gets 403 Forbidden
		// before the sync API is consulted.
		if(!CustomerInfoUtil.getInstance().isSAS()){
			throw new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.REPORT_UNAUTHORIZED,"dc.rest.authentication.unauthorized", new String[0]);
		}
		
		
		Map responseMap = new HashMap();
		// The single response key repeats the endpoint name and holds the value of
		// isOnDemandVulDBSyncAllowed.
		responseMap.put("showOnDemandVulnerbilityDBSyncCloud", PatchAPIFactoryProvider.getPatchDBSyncApi().isOnDemandVulDBSyncAllowed());
		
		return responseMap;
		
	}

	@GET
	@Path("updateDBStatus")
	@Produces("application/updateDBStatus.v1+json")
	public HashMap updateDBStatus() throws DCAPIException{
		return patchSyncService.getUpdateDBStatus();
	}
	
	@GET
	@Path("updateDBProgress")
	@Produces("application/updateDBProgress.v1+json")
	public HashMap updateDBProgress() throws DCAPIException{
		return patchSyncService.getUpdateDBProgress();
	}
	
	@GET
	@Path("updateDBDetails")
	@Produces("application/updateDBDetails.v1+json")
	public HashMap updateDBDetails() throws DCAPIException{
		return patchSyncService.updateDBDetails();
	}

	@POST
	@Path("updateDB")
	@Produces("application/updateDB.v1+json")
	@NotDemoMode
	public HashMap updateDB( @Context ContainerRequestContext requestContext, @Context HttpServletRequest servletRequest) throws DCAPIException{
		// On a summary instance the request first adds to the trial-user click count for
		// SummaryServer/PatchDBSync and sets the isProbeRequest attribute to true on the servlet
		// request, before the sync is started.
		if (SyMUtil.isSummaryInstance()) {
			ApiFactoryProvider.getEvaluatorAPI().addOrIncrementClickCountForTrialUsers("SummaryServer", "PatchDBSync");
			servletRequest.setAttribute("isProbeRequest", true);
		}
		// The user name from the request is passed to initiatePatchDBSync, and the map it returns
		// becomes the response.
		String userName = patchRequestUtils.getUserName(requestContext);
		return PatchAPIFactoryProvider.getPatchDBSyncApi().initiatePatchDBSync(userName);
	}

	
	
	
	
}
