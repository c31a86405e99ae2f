/*
 * Applies or removes a profile payload on the Android Management policies of queued resources.
 * processRequest parses the queue JSON, loads each resource's policy through the base class, and
 * then picks a path by command name. Only "InstallProfile" installs; every other name removes.
 * Both paths build the payload from the first collection ID and give it to the payload handler
 * along with the fetched policies. They then push those policies and post the outcome to the
 * command processor.
 */
package com.me.mdm.googlemgmt.handlers.androidmgmt;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.androidmanagement.v1.model.Policy;
import com.me.mdm.googlemgmt.queue.model.BaseQueueData;
import com.me.mdm.googlemgmt.transform.android.AndroidProfilePolicyHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ProfileRequestHandler extends ProcessRequestHandler {

    @Override
    public void processRequest(String queueDataStr) {
        try {
            BaseQueueData queueData = (BaseQueueData) getQueueDataFromStr(queueDataStr);
            String commandName = queueData.getCommandName();
            initializePolicyForResources(queueData);
            // Any command name other than the exact string "InstallProfile" is treated as a
            // removal.
            if (commandName.equals("InstallProfile")) {
                installProfile(queueData);
            } else {
                removeProfile(queueData);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in AppMgmtRequestHandler - {0}", ex);
        }
    }

    @Override
    public Object getQueueDataFromStr(String queueDataStr) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(queueDataStr, BaseQueueData.class);
    }

    private void installProfile(BaseQueueData queueData) {
        logger.log(Level.INFO, "Add Install profile code here {0} {1}", new Object[]{queueData.getCollectionIds(), queueData.getResourceIds()});
        // Only the first collection ID is used. An empty list throws here, outside the try, so
        // processRequest logs it and nothing is posted.
        Long collectionID = (Long) queueData.getCollectionIds().get(0);
        List resourceList = queueData.getResourceIds();
        try {
            ManagedDeviceHandler.getInstance().getResourceID_UDID(resourceList);
            AndroidProfilePolicyHandler policyHandler = new AndroidProfilePolicyHandler();
            // Passing false here, against true in removeProfile, is the only difference between
            // the two paths when building the payload.
            Policy policy = policyHandler.getAndroidPayLoad(collectionID, false);
            // Skipped when no resource kept a fetched policy, since there is nothing to update;
            // the result is still posted.
            if (!commandResponse.getSuccessResourceIds().isEmpty()) {
                Map<String, Policy> policyIdToPolicyMap = policyResponse.getPolicyIDToPolicy();
                // The payload handler's updatePolicy receives the fetched policy map, and that
                // same map is then pushed with the handler's update mask.
                policyHandler.updatePolicy(policyIdToPolicyMap, policy);
                new PolicyHandler().updatePolicy(resourceToPolicyName, commandResponse.getFailedResourceToErrorReason(),
                        commandResponse.getSuccessResourceIds(), commandResponse.getFailedResourceIds(),
                        policyIdToPolicyMap, policyHandler.getUpdateMask(), queueData.getCustomerID());
            }
            // Posts even when every resource failed, so the command processor still receives the
            // failure reasons.
            postDataToCommandProcessor(queueData, new HashMap<>());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CAnnot creeate profile", e);
        }

    }

    private void removeProfile(BaseQueueData queueData) {
        logger.log(Level.INFO, "Add remove profile code here {0} {1}", new Object[]{queueData.getCollectionIds(), queueData.getResourceIds()});
        // As in installProfile, an empty collection list throws before the try and skips posting.
        Long collectionID = (Long) queueData.getCollectionIds().get(0);
        List resourceList = queueData.getResourceIds();
        try {
            ManagedDeviceHandler.getInstance().getResourceID_UDID(resourceList);
            AndroidProfilePolicyHandler policyHandler = new AndroidProfilePolicyHandler();
            // Passing true here is what sets the removal payload apart from installProfile's
            // request.
            Policy policy = policyHandler.getAndroidPayLoad(collectionID, true);
            if (!commandResponse.getSuccessResourceIds().isEmpty()) {
                Map<String, Policy> policyIdToPolicyMap = policyResponse.getPolicyIDToPolicy();
                policyHandler.updatePolicy(policyIdToPolicyMap, policy);
                new PolicyHandler().updatePolicy(resourceToPolicyName, commandResponse.getFailedResourceToErrorReason(),
                        commandResponse.getSuccessResourceIds(), commandResponse.getFailedResourceIds(),
                        policyIdToPolicyMap, policyHandler.getUpdateMask(), queueData.getCustomerID());
            }
            // Posting follows the same rule as installProfile: the result is sent whether or not
            // any policy was pushed.
            postDataToCommandProcessor(queueData, new HashMap<>());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CAnnot creeate profile", e);
        }

    }

}
