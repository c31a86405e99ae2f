/*
 * Serves endpoints under addons for add-on info, resource and custom-group lookups, free-edition
 * moves, managed preferences, status updates and promotion-banner flags. Every method forwards its
 * body, or nothing, to one shared DCAddonAPIService and returns the service's result as the
 * response. The consumed and produced media types in the annotations therefore form the contract
 * with clients. Only the two promotionBanner endpoints add role and customer checks, and only they
 * read the user from the security context.
 */
package com.me.dc.common.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.v1.model.DCAddOnInfo;
import com.me.dc.common.api.v1.model.DCAddOnLazyLoadDetails;
import com.me.dc.common.api.v1.model.DCAddonFreeEditionResourceDetails;
import com.me.dc.common.api.v1.model.DCResourceWrapper;
import com.me.dc.common.api.v1.service.DCAddonAPIService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("addons")
public class DCAddonsAPIController {

    /**
     * Package-private and built with the controller rather than injected, so each controller
     * instance has its own service.
     */
    DCAddonAPIService addonService = new DCAddonAPIService();

    @GET
    @Path("info")
    @Produces(value = "application/addonsInfo.v1+json")
    public DCAddOnInfo getAddonsInfo(@Context HttpServletRequest request) {
        // The only endpoint that hands the servlet request on to the service.
        return addonService.getAddonInfo(request);
    }

    @GET
    @Path("meagent/generatemeta")
    @Produces(value = "application/addonsInfo.v1+json")
    public Map generateMeAgentMeta(@Context HttpServletRequest request) {
        return addonService.generateMeApplicationAgent();
    }

    @POST
    @Path("resources")
    @Consumes("application/resourceFilters.v1+json")
    @Produces(value = "application/addonsResourceInfo.v1+json")

    public Map getDCResourceInfo(Map<String, Object> resourceDetailMap) {
        // The three resource lookups share one filter media type and differ only in the service
        // call; this one covers DC-managed resources.
        return addonService.getAddonsDCResourceInfo(resourceDetailMap);
    }

    @POST
    @Path("securityResources")
    @Consumes("application/resourceFilters.v1+json")
    @Produces(value = "application/addonsResourceInfo.v1+json")

    public Map getUESResourceInfo(Map<String, Object> resourceDetailMap) {
        // Same filter body as the resources endpoint, routed to the UES lookup.
        return addonService.getAddonsUESResourceInfo(resourceDetailMap);
    }

    @POST
    @Path("unmanagedResources")
    @Consumes("application/resourceFilters.v1+json")
    @Produces(value = "application/addonsResourceInfo.v1+json")

    public Map getUnmanagedResourceInfo(Map<String, Object> resourceDetailMap) {
        // Same filter body again, routed to the unmanaged-resource lookup.
        return addonService.getAddonsUnmanagedResourceInfo(resourceDetailMap);
    }

    @POST
    @Path("customGroups")
    @Consumes("application/customGroupFilters.v1+json")
    @Produces(value = "application/customGroupDetails.v1+json")
    public Map getDCManagedCGInfo(Map<String, Object> resourceDetailMap) {
        // The custom-group lookups share the customGroupFilters media type; this one covers
        // DC-managed groups.
        return addonService.getAddonsDCManagedCGsInfo(resourceDetailMap);
    }

    @POST
    @Path("securityCGs")
    @Consumes("application/customGroupFilters.v1+json")
    @Produces(value = "application/customGroupDetails.v1+json")
    public Map getUESManagedCGInfo() {
        // Takes no body parameter, unlike the sibling custom-group endpoints; the service call
        // receives no filters.
        return addonService.getAddonsUESManagedCGsInfo();
    }

    @POST
    @Path("unmanagedCGs")
    @Consumes("application/customGroupFilters.v1+json")
    @Produces(value = "application/customGroupDetails.v1+json")
    public Map getUnmanagedCGInfo(Map<String, Object> resourceDetailMap) {
        // Filter map forwarded as-is to the unmanaged custom-group lookup.
        return addonService.getAddonsUnmanagedCGInfo(resourceDetailMap);
    }

    //Free Edition Start

    @POST
    @Path("freeEdition")
    @Consumes("application/addonsFreeEditionDetails.v1+json")
    @Produces(value = "application/addonFreeEditionStatus.v1+json")
    public Map<String, String> moveToFreeEdition(DCAddonFreeEditionResourceDetails freeEditionResourceDetails) {
        // The body binds to DCAddonFreeEditionResourceDetails, the same type the DELETE on
        // resources accepts.
        return addonService.moveToFreeEdition(freeEditionResourceDetails);
    }

    @POST
    @Path("skipRedirect")
    @Produces(value = "application/skipSecAddonRedirectStatus.v1+json")
    public Map<String, String> skipSecurityAddonRedirect() {
        return addonService.skipSecurityAddonRedirect();
    }
    //Free Edition End

    @POST
    @Path("updateResources")
    @Consumes(value = "application/addonsResourceInfoDetails.v1+json")
    @Produces(value = "application/updatedResourceStatus.v1+json")
    public Map<String, String> setAddonsResourceInfo(DCResourceWrapper details) {
        // POST updateResources and PUT resources both take a DCResourceWrapper but call different
        // service methods, so the verb and path choose set versus update.
        return addonService.setAddonResourceInfo(details);
    }

    @PUT
    @Path("resources")
    @Consumes(value = "application/addonsResourceInfoDetails.v1+json")
    @Produces(value = "application/updatedResourceStatus.v1+json")
    public Map<String, String> updateAddonResourceInfo(DCResourceWrapper details) {
        return addonService.updateAddonResourceInfo(details);
    }

    @DELETE
    @Path("resources")
    @Consumes(value = "application/addonsResourceInfoList.v1+json")
    @Produces(value = "application/deletedResourceStatus.v1+json")
    public Map<String, String> deleteAddonResourceInfo(DCAddonFreeEditionResourceDetails resourceDetails) {
        // DELETE carrying a body: the resources to remove come from the request entity, not from
        // the path.
        return addonService.deleteAddonResourceInfo(resourceDetails);
    }

    @POST
    @Path("secAddonFeature")
    @Produces(value = "application/secAddonFeature.v1+json")
    public Map<String, String> enableSecAddonFeature() {
        return addonService.enableSecAddonFeature();
    }

    //Manage app Start

    @POST
    @Path("managedPreference")
    @Consumes(value = "application/setAddonManagedPreferenceDetails.v1+json")
    @Produces(value = "application/setAddonManagedPreference.v1+json")
    public Map<String, String> setAddonFlow(Map<String, String> managedPreference) {
        // String keys and values passed unchanged to the service.
        return addonService.managedPreference(managedPreference);
    }

    @POST
    @Path("skipLicenseShortFall")
    @Produces(value = "application/skipSecAddonLicenseShortFallRedirect.v1+json")
    public Map<String, String> skipSecAddonLicenseShortFallRedirect() {
        return addonService.skipSecAddonLicenseShortFallRedirect();
    }

    //Manage app End

    @GET
    @Path("resource/resourceFilters")
    @Produces(value = "application/resourceFiltersValues.v1+json")
    public DCAddOnLazyLoadDetails lazyLoadDetails() {
        // Returns all filter values for lazy loading in one object.
        return addonService.lazyLoadDetails();
    }

    @POST
    @Path("updateStatus")
    @Consumes(value = "application/addonsStatus.v1+json")
    @Produces(value = "application/updateStatus.v1+json")
    public Map<String, String> updateAddonStatus(Map addonDetails) {
        // Untyped map body whose keys only the service interprets.
        return addonService.updateAddonStatus(addonDetails);
    }

    @POST
    @Path("promotionBanner")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed(value = { "AppCtrl_Read", "BSPAddOnMgmt_Read", "DeviceControlMgmt_Read", "DataEncryption_Read", "VulnerabilityMgmt_Read", "DLP_Read" })
    @Produces(value = "application/addonsPromotionBanner.v1+json")
    public Map<String, Boolean> addPromotionBannerHideParam(@Context ContainerRequestContext requestContext) {
        // Caller must hold at least one of the six listed read roles and send a customer ID; the
        // service gets the numeric user ID, not the login ID.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return addonService.addPromotionBannerHideParam(dcUser.getUserID());
    }

    @GET
    @Path("promotionBanner")
    @CustomerSegmented(requireCustomerID = true)
    @RolesAllowed(value = { "AppCtrl_Read", "BSPAddOnMgmt_Read", "DeviceControlMgmt_Read", "DataEncryption_Read", "VulnerabilityMgmt_Read", "DLP_Read" })
    @Produces(value = "application/addonsPromotionBanner.v1+json")
    public Map<String, Boolean> getPromotionBannerHideParam(@Context ContainerRequestContext requestContext) {
        // Same role and customer rules as the POST at this path, and likewise passes the numeric
        // user ID.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return addonService.getPromotionBannerHideParam(dcUser.getUserID());
    }

}
