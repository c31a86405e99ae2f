/*
 * Service layer for the patch upload API. getDetails looks up a patch's information for one
 * language and wraps it with a status. processUploadData forwards the upload map to
 * PatchUploadUtil and writes an audit line. Both catch every exception and return a map instead of
 * throwing, so errors reach the client only through the map's contents.
 */
package com.me.uems.patch_mgmt.upload.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.uems.patch_mgmt.upload.util.PatchUploadUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUploadService
{
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");

    public HashMap getDetails(Long patchId, Long languageId)
    {
        HashMap hashMap = new HashMap();
        try
        {
            actionLogger.log(Level.INFO,"Patch details for upload ");
            // status starts as failed and becomes success only when the lookup returns a non-empty
            // map. A null result throws on isEmpty and lands in the catch, which leaves failed in
            // place.
            hashMap.put("status","failed");
            HashMap patchInfo = PatchUtil.getInstance().getPatchDetailsFromPatchAndLanguageId(patchId,languageId);
            hashMap.put("languageID", languageId);
            hashMap.put("patchInfo",patchInfo);
            if(!patchInfo.isEmpty())
            {
                hashMap.put("status","success");
            }

        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "exception occurred in getDetails : " + ex);
            hashMap.put("status","failed");
            logger.log(Level.WARNING, "Exception in rendering uploadInfo page.", ex);
        }
        return hashMap;
    }

    public HashMap processUploadData(HashMap uploadDetails)
    {
        HashMap hashMap = new HashMap();
        HashMap logData = new HashMap();
        try {
            // On success the util's whole map replaces this one. If the util throws, the map
            // returned holds only this failure message.
            hashMap.put("status", I18N.getMsg("dc.patch.upload_failed"));
            hashMap = PatchUploadUtil.processUploadData(uploadDetails);

        }
        catch (Exception ex) {
            logData.put("status", "Error occurred while uploading patch");
            logger.log(Level.WARNING, "Exception in uploading patch.", ex);
        }
        finally {
            // The audit line is written whether or not the upload succeeds. logData is filled only
            // on failure, so a successful upload logs an empty map.
            SecurityOneLineLogger.log("Patch Management", "Upload Patch", logData.toString(), Level.INFO);
        }
        return hashMap;
    }
}
