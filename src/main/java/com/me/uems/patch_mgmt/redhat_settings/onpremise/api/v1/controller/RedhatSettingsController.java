/*
 * Exposes REST endpoints under patch/settings/redhat for Red Hat patch settings: whether to show a
 * transition page, a paged list of managed computers by edition, choosing an alternate machine to
 * upload certificates, unmanaging an edition, and polling subscription and certificate status.
 * Each handler logs, reads the customer id from the request and builds a new RedhatPatchService
 * for that customer. It then hands the work to that service, so the controller keeps no
 * per-request state. Request bodies arrive as untyped maps whose resourceId must be a numeric
 * string. Unexpected failures are logged and turned into a generic 500 DCAPIException.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.controller;

import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.RedhatAgent;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service.RedhatPatchService;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Every handler below declares the same two role sets through AllRolesMatched, each pairing an
 * admin role with All_Managed_Computer.
 */
@Path("patch/settings/redhat")
public class RedhatSettingsController {

    /**
     * One named logger is shared by every handler; SOURCE_CLASS and each method's sourceMethod
     * label the entries.
     */
    private static final Logger REDHAT_LOGGER = Logger.getLogger("RedhatPatchManagementLogger");
    private static final String SOURCE_CLASS = RedhatSettingsController.class.getName();

    /**
     * Created once per controller instance and used only to read the customer id from the request
     * context.
     */
    private final PatchRequestUtils patchRequestUtil = new PatchRequestUtils();


    /**
     * Answers with a single flag, showNewFlowTransition, computed by the service for the current
     * user; unlike the other handlers it is not marked CustomerSegmented.
     */
    @GET
    @Produces("application/redhatTransition.v1+json")
    @AllRolesMatched(
            {
                @RolesAllowed({"PatchMgmt_Admin", "All_Managed_Computer"}),
                @RolesAllowed({"SWDeploy_Admin", "All_Managed_Computer"})
            })
    public Response getRedhatManagedStatus(@Context ContainerRequestContext context) throws DCAPIException {
        String sourceMethod = "getRedhatManagedStatus";
        SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to check redhat managed in the network");

        HashMap<String, Boolean> data = new HashMap<>();
        try {
            Long customerId = patchRequestUtil.getCustomerIdFromReq(context);
            // The user id comes from the authenticated session, not from the request, so the flag
            // is decided per user within the customer.
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();

            RedhatPatchService redhatPatchService = new RedhatPatchService(customerId);
            data.put("showNewFlowTransition", redhatPatchService.isTransitionPageRequired(userId));
            return Response.ok(data).build();

        } catch (Exception e) {
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred while checking redhat managed in the network:", e);
            // This handler has only a generic catch, so even a DCAPIException from resolving the
            // customer id is replaced by this 500 error.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.rest.api_internal_error");
        }
    }


    /**
     * Returns a JSON list of RedhatAgent for the given edition; edition, offset and limit are
     * passed to the service as given, and are null when the query parameters are absent.
     */
    @GET
    @Path("computers")
    @Produces("application/redhatComputers.v1+json")
    @CustomerSegmented
    @AllRolesMatched(
            {
                @RolesAllowed({"PatchMgmt_Admin", "All_Managed_Computer"}),
                @RolesAllowed({"SWDeploy_Admin", "All_Managed_Computer"})
            })
    public Response getManagedRedhatComputersByEdition(@QueryParam("edition") String edition, @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit, @Context ContainerRequestContext context) throws DCAPIException {

        String sourceMethod = "getManagedRedhatComputersByEdition";
        SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to retrieve managed redhat computers by edition");

        try {
            Long customerId = patchRequestUtil.getCustomerIdFromReq(context);
            RedhatPatchService redhatPatchService = new RedhatPatchService(customerId);
            List<RedhatAgent> redhatResourcesByEdition = redhatPatchService.getRedhatResourcesByEdition(edition, offset, limit);
            return Response.ok(redhatResourcesByEdition).build();
        }
        catch (DCAPIException e){
            // Rethrown unchanged so that status codes chosen by the service or request utilities
            // reach the client instead of being masked as 500.
            throw e;
        }
        catch (Exception e) {
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred while retrieving computer data by edition:", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.rest.api_internal_error");
        }
    }


    /**
     * The body carries edition and resourceId; the change is accepted only when the cached
     * subscription status for that resource reports success.
     */
    @PUT
    @Path("cert/alternate")
    @Consumes("application/updateAlternateMachine.v1+json")
    @Produces("application/updateAlternateMachine.v1+json")
    @CustomerSegmented
    @AllRolesMatched(
            {
                @RolesAllowed({"PatchMgmt_Admin", "All_Managed_Computer"}),
                @RolesAllowed({"SWDeploy_Admin", "All_Managed_Computer"})
            })
    public Response chooseAlternativeMachine(HashMap<String, Object> alternateMachineDetailsMap, @Context ContainerRequestContext context) throws DCAPIException {
        String sourceMethod = "chooseAlternativeMachine";

        try {
            String edition = (String) alternateMachineDetailsMap.get("edition");
            // resourceId must be sent as a JSON string: a number fails the String cast and a
            // missing key fails parseLong, and both end as the generic 500.
            Long resourceId = Long.parseLong( (String) alternateMachineDetailsMap.get("resourceId") );

            RedhatAgent alternateMachineDetails = RedhatAgent.of(edition, resourceId);
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to update alternative machine to upload the certificates");

            HashMap<String, Object> data = new HashMap<>();
            Long customerId = patchRequestUtil.getCustomerIdFromReq(context);
            RedhatPatchService redhatPatchService = new RedhatPatchService(customerId);

            // Status is cached per resource under RHSubStatus: plus the id, for example
            // RHSubStatus:1042.
            String cacheKey = "RHSubStatus:" + resourceId;
            String status = CacheAccess.getStringImpl().ServerCache.key(cacheKey).get();
            // Only the first comma-separated field counts: "1,..." passes, while "0,..." or a null
            // or empty value fails with 400, and a non-numeric first field throws and ends as 500.
            boolean validSubStatus = status != null && !status.isEmpty() && 1 == Integer.parseInt(status.split(",")[0]);
            if (!validSubStatus) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, 400L, "Action not allowed. Invalid subscription status!");
            }

            //Remove the cache record for the resource
            CacheAccess.getStringImpl().ServerCache.key(cacheKey).remove();
            // The cache entry was already removed before this call, so if processing throws, a
            // retry is refused with 400 until a status is cached again.
            redhatPatchService.processAlternateMachine(alternateMachineDetails);
            data.put("status", "success");
            data.put("message", "Alternate machine information updated successfully, Requested agent to upload certificates.");
            return Response.ok(data).build();
        }
        catch (DCAPIException e){
           throw e;
        }
        catch (Exception e) {
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred while updating alternative machine:", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.rest.api_internal_error");
        }
    }


    /**
     * Returns 204 No Content on success; the body names the edition and resourceId to unmanage.
     */
    @DELETE
    @Path("cert")
    @Consumes("application/unManageEdition.v1+json")
    @CustomerSegmented
    @AllRolesMatched(
            {
                @RolesAllowed({"PatchMgmt_Admin", "All_Managed_Computer"}),
                @RolesAllowed({"SWDeploy_Admin", "All_Managed_Computer"})
            })
    public Response unManageEdition(HashMap<String, Object> agentDetailsMap, @Context ContainerRequestContext context) throws DCAPIException {

        String sourceMethod = "unManageEdition";

        try {
            String edition = (String) agentDetailsMap.get("edition");
            Long resourceId = Long.parseLong( (String) agentDetailsMap.get("resourceId") );

            RedhatAgent agentDetails = RedhatAgent.of(edition, resourceId);
            // The logged id is the one read back from the RedhatAgent built from the request.
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to delete uploaded certificates for the selected resource, resourceId :: {0}", new Object[]{agentDetails.getResourceId()});
            Long customerId = patchRequestUtil.getCustomerIdFromReq(context);
            RedhatPatchService redhatPatchService = new RedhatPatchService(customerId);
            redhatPatchService.unManageEdition(agentDetails);
            return Response.noContent().build();
        }
        catch (DCAPIException e){
            throw e;
        }
        catch (Exception e) {
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred while deleting certificates of a resource:", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.rest.api_internal_error");
        }
    }


    /**
     * Accepts edition, resourceId and an optional polling flag; the response map comes straight
     * from the service.
     */
    @POST
    @Path("subscriptionStatus")
    @Produces("application/subscriptionStatus.v1+json")
    @Consumes("application/subscriptionStatus.v1+json")
    @CustomerSegmented
    @AllRolesMatched(
            {
                @RolesAllowed({"PatchMgmt_Admin", "All_Managed_Computer"}),
                @RolesAllowed({"SWDeploy_Admin", "All_Managed_Computer"})
            })
    public Response getSubscriptionStatus(HashMap<String, Object> subStatusRequestMap, @Context ContainerRequestContext context) throws DCAPIException {

        String sourceMethod = "getSubscriptionStatus";

        try {
            String edition = (String) subStatusRequestMap.get("edition");
            Long resourceId = Long.parseLong( (String) subStatusRequestMap.get("resourceId") );
            Boolean isPollingRequestParam = (Boolean) subStatusRequestMap.get("polling");
            // A missing or null polling value counts as a non-polling request.
            boolean isPollingRequest = isPollingRequestParam != null ? isPollingRequestParam : false;
            // Edition is only used to build the agent here; the service receives just the resource
            // id and the polling flag.
            RedhatAgent agentDetails = RedhatAgent.of(edition, resourceId);
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to check subscription status for the selected resource, resourceId :: {0}", new Object[]{agentDetails.getResourceId()});

            Long customerId = patchRequestUtil.getCustomerIdFromReq(context);
            RedhatPatchService redhatPatchService = new RedhatPatchService(customerId);
            HashMap<String, Object> data = redhatPatchService.retrieveSubscriptionValidationStatus(agentDetails.getResourceId(), isPollingRequest);
            return Response.ok(data).build();
        }
        catch (Exception e) {
            // There is no separate DCAPIException catch here, so any such error from the service
            // or from resolving the customer is also reported as the generic 500.
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred while fetching redhat resource subscription status:", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.rest.api_internal_error");
        }
    }


    /**
     * Takes only resourceId from the body; no edition is read, and the service's result map is
     * returned as is.
     */
    @POST
    @Path("pollCertStatus")
    @Produces("application/certificateStatus.v1+json")
    @Consumes("application/certificateStatus.v1+json")
    @CustomerSegmented
    @AllRolesMatched(
            {
                @RolesAllowed({"PatchMgmt_Admin", "All_Managed_Computer"}),
                @RolesAllowed({"SWDeploy_Admin", "All_Managed_Computer"})
            })
    public Response getCertificateStatus(HashMap<String, Object> certStatusRequestMap, @Context ContainerRequestContext context) throws DCAPIException {

        String sourceMethod = "getCertificateStatus";

        try {
            Long resourceId = Long.parseLong( (String) certStatusRequestMap.get("resourceId") );
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to check certificate status for the resource :: {0}", new Object[]{resourceId });
            Long customerId = patchRequestUtil.getCustomerIdFromReq(context);
            RedhatPatchService redhatPatchService = new RedhatPatchService(customerId);
            HashMap<String, Object> data = redhatPatchService.retrieveCertificateStatus(resourceId);
            return Response.ok(data).build();
        }
        catch (Exception e) {
            // As with subscription status, every exception, DCAPIException included, becomes the
            // generic 500.
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred while fetching redhat certificate status of a resource:", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.rest.api_internal_error");
        }
    }


}
