/*
 * Exposes three DELETE endpoints under patch/manualdeployment/{collectionId} that remove patches
 * from a collection. Each endpoint takes the customer id and user from the request context through
 * PatchRequestUtils and calls ManualDeploymentService. It then writes a SecurityOneLineLogger
 * entry holding the collection id, the input list and the status, and returns the plain text
 * "Success". Any failure reaches the client as a DCAPIException, either thrown here or passed up
 * from the service.
 */
package com.me.uems.patch_mgmt.deployment.manual_deployment.onpremise.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.uems.patch_mgmt.deployment.manual_deployment.onpremise.api.v1.service.ManualDeploymentService;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("patch/manualdeployment")
public class ManualDeploymentController {

    PatchRequestUtils requestUtils = new PatchRequestUtils();
    ManualDeploymentService manualDeploymentService = new ManualDeploymentService();

    /**
     * The request body is a JSON array of patch ids under the vendor media type named in Consumes.
     */
    @DELETE
    @Path("{collectionId}/removePatches")
    @Consumes(value = {"application/removePatches.v1+json"})
    @Produces(value = {MediaType.TEXT_PLAIN})
    public String removePatches(@Context ContainerRequestContext requestContext,
                                 @PathParam("collectionId") Long collectionId,
                                 List<Long> patchList) throws DCAPIException {
        // An empty list skips the service and falls through to the exception below, so removing
        // nothing is reported as an error.
        if(!patchList.isEmpty()){
            HashMap<String, String> logData = new HashMap<>();
            logData.put("patchList", patchList.toString());
            logData.put("collnId", String.valueOf(collectionId));
            // The service returns false when the requested patches are not present for deletion in
            // the collection.
            boolean result = manualDeploymentService.removePatchesFromCollection(requestUtils.getCustomerIdFromReq(requestContext),
                    requestUtils.getUser(requestContext), collectionId, patchList);
            // The status is logged before the result is checked, so both true and false outcomes
            // reach the security log.
            logData.put("status", String.valueOf(result));
            SecurityOneLineLogger.log("Patch Management", "Remove patches from configuration", logData.toString(), Level.INFO);
            if (result) {
                return "Success";
            }
            }
        // Reached when the list is empty or the service returned false; in both cases the client
        // gets INTERNAL_ERROR.
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "No patches have been removed" , new String[]{});
    }

    @DELETE
    @Path("{collectionId}/removeDownloadFailedPatches")
    @Produces(value = {MediaType.TEXT_PLAIN})
    public String removeDownloadFailedPatches(@Context ContainerRequestContext requestContext,
                                              @PathParam("collectionId") Long collectionId) throws DCAPIException {
            // Takes no request body. If the service throws, the exception propagates before the
            // log entry and the return below run, so only successes are logged.
            HashMap<String, String> logData = new HashMap<>();
            logData.put("collnId", String.valueOf(collectionId));
            manualDeploymentService.removeDownloadFailedPatchesFromCollection(requestUtils.getCustomerIdFromReq(requestContext),
                    requestUtils.getUser(requestContext), collectionId);
            logData.put("status", "success");
            SecurityOneLineLogger.log("Patch Management", "Remove Download failed patches", logData.toString(), Level.INFO);
            return "Success";
    }

    @DELETE
    @Path("{collectionId}/removePatchesWithFiles")
    @Consumes(value = {"application/removePatchesWithFiles.v1+json"})
    @Produces(value = {MediaType.TEXT_PLAIN})
    public String removePatchesWithFiles(@Context ContainerRequestContext requestContext,
                                         @PathParam("collectionId") Long collectionId,
                                         List<Long> fileList) throws DCAPIException {
        // The ids here are file ids; the service expands each one to the patches tied to that file
        // in the collection.
        if(!fileList.isEmpty()){
            HashMap<String, String> logData = new HashMap<>();
            logData.put("fileList", fileList.toString());
            logData.put("collnId", String.valueOf(collectionId));
            manualDeploymentService.removePatchesWithFilesFromCollection(requestUtils.getCustomerIdFromReq(requestContext),
                    requestUtils.getUser(requestContext), collectionId, fileList);
            logData.put("status", "success");
            // Logged under the same action text as removeDownloadFailedPatches, with fileList in
            // place of patchList.
            SecurityOneLineLogger.log("Patch Management", "Remove Download failed patches", logData.toString(), Level.INFO);
            return "Success";
            }
        // Only an empty file list reaches this line, because the success path returns above it.
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "No patches have been removed" , new String[]{});
    }
}
