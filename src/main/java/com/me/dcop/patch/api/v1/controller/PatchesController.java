package com.me.dcop.patch.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.NotVMPProfessionalEdition;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dcop.patch.api.v1.service.PatchesService;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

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

import org.json.JSONArray;
import org.json.JSONObject;

@Path("patch/")
public class PatchesController {

    private PatchesService patchesService = new PatchesService();

    private PatchRequestUtils patchRequestUtils = new PatchRequestUtils();

    /**
     * Returns DownloadURL List JSON file
     *
     * @return Response carrying the exported JSON as a file attachment
     */
    @GET
    @Path("exportPatchJSON")
    @Produces("application/octet-stream")
    public Response exportPatchJSON() throws Exception {
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        JSONObject jsonObject;
        try {
            jsonObject = patchesService.getExportPatchesJson();
        } finally {
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        }
        String responseString = jsonObject.toString();
        String logString = responseString;
        String fileName = "downloadUrlJson.txt";
        JSONArray responseArray = (JSONArray) jsonObject.get("data");
        if(responseArray.length() > 0){
            logString = "missing patches have been exported successfully";
        }
        SecurityOneLineLogger.log("Patch Management", "Closed Network Tool", logString, Level.INFO);
        return Response.status(200).entity(responseString).header("Content-Disposition", "attachment; filename= \"" + fileName + "\"").build();
    }

    /**
     * Deletes the downloaded Patch files from the Store.
     *
     * @param depFileList List of DeploymentFileID's
     * @param requestContext request context
     * @return HashMap
     */
    @DELETE
    @Path("downloadedPatches/deleteFilesFromStore")
    @Consumes("application/deleteFilesFromStore.v1+json")
    @Produces("application/deleteFilesFromStore.v1+json")
    @NotVMPProfessionalEdition
    public HashMap<String, Object> deleteFilesFromStore(ArrayList<Long> depFileList, @Context ContainerRequestContext requestContext) throws DCAPIException {
        return patchesService.deleteFilesFromStore(depFileList);
    }

    /**
     * Deletes the downloaded Patch packages from the Store.
     *
     * @param depPkgList List of DeploymentPkgID's
     * @param requestContext request context
     * @return HashMap
     */
    @DELETE
    @Path("downloadedPatches/deletePkgsFromStore")
    @Consumes("application/deletePkgsFromStore.v1+json")
    @Produces("application/deletePkgsFromStore.v1+json")
    @NotVMPProfessionalEdition
    public HashMap<String, Object> deletePkgsFromStore(ArrayList<Long> depPkgList, @Context ContainerRequestContext requestContext) throws DCAPIException {
        return patchesService.deletePkgsFromStore(depPkgList);
    }

    /**
     * ReDownloads the downloaded Patch files from the Store.
     *
     * @param depFileList  List of DeploymentFileID's
     * @param forceDownload Boolean
     * @param requestContext request context
     * @return HashMap
     */
    @POST
    @Path("downloadedPatches/reDownloadDepFiles")
    @Consumes("application/reDownloadDepFiles.v1+json")
    @Produces("application/reDownloadDepFiles.v1+json")
    @NotVMPProfessionalEdition
    public HashMap<String, Object> reDownloadDepFiles(@QueryParam("forceDownload") Boolean forceDownload, ArrayList<Long> depFileList, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String userName = patchRequestUtils.getUserName(requestContext);
        return patchesService.reDownloadDepFiles(depFileList, userName, forceDownload);
    }

    /**
     * ReDownloads the downloaded Patch packages from the Store.
     *
     * @param depPkgList   List of DeploymentPkgID's
     * @param forceDownload Boolean
     * @return HashMap
     */
    @POST
    @Path("downloadedPatches/reDownloadDepPkgs")
    @Consumes("application/reDownloadDepPkgs.v1+json")
    @Produces("application/reDownloadDepPkgs.v1+json")
    @NotVMPProfessionalEdition
    public HashMap<String, Object> reDownloadDepPkgs(@QueryParam("forceDownload") Boolean forceDownload, ArrayList<Long> depPkgList) throws DCAPIException {
        return patchesService.reDownloadDepPkgs(depPkgList, forceDownload);
    }
}
