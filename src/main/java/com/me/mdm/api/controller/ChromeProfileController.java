/*
 * Exposes REST endpoints to read, add, change and delete the chrome configuration policy payload
 * of one profile, all nested under chrome_configurations/profiles/{profile_id}/payloads. Each
 * handler builds or fills a ChromeProfileBaseModel with the caller's details, the path ids and the
 * fixed payload id "chromeconfigpolicy". It then calls profileService.validateIfProfileExists with
 * the model's profile and customer ids before handing the model to
 * ChromeProfileConfigurationService. Both services are instance fields shared by every handler.
 */
package com.me.mdm.api.controller;

import com.me.mdm.chrome.agent.profilemgmt.ChromeProfileConfigurationService;
import com.me.mdm.chrome.agent.profilemgmt.model.ChromeProfileBaseModel;
import com.me.mdm.server.profiles.api.service.ProfileService;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("chrome_configurations/profiles/{profile_id}/payloads")
public class ChromeProfileController extends MdmBaseController {

    /**
     * Used by every handler only for the profile existence check, which always runs before the
     * configuration service is called.
     */
    private ProfileService profileService = new ProfileService();

    private ChromeProfileConfigurationService chromeProfileConfigurationService = new ChromeProfileConfigurationService();

    /**
     * Returns the payload for the given scope. includeParam is the raw include query value, null
     * when absent, and is stored on the model for the service to interpret.
     */
    @Path("/chromeconfigpolicy/{profile_scope}")
    @GET
    public ChromeProfileBaseModel getChromeProfileConfigProfilePayload(@Context ContainerRequestContext requestContext,
            @PathParam("profile_id") Long profileId,
            @PathParam("profile_scope") Integer profileScope,
            @QueryParam("include") String includeParam) {
        ChromeProfileBaseModel chromeProfileBaseModel = new ChromeProfileBaseModel();
        // The request context is applied before any getter. The customer id read for the existence
        // check below is taken from this model afterwards.
        chromeProfileBaseModel.setCustomerUserDetails(requestContext);
        chromeProfileBaseModel.setProfileId(profileId);
        chromeProfileBaseModel.setProfileScope(profileScope);
        chromeProfileBaseModel.setPayloadId("chromeconfigpolicy");
        chromeProfileBaseModel.setIncludeParams(includeParam);
        // Runs before getPayloads, so the configuration service is reached only if this call
        // returns normally.
        profileService.validateIfProfileExists(chromeProfileBaseModel.getProfileId(), chromeProfileBaseModel.getCustomerId());
        return chromeProfileConfigurationService.getPayloads(chromeProfileBaseModel);
    }

    /**
     * Same as the scope read above plus a template id segment, and it calls getPayloadJSON instead
     * of getPayloads. A GET on chromeconfigpolicy/payloaditems/7 also fits this template, but
     * JAX-RS prefers the route with more literal characters, so that request goes to
     * getChromeProfileConfigPayload.
     */
    @Path("/chromeconfigpolicy/{profile_scope}/{template_id}")
    @GET
    public ChromeProfileBaseModel getChromeProfileConfigProfileDefaultJSON(@Context ContainerRequestContext requestContext,
            @PathParam("profile_id") Long profileId,
            @PathParam("template_id") Long templateId,
            @PathParam("profile_scope") Integer profileScope,
            @QueryParam("include") String includeParam) {
        ChromeProfileBaseModel chromeProfileBaseModel = new ChromeProfileBaseModel();
        chromeProfileBaseModel.setCustomerUserDetails(requestContext);
        chromeProfileBaseModel.setProfileId(profileId);
        chromeProfileBaseModel.setProfileScope(profileScope);
        chromeProfileBaseModel.setTemplateId(templateId);
        chromeProfileBaseModel.setPayloadId("chromeconfigpolicy");
        chromeProfileBaseModel.setIncludeParams(includeParam);
        profileService.validateIfProfileExists(chromeProfileBaseModel.getProfileId(), chromeProfileBaseModel.getCustomerId());
        return chromeProfileConfigurationService.getPayloadJSON(chromeProfileBaseModel);
    }

    /**
     * The body is deserialized into the model first. The path profile id and the fixed payload id
     * are set on it afterwards, so they replace any values sent in the body before addPayload sees
     * them.
     */
    @Path("/chromeconfigpolicy")
    @POST
    public ChromeProfileBaseModel addChromeConfigProfilePayload(@Context ContainerRequestContext requestContext,
            @PathParam("profile_id") Long profileId, ChromeProfileBaseModel chromeProfileBaseModel) {
        chromeProfileBaseModel.setCustomerUserDetails(requestContext);
        chromeProfileBaseModel.setProfileId(profileId);
        chromeProfileBaseModel.setPayloadId("chromeconfigpolicy");
        profileService.validateIfProfileExists(chromeProfileBaseModel.getProfileId(), chromeProfileBaseModel.getCustomerId());
        return chromeProfileConfigurationService.addPayload(chromeProfileBaseModel);
    }

    /**
     * Reads one payload item by its id. Here the request context is applied after the ids are set,
     * which is still before getCustomerId is read for the check.
     */
    @Path("/chromeconfigpolicy/payloaditems/{payloaditem_id}")
    @GET
    public ChromeProfileBaseModel getChromeProfileConfigPayload(@Context ContainerRequestContext requestContext,
            @PathParam("profile_id") Long profileId, @PathParam("payloaditem_id") Long payloaditem_id) {
        ChromeProfileBaseModel chromeProfileBaseModel = new ChromeProfileBaseModel();
        chromeProfileBaseModel.setProfileId(profileId);
        chromeProfileBaseModel.setPayloadId("chromeconfigpolicy");
        chromeProfileBaseModel.setPayloadItemId(payloaditem_id);
        chromeProfileBaseModel.setCustomerUserDetails(requestContext);
        profileService.validateIfProfileExists(chromeProfileBaseModel.getProfileId(), chromeProfileBaseModel.getCustomerId());
        return chromeProfileConfigurationService.getPayloadItem(chromeProfileBaseModel);
    }

    /**
     * Works like the create path, except the path payload item id is also set on the body model
     * before modifyPayload runs.
     */
    @Path("/chromeconfigpolicy/payloaditems/{payloaditem_id}")
    @PUT
    public ChromeProfileBaseModel putChromeConfigConfigPayload(@Context ContainerRequestContext requestContext,
            @PathParam("profile_id") Long profileId, @PathParam("payloaditem_id") Long payloaditem_id, ChromeProfileBaseModel chromeProfileBaseModel) {
        chromeProfileBaseModel.setCustomerUserDetails(requestContext);
        chromeProfileBaseModel.setProfileId(profileId);
        chromeProfileBaseModel.setPayloadItemId(payloaditem_id);
        chromeProfileBaseModel.setPayloadId("chromeconfigpolicy");
        profileService.validateIfProfileExists(chromeProfileBaseModel.getProfileId(), chromeProfileBaseModel.getCustomerId());
        return chromeProfileConfigurationService.modifyPayload(chromeProfileBaseModel);
    }

    /**
     * The result of deletePayload is not used. The reply is 202 Accepted with no body once that
     * call returns without throwing.
     */
    @Path("/chromeconfigpolicy/payloaditems/{payloaditem_id}")
    @DELETE
    public Response deleteChromeConfigData(@Context ContainerRequestContext requestContext,
            @PathParam("profile_id") Long profileId,
            @PathParam("payloaditem_id") Long payloaditem_id) {
        ChromeProfileBaseModel chromeProfileBaseModel = new ChromeProfileBaseModel();
        chromeProfileBaseModel.setCustomerUserDetails(requestContext);
        chromeProfileBaseModel.setProfileId(profileId);
        chromeProfileBaseModel.setPayloadId("chromeconfigpolicy");
        chromeProfileBaseModel.setPayloadItemId(payloaditem_id);
        profileService.validateIfProfileExists(chromeProfileBaseModel.getProfileId(), chromeProfileBaseModel.getCustomerId());
        chromeProfileConfigurationService.deletePayload(chromeProfileBaseModel);
        return Response.status(Response.Status.ACCEPTED).build();
    }
}
