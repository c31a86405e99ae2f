/*
 * Exposes REST endpoints under /tools/addon for the RAP add-on. They read add-on details and
 * applicability, decide whether to show the promotion dialog, record the user's promotion choice,
 * switch the add-on setting and mark a technician UI message as seen. Handlers take the caller
 * from the request's security principal, cast to DCUser, and pass an ID to one shared
 * RAPAddonService; the returned Map becomes the response body. The IDs differ: info and uiStatus
 * pass getLoginID, while showDialog and promotion pass getUserID.
 */
package com.me.dcop.tools.common.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.common.api.v1.service.RAPAddonService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/tools/addon")
public class RAPAddonController {

	/**
	 * One service per controller instance; the service has no instance fields of its own, so every
	 * request goes through the same object.
	 */
	RAPAddonService rapAddonService = new RAPAddonService();

	@GET
	@Produces("application/rapAddonInfo.v1+json")
	@Path("/info")
	public Map getRAPAddOnInfo(@Context ContainerRequestContext context) {
		DCUser user = (DCUser) context.getSecurityContext().getUserPrincipal();
		// Technician-scoped details are keyed by login ID, not by user ID.
		Long technicianID = user.getLoginID();
		return rapAddonService.getRAPAddOnDetails(technicianID);
	}

	@GET
	@Produces("application/promotion.v1+json")
	@Path("/showDialog")
	public Map isShowRAPAddonDialog(@Context ContainerRequestContext context) {
		DCUser user = (DCUser) context.getSecurityContext().getUserPrincipal();
		Long userID = user.getUserID();
		return rapAddonService.isShowRAPAddonDialog(userID);

	}

	@PUT
	@Produces("application/promotionInfo.v1+json")
	@Path("/promotion")
	public Map updatePromotionStatus(@Context ContainerRequestContext context,
			@QueryParam("actions") String actions) {
		DCUser user = (DCUser) context.getSecurityContext().getUserPrincipal();
		Long userID = user.getUserID();
		// actions is passed on unchanged; the service treats "Skip" in any case as a snooze and
		// any other value as never show again.
		return rapAddonService.updatePromotionStatus(userID, actions);

	}
	
	
	@PUT
	@Consumes("application/rapAddonSettings.v1+json")
	@Produces("application/rapAddonSettingsInfo.v1+json")
	@Path("/settings")
	public Map updateAddonStatus(@Context ContainerRequestContext context,
			Map paramsMap) throws DCAPIException {
		// In demo mode the change is refused with 412 Precondition Failed before the service is
		// reached.
		if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
			throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.IN_DEMO_MODE, "This action can't be performed in demo mode", new String[0]);
		}
		return rapAddonService.updateAddonSettings(paramsMap);

	}
	
	@PUT
	@Produces("application/rapAddonUIStatus.v1+json")
	@Path("/uiStatus")
	public Map setRAPAddonUIStatus(@Context ContainerRequestContext context,
			@QueryParam("msgName") String techParamName) {
		DCUser user = (DCUser) context.getSecurityContext().getUserPrincipal();
		Long technicianID = user.getLoginID();
		// The value is always "true", so this endpoint can only mark a message as set and never
		// clear it.
		return rapAddonService.setToolsTechParam(technicianID, techParamName, "true");
	}
	
	@GET
	@Produces("application/rapAddonApplicableStatus.v1+json")
	@Path("/applicable")
	public Map getRAPAddonApplicableStatus() {
		// Takes no user context, because the applicable status is not per user.
		return rapAddonService.getAddonStatus();
	}

}
