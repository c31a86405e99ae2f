/*
 * Exposes the AD user sync REST endpoints, each of which passes its arguments straight to the
 * shared ADUserSyncSettingsService.INSTANCE singleton and returns that service's result. The
 * endpoints read and change the sync settings, list and manage the AD security groups chosen for
 * sync, start a sync, run a pre-check and start or poll a group sync per domain. The controller
 * keeps no state of its own, so any ordering between calls, such as starting a group sync before
 * polling its status, is up to the service and the client.
 */
package com.me.dc.uac.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.service.ADUserSyncSettingsService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Every path below is relative to this root, so for example the settings endpoints resolve to
 * adUserSync/settings for GET, POST and DELETE, and the HTTP method picks the handler.
 */
@Path("adUserSync")
public class ADUserSyncSettingsController {
    @GET
    @Path("/settings")
    @Produces("application/adUserSyncSettings.v1+json")
    public Map<String, Object> getADUserSyncSettings() throws DCAPIException {
        return ADUserSyncSettingsService.INSTANCE.getADUserSyncSettings();
    }

    @GET
    @Path("/automaticADUsersCount")
    @Produces("application/automaticADUsersCount.v1+json")
    public Map<String, Object> getAutomaticADUsersCount() throws DCAPIException {
        return ADUserSyncSettingsService.INSTANCE.getAutomaticADUsersCount();
    }

    @POST
    @Path("/settings")
    @Consumes("application/adUserSyncSettingsAddOrUpdate.v1+json")
    @Produces("application/adUserSyncSettingsAddOrUpdate.v1+json")
    public Map<String, Object> addOrUpdateADUserSyncSettings(Map<String, Object> adUserSyncSettings) throws DCAPIException {
        return ADUserSyncSettingsService.INSTANCE.addOrUpdateADUserSyncSettings(adUserSyncSettings);
    }

    /**
     * The service call returns nothing here, so the client always gets an empty 200 unless it
     * throws DCAPIException; no request body is read despite the declared content type.
     */
    @DELETE
    @Path("/settings")
    @Consumes("application/adUserSyncSettingsDisable.v1+json")
    public Response disableADUserSyncSettings() throws DCAPIException {
        ADUserSyncSettingsService.INSTANCE.deleteAdUserSyncSettings();
        return Response.ok().build();
    }

    /**
     * Both query parameters are optional to JAX-RS, so a request without them passes null to the
     * service.
     */
    @GET
    @Path("/groups")
    @Produces("application/adSecurityGroupsList.v1+json")
    public Map<String, Object> fetchADSecurityGroups(@QueryParam("domainName") String domainName, @QueryParam("guid") String guid) throws DCAPIException {
        return ADUserSyncSettingsService.INSTANCE.fetchADSecurityGroups(domainName, guid);
    }

    @GET
    @Path("/securityGroupSettings")
    @Produces("application/adSecurityGroupsSettings.v1+json")
    public List<Map<String, Object>> adSecurityGroupsSettingsDetails() throws DCAPIException {
        return ADUserSyncSettingsService.INSTANCE.getAdSecurityGroupsSettingsDetails();
    }

    @POST
    @Path("/securityGroupSettings")
    @Consumes("application/adSecurityGroupsSettingsAddOrUpdate.v1+json")
    @Produces("application/adSecurityGroupsSettingsAddOrUpdate.v1+json")
    public Response addADSecurityGroupsSettings(List<Map<String, Object>> groupDataList, @Context ContainerRequestContext requestContext, @Context HttpServletRequest httpServletRequest) throws DCAPIException {
        // The caller's SecurityContext and raw servlet request are passed on so the service can
        // see who made the change; the group list itself is forwarded unchanged.
        SecurityContext sc = requestContext.getSecurityContext();
        return ADUserSyncSettingsService.INSTANCE.addOrUpdateAdUserSecGroups(groupDataList, sc, httpServletRequest);
    }

    @DELETE
    @Path("/securityGroupSettings")
    @Consumes("application/adSecurityGroupsSettingsDelete.v1+json")
    public Response deleteADSecurityGroupSettings(List<Long> groupIDs, @Context ContainerRequestContext requestContext, @Context HttpServletRequest httpServletRequest) throws DCAPIException {
        // Same pattern as the add endpoint: the group IDs from the body go to the service together
        // with the caller's security context and servlet request.
        SecurityContext sc = requestContext.getSecurityContext();
        return ADUserSyncSettingsService.INSTANCE.removeAdSecurityGroups(groupIDs, sc, httpServletRequest);
    }

    /**
     * Though mapped to GET, this starts a sync, and the service builds the whole Response,
     * including its status.
     */
    @GET
    @Path("/sync")
    @Produces("application/syncDetails.v1+json")
    public Response syncNowADSecGroupUsers() throws DCAPIException {
        return ADUserSyncSettingsService.INSTANCE.syncNow();
    }

    @POST
    @Path("/securityGroupSettings/preCheck")
    @Consumes("application/adSecurityGroupsSettingsPreCheck.v1+json")
    @Produces("application/adSecurityGroupsSettingsPreCheck.v1+json")
    public Map addOrUpdateADUserSyncSettingsPreCheck (Map<String, Object> selectedGroupsGUID) throws DCAPIException {
        return ADUserSyncSettingsService.INSTANCE.addOrUpdateADUserSyncSettingsPreCheck(selectedGroupsGUID);
    }

    /**
     * No entity parameter is declared, so any request body is ignored and only the domainName
     * query parameter, which is null when absent, reaches the service.
     */
    @POST
    @Path("/groups/sync")
    @Produces("application/groupsSyncStatus.v1+json")
    public Map initiateADGroupSync(@QueryParam("domainName") String domainName) throws DCAPIException {
        return ADUserSyncSettingsService.INSTANCE.initiateADGroupSync(domainName);
    }

    /**
     * Reads back the group sync status for the same domainName key that was used to start the
     * sync.
     */
    @GET
    @Path("/groups/sync/status")
    @Produces("application/groupsSyncStatus.v1+json")
    public Map fetchADGroupSyncStatus(@QueryParam("domainName") String domainName) throws DCAPIException {
        return ADUserSyncSettingsService.INSTANCE.fetchADGroupSyncStatus(domainName);
    }
}
