/*
 * Handles the device's reply to the certificate list command sent after a SCEP profile, in two
 * stages of a sequential command flow. The immediate handler only schedules a retry on NotNow and
 * always asks for the reply to be queued. The queued handler then, on Acknowledged, passes the
 * reported list and the alreadyManagedCertificates kept in command scope to
 * ScepPostCertListProcessor and marks the collection applied, or on Error records the device's
 * English remark. Both stages remove the resource's sequence command when they catch an exception.
 */
package com.me.mdm.server.profiles.ios.response.scep;

import com.adventnet.sym.server.mdm.PlistWrapper;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.dd.plist.NSArray;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.ios.error.IOSErrorStatusHandler;
import com.me.mdm.server.seqcommands.SeqCmdRepository;
import com.me.mdm.server.seqcommands.ios.IOSSeqCmdUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScepPostCertListResponseProcessor implements CommandResponseProcessor.ImmediateSeqResponseProcessor, CommandResponseProcessor.SeqQueuedResponseProcessor {
    private static final Logger LOGGER = Logger.getLogger("MdmCertificateIntegLogger");
    @Override
    public JSONObject processImmediateSeqCommand(JSONObject params) {
        Long resourceID = params.optLong("resourceId");
        String commandUUID = params.optString("strCommandUuid");
        String status = params.getString("strStatus");

        LOGGER.log(Level.INFO, "SCEP Post Cert List command response: Status - {0}, Command - {1} Resource - {2}", new Object[]{status, commandUUID, resourceID});
        try {
            JSONObject response = new JSONObject();

            if (status.equalsIgnoreCase("NotNow") ) {

                // NotNow asks the sequence repository to retry with a 10000 timeout and 5 retries;
                // other statuses send nothing from here.
                response.put("action", 4);
                response.put("timeout", 10000);
                response.put("retryCount", 5);
                response.put("resourceID", resourceID);
                response.put("commandUUID", commandUUID);
                response.put("params", new JSONObject().put("isNeedToRemove", true));
                response.put("isNotify", false);
                SeqCmdRepository.processSeqCommand(response);
            }
        }

        catch (Exception e){
            LOGGER.log(Level.SEVERE, e, () -> "Exception while processing the SCEP Post Certificate list for resource:" + resourceID);
            IOSSeqCmdUtil.getInstance().removeSeqCommandForResource(resourceID, commandUUID);
        }

        // Built outside the try, so isNeedToAddQueue is true for every status, even after an
        // exception.
        JSONObject seqResponse = new JSONObject();
        seqResponse.put("isNeedToAddQueue",true);
        return seqResponse;
    }

    @Override
    public JSONObject processSeqQueuedCommand(JSONObject params) {
        Long resourceID = params.optLong("resourceId");
        String commandUUID = params.optString("strCommandUuid");
        String status = params.getString("strStatus");
        // The collection ID is only parsed inside the try below, so a missing or non-numeric value
        // ends in the catch.
        String collectionID = MDMUtil.getInstance().getCollectionIdFromCommandUUID(commandUUID);

        // Read before the try, so a missing PARAMS or cmdScopeParams throws out of the method
        // without removing the sequence command.
        JSONObject commandScopeParams = params.getJSONObject("PARAMS").getJSONObject("cmdScopeParams");

        JSONObject response = new JSONObject();
        try {
            if (status.equalsIgnoreCase("Acknowledged")) {
                String strData = params.getString("strData");
                NSArray certificateList = PlistWrapper.getArrayForKey("CertificateList", strData);
                JSONArray jsonArray = commandScopeParams.getJSONArray("alreadyManagedCertificates");

                // Runs before the success status update, so if processing throws the collection is
                // not marked applied and the catch removes the sequence command.
                ScepPostCertListProcessor.processCertificates(resourceID,certificateList, Long.parseLong(collectionID), jsonArray);

                MDMCollectionStatusUpdate.updateMdmConfigStatus(resourceID, collectionID, 6, "dc.db.mdm.collection.Successfully_applied_policy");

                response.put("action", 1);
            }

            else if (status.equalsIgnoreCase("Error")) {
                IOSErrorStatusHandler statusHandler = new IOSErrorStatusHandler();
                JSONObject settingResponse = statusHandler.getIOSSettingError(params.optString("strData"));
                String remarks = settingResponse.optString("EnglishRemarks");

                MDMCollectionStatusUpdate.updateMdmConfigStatus(resourceID, collectionID, 7, remarks);

                response.put("action", 2);
            }

            // A status other than Acknowledged or Error still reaches here and is sent with no
            // action key.
            response.put("resourceID", resourceID);
            response.put("commandUUID", commandUUID);
            response.put("params", new JSONObject().put("isNeedToRemove", true));
            response.put("isNotify", false);
            SeqCmdRepository.processSeqCommand(response);
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, e, () -> "Exception while processing the SCEP Post Certificate list for resource:" + resourceID);
            IOSSeqCmdUtil.getInstance().removeSeqCommandForResource(resourceID, commandUUID);
        }

        // Returns an empty object whatever the outcome.
        return new JSONObject();
    }

}
