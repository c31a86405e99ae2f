/*
 * Handles a device's reply to a refresh-cellular-plans command on two paths. The queued path acts
 * only on Error or CommandFormatError: it gets localized error remarks and sets the configuration
 * status of the command's collection for that resource to 7. The immediate sequential path turns
 * Acknowledged into action 1 with queue status 6 and a removal flag. It turns the two error
 * statuses into action 2 with queue status 7 and a flag to add to the queue. It then passes the
 * action JSON to the sequential command repository and returns only the queue JSON.
 */
package com.me.mdm.server.command.ios;

import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.ios.error.IOSErrorStatusHandler;
import com.me.mdm.server.seqcommands.SeqCmdRepository;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RefreshCellularPlansCmdResponseProcessor implements CommandResponseProcessor.ImmediateSeqResponseProcessor, CommandResponseProcessor.QueuedResponseProcessor {
    private static final Logger logger = Logger.getLogger("MDMConfigLogger");

    @Override
    public JSONObject processQueuedCommand(JSONObject params) {
        JSONObject response = new JSONObject();
        try {
            // optLong gives 0 and optString gives "" when a key is missing, so missing fields
            // reach the lookups as those defaults.
            Long resourceID = params.optLong("resourceId");
            String commandUUID = params.optString("strCommandUuid");
            String collectionId = MDMUtil.getInstance().getCollectionIdFromCommandUUID(commandUUID);
            String strStatus = params.optString("strStatus");
            // Acknowledged and any other status leave the configuration status unchanged on this
            // path.
            if (strStatus.equalsIgnoreCase("Error") || strStatus.equalsIgnoreCase("CommandFormatError")) {
                IOSErrorStatusHandler statusHandler = new IOSErrorStatusHandler();
                JSONObject errorDetails = statusHandler.getIOSErrors(commandUUID, params.optString("strData"), strStatus);
                String errorRemarks = errorDetails.optString("LocalizedRemarks");
                MDMCollectionStatusUpdate.updateMdmConfigStatus(resourceID, String.valueOf(collectionId), 7, errorRemarks);
            }
        }
        catch (Exception e) {
            // Failures are only logged, and the caller still receives the empty response.
            logger.log(Level.SEVERE, "Exception in RefreshCellularPlans - processQueuedCommand", e);
        }

        return response;
    }

    @Override
    public JSONObject processImmediateSeqCommand(JSONObject params) {
        JSONObject response = new JSONObject();
        // Kept apart from the action JSON: the caller gets only this status object, while the
        // repository gets the action object.
        JSONObject queueResponse = new JSONObject();
        Long resourceID = params.optLong("resourceId");
        String commandUUID = params.optString("strCommandUuid");
        String status = params.optString("strStatus");

        try {
            // Holds the removal flag only for Acknowledged; for errors it goes to the repository
            // empty.
            JSONObject seqParams = new JSONObject();
            if (status.equalsIgnoreCase("Acknowledged")) {
                response.put("action", 1);
                queueResponse.put("Status", 6);
                seqParams.put("isNeedToRemove", true);
            } else if (status.equalsIgnoreCase("Error") || status.equalsIgnoreCase("CommandFormatError")) {
                response.put("action", 2);
                queueResponse.put("Status", 7);
                queueResponse.put("isNeedToAddQueue", true);
            }

            // An unrecognized status reaches the repository with no action key and returns an
            // empty queue response.
            response.put("commandUUID", commandUUID);
            response.put("resourceID", resourceID);
            response.put("params", seqParams);
            response.put("isNotify", false);
            SeqCmdRepository.processSeqCommand(response);

        } catch (Exception e) {
            logger.log(Level.SEVERE, e, ()->
                    "Exception in processQueuedCommand for AppleSharedDeviceRestrictionResponseProcessor:"+resourceID);
        }

        return queueResponse;
    }
}
