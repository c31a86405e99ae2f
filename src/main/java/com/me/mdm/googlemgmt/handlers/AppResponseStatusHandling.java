/*
 * Both public handlers share updateStatus and differ only in the success remark key. The
 * collection list is resolved once per command and applied to every resource, so an empty list
 * skips every status write but is still logged. Successful resources are written in one call.
 * Failed resources are written one at a time, because each can carry its own reason.
 */
package com.me.mdm.googlemgmt.handlers;

import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.me.mdm.googlemgmt.Model.CommandProcessorModel;
import com.me.mdm.googlemgmt.queue.model.AppDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The deployment status of the app collections an app command through the Android Management API
 * was for (the apps of the additional data appDetails, else the command's collections): the
 * collection is applied (6) on the devices whose policy took the change, and failed (7), with the
 * reason, on the others.
 */
public class AppResponseStatusHandling {

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    public void handleInstallAppStatus(CommandProcessorModel commandProcessorModel) throws Exception {
        updateStatus(commandProcessorModel, "dc.db.mdm.collection.Successfully_applied_policy");
    }

    public void handleRemoveApplicationStatus(CommandProcessorModel commandProcessorModel) throws Exception {
        updateStatus(commandProcessorModel, "dc.db.mdm.collection.Successfully_removed_the_policy");
    }

    private void updateStatus(CommandProcessorModel model, String successRemarks) throws Exception {
        List<Long> collectionIds = getCollectionIds(model);
        List<Long> successResourceIds = model.getSuccessResourceIds();
        // A null or empty success list writes nothing, and neither does an empty collection list.
        if (successResourceIds != null && !successResourceIds.isEmpty() && !collectionIds.isEmpty()) {
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(successResourceIds, collectionIds, 6, successRemarks);
        }
        List<Long> failedResourceIds = model.getFailedResourceIds();
        Map<Long, String> reasons = model.getFailedResourceToErrorReason();
        if (failedResourceIds != null && !collectionIds.isEmpty()) {
            for (Long resourceId : failedResourceIds) {
                // A resource with no entry in the reason map, or a null map, gets the
                // unknown-error remark key.
                String reason = reasons == null ? null : reasons.get(resourceId);
                MDMCollectionStatusUpdate.updateStatusForCollntoRes(Collections.singletonList(resourceId), collectionIds, 7,
                        reason == null ? "mdm.agent.payload.webcontentfilter.error.unknown" : reason);
            }
        }
        LOGGER.log(Level.INFO, "{0} status of collections {1}: applied on {2}, failed on {3}",
                new Object[]{model.getCommandName(), collectionIds, successResourceIds, failedResourceIds});
    }

    private List<Long> getCollectionIds(CommandProcessorModel model) {
        List<Long> collectionIds = new ArrayList<>();
        Map additionalData = model.getAdditionalData();
        Object appDetails = additionalData == null ? null : additionalData.get("appDetails");
        // Only AppDetails elements with a collection id count; elements of any other type are
        // ignored.
        if (appDetails instanceof List) {
            for (Object app : (List) appDetails) {
                if (app instanceof AppDetails && ((AppDetails) app).getCollectionId() != null) {
                    collectionIds.add(((AppDetails) app).getCollectionId());
                }
            }
        }
        // The command's own collections are used only when appDetails yields none, so the two
        // sources are never merged.
        if (collectionIds.isEmpty() && model.getCollectionIds() != null) {
            collectionIds.addAll(model.getCollectionIds());
        }
        return collectionIds;
    }
}
