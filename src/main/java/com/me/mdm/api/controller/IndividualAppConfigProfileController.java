/*
 * REST endpoints under app_configurations/profiles/{profile_id} read a profile, manage its
 * app-configuration payload and payload items, and upload or download an app-config XML file. Each
 * handler copies the caller's details from the request context and the path parameters into a
 * request model, then passes it to ProfileService, AppConfigurationService or a new
 * AppConfigXMLHandler. Every payload handler calls validateIfProfileExists with the profile and
 * customer id before delegating, so the caller details must be set first. The two file handlers
 * rethrow APIHTTPException unchanged and wrap any other exception as APIHTTPException with code
 * COM0004.
 */
package com.me.mdm.api.controller;

import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.model.ProfileDetailsModel;
import com.me.mdm.server.apps.config.AppConfigXMLHandler;
import com.me.mdm.server.apps.config.AppConfigXMLModel;
import com.me.mdm.server.apps.config.model.AppConfigProfileResponseModel;
import com.me.mdm.server.apps.config.model.GetAppConfigPayloadModel;
import com.me.mdm.server.apps.config.model.ProfileAppConfigModel;
import com.me.mdm.server.profiles.api.service.AppConfigurationService;
import com.me.mdm.server.profiles.api.service.ProfileService;

import java.util.logging.Level;
import java.util.logging.Logger;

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

@Path("app_configurations/profiles/{profile_id}")
public class IndividualAppConfigProfileController extends MdmBaseController {

	protected Logger logger = Logger.getLogger("MDMAPILogger");
	/**
	 * Each controller instance creates one of each service, and all its handlers share them.
	 */
	private ProfileService profileService = new ProfileService();
	private AppConfigurationService appConfigurationService = new AppConfigurationService();

	@GET
	public ProfileDetailsModel getAppConfigProfile(@Context ContainerRequestContext requestContext, @PathParam("profile_id") Long profileId) {
		ProfileDetailsModel profileDetailsModel = new ProfileDetailsModel();
		// Caller details come from the request context, not from any client-supplied value.
		profileDetailsModel.setCustomerUserDetails(requestContext);
		profileDetailsModel.setProfileId(profileId);
		// Unlike the payload handlers, there is no existence check here; the lookup is left to
		// getProfile.
		return profileService.getProfile(profileDetailsModel);
	}

	@Path("/payloads/appconfigpolicy")
	@POST
	public AppConfigProfileResponseModel addAppConfigProfilePayload(@Context ContainerRequestContext containerRequestContext,
	        @PathParam("profile_id") Long profileId, ProfileAppConfigModel requestModel) {
		// The deserialized body is reused as the request model. These setters run after
		// deserialization, so context and path values overwrite whatever the body sent, and the
		// payload id is always "appconfigpolicy".
		requestModel.setCustomerUserDetails(containerRequestContext);
		requestModel.setProfileId(profileId);
		requestModel.setPayloadId("appconfigpolicy");
		// The existence check reads the customer id set above, so it must run after
		// setCustomerUserDetails.
		profileService.validateIfProfileExists(requestModel.getProfileId(), requestModel.getCustomerId());
		return this.appConfigurationService.addPayload(requestModel);
	}

	@Path("/payloads/appconfigpolicy")
	@GET
	public GetAppConfigPayloadModel getAppConfigProfilePayload(@Context ContainerRequestContext containerRequestContext,
	        @PathParam("profile_id") Long profileId, @QueryParam("include") String include) {
		ProfileAppConfigModel requestModel = new ProfileAppConfigModel();
		requestModel.setCustomerUserDetails(containerRequestContext);
		requestModel.setProfileId(profileId);
		requestModel.setPayloadId("appconfigpolicy");
		// The include query parameter is passed through as given and is null when the client omits
		// it.
		requestModel.setIncludeParams(include);
		profileService.validateIfProfileExists(requestModel.getProfileId(), requestModel.getCustomerId());
		return this.appConfigurationService.getPayloads(requestModel);
	}

	@Path("/payloads/{payload_id}/payloaditems/{payloaditem_id}")
	@GET
	public AppConfigProfileResponseModel getAppConfigPayload(@Context ContainerRequestContext containerRequestContext,
	        @PathParam("profile_id") Long profileId, @PathParam("payload_id") String payloadId,
	        @PathParam("payloaditem_id") Long payloadItemId) {
		ProfileAppConfigModel requestModel = new ProfileAppConfigModel();
		requestModel.setProfileId(profileId);
		requestModel.setPayloadId(payloadId);
		requestModel.setPayloadItemId(payloadItemId);
		// Caller details are set last here, but still before getCustomerId is read for the
		// existence check.
		requestModel.setCustomerUserDetails(containerRequestContext);
		profileService.validateIfProfileExists(requestModel.getProfileId(), requestModel.getCustomerId());
		return this.appConfigurationService.getPayloadItem(requestModel);
	}

	@Path("/payloads/{payload_id}/payloaditems/{payloaditem_id}")
	@PUT
	public AppConfigProfileResponseModel putAppConfigPayload(@Context ContainerRequestContext containerRequestContext,
	        @PathParam("profile_id") Long profileId, @PathParam("payload_id") String payloadId,
	        @PathParam("payloaditem_id") Long payloadItemId, ProfileAppConfigModel requestModel) {
		// As in the POST handler, path and context values replace any profile, payload or item ids
		// sent in the body.
		requestModel.setCustomerUserDetails(containerRequestContext);
		requestModel.setProfileId(profileId);
		requestModel.setPayloadItemId(payloadItemId);
		requestModel.setPayloadId(payloadId);
		profileService.validateIfProfileExists(requestModel.getProfileId(), requestModel.getCustomerId());
		return appConfigurationService.modifyPayload(requestModel);
	}

	@Path("/payloads/{payload_id}/payloaditems/{payloaditem_id}")
	@DELETE
	public Response deleteAppConfigData(@Context ContainerRequestContext containerRequestContext, @PathParam("profile_id") Long profileId,
	        @PathParam("payload_id") String payloadId, @PathParam("payloaditem_id") Long payloadItemId) {
		ProfileAppConfigModel requestModel = new ProfileAppConfigModel();
		requestModel.setCustomerUserDetails(containerRequestContext);
		requestModel.setProfileId(profileId);
		requestModel.setPayloadId(payloadId);
		requestModel.setPayloadItemId(payloadItemId);
		profileService.validateIfProfileExists(requestModel.getProfileId(), requestModel.getCustomerId());
		this.appConfigurationService.deletePayload(requestModel);
		// A successful delete answers 202 with no body.
		return Response.status(202).build();
	}

	@GET
	@Path("/appconfigfile")
	@Produces("application/octet-stream")
	public Response getMultipleAppConfigFile(@Context ContainerRequestContext containerRequestContext, @PathParam("profile_id") Long profileId) throws Exception {
		try {
			logger.log(Level.INFO, "Request to Download AppConfig XML..");
			// BaseAPIModel is only used to pull the customer id out of the request context. That
			// id is then copied onto the XML model, which the handler receives.
			BaseAPIModel baseApiModel = new BaseAPIModel();
			AppConfigXMLModel appConfigObject = new AppConfigXMLModel();
			baseApiModel.setCustomerUserDetails(containerRequestContext);
			appConfigObject.setCustomerId(baseApiModel.getCustomerId());
			appConfigObject.setProfileId(profileId);
			return new AppConfigXMLHandler().downloadMultipleAppConfigXML(appConfigObject);
		} catch (APIHTTPException ex) {
			logger.log(Level.SEVERE, "Exception while downloading AppConfig File..{0}", ex);
			throw ex;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while downloading AppConfig File..{0}", ex);
			throw new APIHTTPException("COM0004");
		}
	}

	@POST
	@Path("/appconfigfile")
	@Produces("application/json")
	public Response setMultipleAppConfigFile(@Context ContainerRequestContext containerRequestContext, AppConfigXMLModel appConfigObject, @PathParam("profile_id") Long profileId) throws Exception {
		try {
			BaseAPIModel baseApiModel = new BaseAPIModel();
			baseApiModel.setCustomerUserDetails(containerRequestContext);
			// The customer id comes from the request context, and the profile id comes from the
			// path, overriding any value in the uploaded body.
			appConfigObject.setCustomerId(baseApiModel.getCustomerId());
			appConfigObject.setProfileId(profileId);
			return new AppConfigXMLHandler().addOrUpdateMultiAppConfigXML(appConfigObject);
		} catch (APIHTTPException ex) {
			logger.log(Level.SEVERE, "Exception in adding app configuration file {0}", ex);
			throw ex;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in adding app configuration file {0}", ex);
			throw new APIHTTPException("COM0004");
		}
	}
}
