/*
 * Reports through a GET endpoint whether the download manager's proxy setting marks the server as
 * being on a closed network. It returns a map with a boolean "status" entry.
 */
package com.me.uems.patch_mgmt.sync.onpremise.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("patch/sync")
public class PatchSyncController {

    @GET
    @Produces("application/isClosedNetwork.v1+json")
    @Path("isClosedNetwork")
    public HashMap isClosedNetwork() throws DCAPIException {
        HashMap response = new HashMap();
        try{
            DownloadManager.getInstance();
            // The status is true only when the static proxyType equals 3; any other value gives
            // false.
            response.put("status", DownloadManager.proxyType==3);
        }
        catch (Exception ex) {
            // Any exception raised while reading the setting, including from getInstance, is
            // turned into an INTERNAL_ERROR API exception, and the cause is not passed on.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return response;
    }
}
