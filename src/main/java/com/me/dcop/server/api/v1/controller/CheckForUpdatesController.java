/*
 * Exposes the server update and end-of-support notice endpoints under the serverUpdates path as a
 * JAX-RS resource, and passes every call to one CheckForUpdatesService created with the
 * controller. Endpoints that act for a user read the authenticated principal from the request's
 * security context and cast it to DCUser. They pass only its name on, so the service works on user
 * names rather than on request objects. Response codes come from the service for the update calls;
 * the controller itself sets the status only for the build check.
 */
package com.me.dcop.server.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.server.api.v1.service.CheckForUpdatesService;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("serverUpdates")
public class CheckForUpdatesController{

	/**
	 * A single service instance is shared by all handlers of this controller. It is built in the
	 * constructor, so it exists before any request method runs.
	 */
	private CheckForUpdatesService serverSettings;

	public CheckForUpdatesController()
	{
		serverSettings = new CheckForUpdatesService();
	}

	@GET
	@Path("check")
	@Produces("application/checkForUpdates.v1+json")
	public Response getLatestBuildDetails() throws DCAPIException
	{
		Map<String, Object> updatesDetails = serverSettings.getLatestBuildDetails();
		// Starts from 304 Not Modified and switches to 200 with the map as body only when the
		// service reports details. The service returns an empty map for OEM-migrated builds, so
		// those builds always get 304.
		Response.ResponseBuilder response = Response.notModified();
		if (!updatesDetails.isEmpty())
		{
			response = Response.ok(updatesDetails);
		}
		return response.build();
	}

	@GET
	@Path("notifyCustomer")
	@Produces("application/customerNotifyStatus.v1+json")
	public Map<String, Boolean> notifyCustomer(@Context ContainerRequestContext requestContext) throws DCAPIException
	{
		return serverSettings.notifyCustomer();
	}

	@DELETE
	@Path("notification")
	public Response removeNotificationIcon(@Context ContainerRequestContext requestContext) throws DCAPIException
	{
		// The principal is cast to DCUser, so the security context must carry that type. Only the
		// name reaches the service, which removes the notification for that user.
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		return serverSettings.removeNotificationIcon(dcUser.getName());
	}

	@GET
	@Path("getLoginBannerNotificationSettings")
	@Produces("application/loginBannerSettings.v1+json")
	public Map getLoginBannerNotificationSettings() throws DCAPIException
	{
		return serverSettings.getLoginBannerNotificationSettings();
	}

	/**
	 * Each missing query flag defaults to false through DefaultValue, so a PUT with no parameters
	 * sends all three as false, along with the caller's name.
	 */
	@PUT
	@Path("updateLoginBannerNotificationSettings")
	public Response updateLoginBannerNotificationSettings(@Context ContainerRequestContext requestContext, @DefaultValue("false") @QueryParam("isUpdateNotificationEnabledInLogin") Boolean isUpdateNotificationEnabledInLogin, @DefaultValue("false") @QueryParam("isFlashMessageEnabledInLogin") Boolean isFlashMessageEnabledInLogin, @DefaultValue("false") @QueryParam("isEnabledUpdateNotificationAdminOnly") Boolean isEnabledUpdateNotificationAdminOnly) throws DCAPIException
	{
                DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		return serverSettings.updateLoginBannerNotificationSettings(isUpdateNotificationEnabledInLogin, isFlashMessageEnabledInLogin, isEnabledUpdateNotificationAdminOnly,dcUser.getName());
	}

	@PUT
	@Path("doItLaterForUpdate")
	public Response doItLaterForUpdate(@Context ContainerRequestContext requestContext) throws DCAPIException
	{
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		return serverSettings.doItLaterForUpdate(dcUser.getName());
	}
	
	@GET
	@Path("eosPopup/details")
	@Produces("application/eosPopupMsgDetail.v1+json")
	public Map<String, Object> getEndOfSupportPopupDetail() throws DCAPIException {
		// On OEM-migrated builds the service returns an empty map, so the popup details are empty
		// there.
		return serverSettings.notifyEndOfSupport();
	}

	@PUT	@Path("eosPopup/action")		public Response remindMeLaterForEOS(@Context ContainerRequestContext requestContext, @DefaultValue("false") @QueryParam("isRemindMeLater") Boolean isRemindMeLater, @DefaultValue("false") @QueryParam("isUpgrade") Boolean isUpgrade) throws DCAPIException
	{
            DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
            // Either flag being true leads to the service's remind-me-later update for the caller.
            // When both flags are false, which is their default, the request fails with an
            // internal-error DCAPIException.
            if(isRemindMeLater) {
                return serverSettings.remindMeLaterForEOS(dcUser.getName());
            }else if(isUpgrade) {
                return serverSettings.remindMeLaterForEOS(dcUser.getName());
            }
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }

	@GET
	@Path("eosVersion/details")
	@Produces("application/eosVHMsgDetail.v1+json")
	public Map<String, Object> getEndOfSupportVHDetail() throws DCAPIException {
		return serverSettings.getEOSVHDetail();
	}

	@GET
	@Path("eosTopBanner/details")
	@Produces("application/eosTBMsgDetail.v1+json")
	public Map<String, Object> getEndOfSupportTBDetail() throws DCAPIException {
		return serverSettings.getEOSTBDetail();
	}

	@GET
	@Path("eosSupport/details")
	@Produces("application/eosSupportMsgDetail.v1+json")
	public Map<String, Object> getEosSupportDetail() throws DCAPIException {
		return serverSettings.getEosSupportDetail();
	}
}
