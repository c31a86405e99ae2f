/*
 * Exposes two REST endpoints under patch/upload. The GET endpoint returns a patch's upload details
 * for a given patch and language. The POST endpoint accepts the form fields of a patch upload.
 * processUploadData reads the user and customer from the request context and parses the form
 * fields into one map. When a file ID is given, it checks that the stored file fits the patch
 * management storage quota. It then hands the map to PatchUploadService. Each controller instance
 * holds one PatchUploadService, and both endpoints delegate their work to it.
 */
package com.me.uems.patch_mgmt.upload.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.uems.patch_mgmt.upload.api.v1.service.PatchUploadService;
import com.me.uems.patch_mgmt.upload.constants.PatchUploadConstants;

import java.util.HashMap;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("patch/upload")
public class PatchUploadController
{
    PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
    PatchUploadService patchUploadService = new PatchUploadService();

    private final Logger LOGGER = Logger.getLogger(PatchUploadController.class.getName());

    @GET
    @CustomerSegmented
    @Path("details")
    @Produces("application/details.v1+json")
    public HashMap getDetails(@QueryParam("patchId") Long patchId,
                                    @QueryParam("languageId") Long languageId,
                                    @Context ContainerRequestContext requestContext) throws DCAPIException {
        // The service's map is returned as is, and that service reports failure through its status
        // entry rather than by throwing.
        return patchUploadService.getDetails(patchId,languageId);
    }

    @POST
    @CustomerSegmented
    @Path("processUploadData")
    @Produces(PatchUploadConstants.APPLICATION_PROCESS_UPLOAD_DATA)
    public HashMap processUploadData(@Context ContainerRequestContext requestContext, @Context HttpServletRequest request) throws DCAPIException {

        String userName = patchRequestUtils.getUserName(requestContext);
        Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);

        // uploadOption, patchId and languageId are required. A missing or non-numeric value makes
        // the parse throw NumberFormatException before the storage check and outside its try
        // block.
        Integer uploadType = Integer.parseInt(request.getParameter(PatchUploadConstants.UPLOAD_OPTION));
        // fileID is optional and stays null when absent, which skips the storage check below.
        Long fileID = request.getParameter(PatchUploadConstants.FILE_ID) == null ? null : Long.valueOf(Long.parseLong(request.getParameter(PatchUploadConstants.FILE_ID)));
        Long patchId = Long.parseLong(request.getParameter(PatchUploadConstants.PATCH_ID));
        Integer languageId = Integer.parseInt(request.getParameter(PatchUploadConstants.LANGUAGE_ID));
        String patchName = request.getParameter(PatchUploadConstants.PATCH_NAME);
        // uploadViaDCServer defaults to true when absent. Any value other than "true", ignoring
        // case, parses to false.
        Boolean uploadViaDCServer = request.getParameter("uploadViaDCServer") == null ? Boolean.TRUE : Boolean.parseBoolean(request.getParameter("uploadViaDCServer"));
        // Missing checksum fields become empty strings rather than null before they go into the
        // map.
        String checksum =  Optional.ofNullable(request.getParameter(PatchUploadConstants.CHECKSUM)).orElse("");
        String checksumType =  Optional.ofNullable(request.getParameter(PatchUploadConstants.CHECKSUM_TYPE)).orElse("");
        String path = request.getParameter(PatchUploadConstants.PATH);

        // Every parsed value, null ones included, is stored under a fixed key and passed to the
        // service as this single map.
        HashMap uploadDetails = new HashMap();
        uploadDetails.put("userName",userName); uploadDetails.put("customerId",customerId); uploadDetails.put("fileID",fileID); uploadDetails.put("patchId",patchId);
        uploadDetails.put("languageId",languageId); uploadDetails.put("patchName",patchName); uploadDetails.put("uploadType",uploadType); uploadDetails.put("uploadViaDCServer",uploadViaDCServer);
        uploadDetails.put("checksum",checksum); uploadDetails.put("checksumType",checksumType); uploadDetails.put("path",path);

        try {
            // size stays 0 when no file path resolves or the path is empty, so the quota check
            // then runs with a size of zero.
            Long size = 0L;
            if(fileID != null)
            {
                if (fileID != null)
                {
                    String filePath = FileAccess.getFilePath(fileID);
                    if (filePath != null && !filePath.isEmpty())
                    {
                        size = ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
                    }
                }
                // If the file would exceed the PatchMgmt storage quota, the request fails with 413
                // Request Entity Too Large, and the current usage is logged with the file size.
                if (!ApiFactoryProvider.getStorageAPI().isSpaceAvailable(size, PatchUploadConstants.PATCH_MGMT))
                {
                    LOGGER.log(Level.SEVERE, "Storage limit Exceed for uploaded Patch - file size {0} , Total {1} ", new Object[]{size, ApiFactoryProvider.getStorageAPI().storageUsed()});
                    throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.INVALID_PATCH_ID, "Storage limit exceeded");
                }
            }
        } catch (DCAPIException e) {
            // The quota failure is rethrown unchanged so its 413 status survives. Any other
            // failure while sizing the file is turned into a 500 by the next catch.
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception checking file size - in uploading patch ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Failed to Upload patch File");
        }

       return patchUploadService.processUploadData(uploadDetails);
    }

}
