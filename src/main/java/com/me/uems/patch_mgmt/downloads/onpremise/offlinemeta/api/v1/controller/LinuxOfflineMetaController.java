/*
 * REST endpoints under patch/offlinemeta that report whether an offline metadata banner applies,
 * return the download status, and start an offline metadata download. Each endpoint delegates to
 * one shared LinuxOfflineMetaUtil. The POST endpoint first resolves the requesting user through
 * PatchRequestUtils and passes that name on.
 */
package com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.api.v1.controller;

import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils.LinuxOfflineMetaUtil;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("patch/offlinemeta")
public class LinuxOfflineMetaController {
    LinuxOfflineMetaUtil linuxOfflineMetaUtil = new LinuxOfflineMetaUtil();
    PatchRequestUtils patchRequestUtils = new PatchRequestUtils();

    @Path("/isBannerApplicable")
    @GET
    @Produces("application/showOfflineMetaBanner.v1+json")
    public Map isBannerApplicable(@Context ContainerRequestContext requestContext) {
        return linuxOfflineMetaUtil.isBannerApplicable();
    }

    @Path("/status")
    @GET
    @Produces("application/getAllOfflinemetaDownloadStatus.v1+json")
    public Map<Object,Object> getOfflineMetaDownloadStatus(@Context ContainerRequestContext requestContext) {
        return linuxOfflineMetaUtil.getOfflineMetaDownloadStatus();
    }

    @POST
    @Path("/initiateDownload")
    @Produces("application/offlineMetaStatus.v1+json")
    @NotDemoMode
    public HashMap<String, String> initiateDownload(@Context ContainerRequestContext requestContext){
        // Starts as Failed so that any exception, which is only printed, still yields a response
        // with that status.
        HashMap<String, String> map = new HashMap();
        map.put("status", "Failed");

        try {
            Boolean syncStatus;
            String userName = patchRequestUtils.getUserName(requestContext);
            syncStatus = linuxOfflineMetaUtil.invokeLinuxOfflineMetaTask(userName);

            // A false result is reported as a download already running. A null result would throw
            // on unboxing and end in the Failed response.
            if (syncStatus == true) {
                map.put("status", "Success");
            }
            else{
                map.put("status", "Download already in progress");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }
}
