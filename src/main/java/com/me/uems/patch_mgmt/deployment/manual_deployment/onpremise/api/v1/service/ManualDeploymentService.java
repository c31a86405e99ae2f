/*
 * Removes patches from a patch collection on behalf of the controller's endpoints. Each method
 * first checks that the caller may access the collection when running in MSP mode. It then removes
 * patches through removeDownloadFailedPatchesFromColln on a new ManualDeploymentUtil. The two bulk
 * methods then re-check the collection's download state and status, and record a deletion event
 * when the collection has no configured content left. Only the download-failed path redeploys the
 * collection through ConfigService afterwards.
 */
package com.me.uems.patch_mgmt.deployment.manual_deployment.onpremise.api.v1.service;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.MSPAuthorizationUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.deployment.manual_deployment.onpremise.util.ManualDeploymentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManualDeploymentService {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private ConfigService configService = new ConfigService();

    public void removeDownloadFailedPatchesFromCollection(Long customerId, DCUser dcUser, Long collectionId) throws DCAPIException {
        Long userId = dcUser.getUserID();
        if (CustomerInfoUtil.getInstance().isMSP()) {
            // The access check sits outside the try, so its DCAPIException and message reach the
            // caller instead of being replaced by the generic internal error below.
            if (!MSPAuthorizationUtil.getInstance().isAccessible(collectionId, customerId, userId, 0)) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Collection ID " + collectionId + " is not accessible", new String[]{});
            }
        }
        try {
            ManualDeploymentUtil manualDeploymentUtil = new ManualDeploymentUtil();
            // The failed patch ids arrive as one comma-separated string and are converted to a
            // list of Longs before removal.
            String patchIds = manualDeploymentUtil.downloadFailedPatchesList(collectionId);
            ArrayList patchList = Utils.convertAsLongList(patchIds, ",");
            manualDeploymentUtil.removeDownloadFailedPatchesFromColln(collectionId, patchList);
            int status = CollectionUtil.getCollectionStatus(collectionId);
            boolean downloadStatus = manualDeploymentUtil.getPatchDownloadStatusForColln(collectionId);
            // The status is changed from 15 to 1 only when the collection is in status 15 and the
            // util reports a true download status after the removal.
            if (downloadStatus && status == 15) {
                CollectionUtil.updateCollectionStatus(collectionId, 1);
            }
            Hashtable collectionDetails = ConfigurationUtil.getInstance().getConfiguredCollection(collectionId);
            // An empty result means no configured content remains, so event 123 is logged with the
            // user's name and the PATCHES_DELETED key.
            if (collectionDetails.isEmpty()) {
                DCEventLogUtil eventUtil = DCEventLogUtil.getInstance();
                eventUtil.addEvent(123, dcUser.getName(), null, "dc.config.PATCHES_DELETED", collectionId, false);
            }
            Map configFieldMap = new HashMap();
            // Redeploys the collection with an empty field map after the removal.
            configService.deployConfig(collectionId, customerId, dcUser, configFieldMap);
        } catch (Exception ex) {
            // Any failure in the steps above is logged in full here, while the caller only gets
            // the generic api_internal_error key.
            logger.log(Level.SEVERE, null, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    public void removePatchesWithFilesFromCollection(Long customerId, DCUser dcUser, Long collectionId, List<Long> fileList) throws DCAPIException {
        ManualDeploymentUtil manualDeploymentUtil = new ManualDeploymentUtil();
        if (CustomerInfoUtil.getInstance().isMSP()) {
            if (!MSPAuthorizationUtil.getInstance().isAccessible(collectionId, customerId, dcUser.getUserID(), 0)) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Collection ID " + collectionId + " is not accessible", new String[]{});
            }
        }
        try {
            // Each file is handled separately: its patches are looked up, removed and logged, and
            // the status check runs again after every file.
            for (Long fileId : fileList) {
                ArrayList patchList = manualDeploymentUtil.getPatchesForFilesInColln(collectionId, fileId);
                manualDeploymentUtil.removeDownloadFailedPatchesFromColln(collectionId, patchList);
                logger.log(Level.INFO, "Patches {0} removed from Collection - {1} Successfully", new Object[]{patchList, collectionId});
                boolean downloadStatus = manualDeploymentUtil.getPatchDownloadStatusForColln(collectionId);
                int status = CollectionUtil.getCollectionStatus(collectionId);
                if (downloadStatus && status == 15) {
                    CollectionUtil.updateCollectionStatus(collectionId, 1);
                }
            }
            Hashtable collectionDetails = ConfigurationUtil.getInstance().getConfiguredCollection(collectionId);
            if (collectionDetails.isEmpty()) {
                DCEventLogUtil eventUtil = DCEventLogUtil.getInstance();
                eventUtil.addEvent(123, dcUser.getName(), null, "dc.config.PATCHES_DELETED", collectionId, false);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    public boolean removePatchesFromCollection(Long customerId, DCUser dcUser, Long collectionId, List<Long> patchList) throws DCAPIException {
        ManualDeploymentUtil manualDeploymentUtil = new ManualDeploymentUtil();
        if (CustomerInfoUtil.getInstance().isMSP()) {
            if (!MSPAuthorizationUtil.getInstance().isAccessible(collectionId, customerId, dcUser.getUserID(), 0)) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Collection ID " + collectionId + " is not accessible", new String[]{});
            }
        }
        // Nothing is removed and false is returned when the patches are not present for deletion.
        // This path has no status update, event or redeploy, and it has no try, so exceptions from
        // the util propagate unchanged.
        if (manualDeploymentUtil.isPatchesPresentFordeletion(collectionId, patchList)) {
            manualDeploymentUtil.removeDownloadFailedPatchesFromColln(collectionId, patchList);
            return true;
        }

        return false;
    }
}
