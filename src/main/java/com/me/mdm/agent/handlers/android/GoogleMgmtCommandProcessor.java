/*
 * Routes a management-API command result to a handler chosen by command name, then records each
 * device's outcome. App install and removal go to AppResponseStatusHandling. Configuration,
 * profile and compliance commands update collection status for lists of resource IDs. Scan, wipe
 * and the plain device commands walk maps keyed by device UDID: for each device they build a
 * device request through a CommandResponseBuilder, update the agent's last contact and queue the
 * data as queue type 101. Successful devices get an acknowledged status object and failed ones an
 * error object built from a code and message; exceptions are logged here and not passed to the
 * caller.
 */
package com.me.mdm.agent.handlers.android;

import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.services.androidmanagement.v1.model.Device;
import com.google.api.services.androidmanagement.v1.model.Operation;
import com.me.mdm.agent.handlers.BaseProcessDeviceRequestHandler;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.googlemgmt.CommandResponseBuilder;
import com.me.mdm.googlemgmt.Model.Command.CommandResponseModel;
import com.me.mdm.googlemgmt.Model.CommandProcessorModel;
import com.me.mdm.googlemgmt.Model.DevicesAPIResponseStatusModel;
import com.me.mdm.googlemgmt.Model.DevicesDeletionStatusModel;
import com.me.mdm.googlemgmt.core.Inventory.AndroidMgmtDetailsMapper;
import com.me.mdm.googlemgmt.handlers.AppResponseStatusHandling;
import com.me.mdm.googlemgmt.queue.model.AppDetails;
import com.me.mdm.server.apps.config.feedback.AppFeedbackUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class GoogleMgmtCommandProcessor extends BaseProcessDeviceRequestHandler
{
    private static final Logger logger = Logger.getLogger( "MDMGoogleMgmtLogger" );
    /**
     * Queue type passed to addResponseToQueue for every success and error entry; it is never
     * reassigned in this class.
     */
    private int dataQueueType = 101;
    
    /**
     * Entry point. Jackson serialises the whole model only so it can be logged, then the command
     * name picks the handler. A null command name makes the switch throw, and the catch below logs
     * it like any other failure.
     */
    public void processResponse(CommandProcessorModel commandProcessorModel) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            logger.log(java.util.logging.Level.INFO, "Going to process response data in GoogleMgmtCommandProcessor - {0}",objectMapper.writeValueAsString(commandProcessorModel));
            String commandName = commandProcessorModel.getCommandName();
            JSONObject successCmdStatusData = new JSONObject();
            // One instance is built per call and handed to every successful device of that call,
            // so all of them share the same status object.
            successCmdStatusData.put("Status", "Acknowledged");
            switch (commandName) {
                case "InstallApplication":
                    new AppResponseStatusHandling().handleInstallAppStatus(commandProcessorModel);
                    break;
                case "RemoveApplication":
                    new AppResponseStatusHandling().handleRemoveApplicationStatus(commandProcessorModel);
                    break;
                case "InstallApplicationConfiguration":
                // Configuration, profile install and compliance results share one path that marks
                // the success and failure resource lists against the collection IDs.
                case "InstallProfile":
                case "DeviceCompliance":
                    processInstallAppConfigurationResponse(commandProcessorModel);
                    break;
                case "RemoveApplicationConfiguration":
                    processRemoveAppConfigurationResponse(commandProcessorModel);
                    break;
                case "RemoveProfile":
                    processRemoveProfileResponse(commandProcessorModel);
                    break;
                case "AssetScan":
                // The user-invoked scan variant is handled the same way; the name is passed on
                // unchanged, so the queued request keeps the suffix.
                case "AssetScan;USER_INVOKED":
                    processAssetScanResponse(commandProcessorModel, commandName, successCmdStatusData);
                    break;
                case "EraseDevice":
                // Both wipe types read a deletion-status model: removed devices count as success
                // and persisting devices as failure.
                case "CorporateWipe":
                    processWipeResponse(commandProcessorModel, commandName, successCmdStatusData);
                    break;
		    // These four commands only need an acknowledgement or an error per device, with no
		    // extra payload.
		    case "RelinquishOwner":
                case "DeviceLock":
                case "ResetPasscode":
		    case "ClearPasscode":
                    processInventoryCommandsResponse(commandProcessorModel, commandName, successCmdStatusData);
                    break;
                // Unlisted command names are ignored, with no log entry beyond the one written
                // above.
                default:
                    break;
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "Exception occurred in GoogleMgmtCommandProcessor.processResponse() : {0}", ex);
        }
    }

   
    /**
     * Expects getObject() to hold a CommandResponseModel; any other type fails the cast, and
     * processResponse logs the exception. Success entries carry no payload. Failure entries take
     * the code and message from the GoogleJsonError, so a device that failed with code 404 is
     * queued with errorCode 404L and the API's message.
     */
    private void processInventoryCommandsResponse(CommandProcessorModel commandProcessorModel, String commandName, JSONObject successCmdStatusData) {
        CommandResponseBuilder cmdResponseBuilder = new CommandResponseBuilder();
        CommandResponseModel cmdResponse = (CommandResponseModel) commandProcessorModel.getObject();
        Map<String, Operation> cmdResponseList = cmdResponse.getSuccessCommandList();
        Map<String, GoogleJsonError> failedCommandList = cmdResponse.getFailedCommandList();
        // Successes are queued before failures, and a UDID present in both maps produces two queue
        // entries.
        for (String udid : cmdResponseList.keySet()) {
            updateCommandDataAndLastContact(udid, commandName, successCmdStatusData, null, cmdResponseBuilder);
        }
        for (String udid : failedCommandList.keySet()) {
            // getCode() returns an int; it is cast to long and boxed to match the Long parameter
            // of the error builder.
            updateErrorDataAndLastContact(udid, (long) failedCommandList.get(udid).getCode(), failedCommandList.get(udid).getMessage(), commandName, cmdResponseBuilder);
        }
    }

    /**
     * Removed devices arrive as a Set and failed ones as a map to their error, so success entries
     * are queued by UDID alone.
     */
    private void processWipeResponse(CommandProcessorModel commandProcessorModel, String commandName, JSONObject successCmdStatusData) {
        CommandResponseBuilder cmdResponseBuilder = new CommandResponseBuilder();
        DevicesDeletionStatusModel wipeResponse = (DevicesDeletionStatusModel) commandProcessorModel.getObject();
        Set<String> wipedDevicesList = wipeResponse.getRemovedDevicesList();
        Map<String, GoogleJsonError> wipeFailedDevicesList = wipeResponse.getPersistDevicesList();
        for (String udid : wipedDevicesList) {
            updateCommandDataAndLastContact(udid, commandName, successCmdStatusData, null, cmdResponseBuilder);
        }
        for (String udid : wipeFailedDevicesList.keySet()) {
            updateErrorDataAndLastContact(udid, (long) wipeFailedDevicesList.get(udid).getCode(), wipeFailedDevicesList.get(udid).getMessage(), commandName, cmdResponseBuilder);
        }
    }

    /**
     * For scans, each updated device is mapped to an inventory JSON for the model's customer, and
     * that JSON becomes the payload of its success entry.
     */
    private void processAssetScanResponse(CommandProcessorModel commandProcessorModel, String commandName, JSONObject successCmdStatusData) {
        CommandResponseBuilder cmdResponseBuilder = new CommandResponseBuilder();
        AndroidMgmtDetailsMapper detailsMapper = AndroidMgmtDetailsMapper.getInstance();
        DevicesAPIResponseStatusModel invResponse = (DevicesAPIResponseStatusModel) commandProcessorModel.getObject();
        Map<String, Device> invResponseList = invResponse.getUpdatedAMDevicesList();
        Map<String, GoogleJsonError> failedDevicesList = invResponse.getFailedDevicesList();
        for (String udid : invResponseList.keySet()) {
            Device device = invResponseList.get(udid);
            JSONObject invDetailsObject = detailsMapper.getInventoryDetails(device, commandProcessorModel.getCustomerID());
            updateCommandDataAndLastContact(udid, commandName, successCmdStatusData, invDetailsObject, cmdResponseBuilder);
        }
        for (String udid : failedDevicesList.keySet()) {
            // Scan failures always use the fixed code 12070 instead of the API's code; only the
            // message comes from the error.
            updateErrorDataAndLastContact(udid, 12070L, failedDevicesList.get(udid).getMessage(), commandName, cmdResponseBuilder);
        }
    }
    
    /**
     * Successful resources are marked on each collection with status 6 and the applied-policy
     * message key, and failed ones with status 7 and the unknown-error key. Each list is skipped
     * when MDMUtil.isCollectionEmpty reports it empty. Errors are logged here, so processResponse
     * never sees them.
     */
    private void processInstallAppConfigurationResponse(CommandProcessorModel response)
    {
        try
        {
            List<Long> successResourceIds = response.getSuccessResourceIds();
            List<Long> failedResourceIds = response.getFailedResourceIds();
            List<Long> collectionIds = response.getCollectionIds();

            if (!MDMUtil.isCollectionEmpty(successResourceIds)) {
                MDMCollectionStatusUpdate.updateStatusForCollntoRes(successResourceIds, collectionIds, 6, "dc.db.mdm.collection.Successfully_applied_policy");
            }
            
            if (!MDMUtil.isCollectionEmpty(failedResourceIds)) {
                MDMCollectionStatusUpdate.updateStatusForCollntoRes(failedResourceIds, collectionIds, 7, "mdm.agent.payload.webcontentfilter.error.unknown");
            }
        }
        catch(Exception ex)
        {
            logger.log(java.util.logging.Level.SEVERE,"GoogleMgmtCommandProcessor() - Exception occurred in processInstallAppConfigurationResponse - {0}",ex);
        }
    }
    
    /**
     * On success, the recent-profile rows for those resources and collections are deleted before
     * the status is written, and the profile summary is recomputed. The summary is recomputed
     * again after the failure branch, so it runs twice when there are successes.
     */
    private void processRemoveProfileResponse(CommandProcessorModel response)
    {
        try
        {
            List<Long> successResourceIds = response.getSuccessResourceIds();
            List<Long> failedResourceIds = response.getFailedResourceIds();
            List<Long> collectionIds = response.getCollectionIds();
            
            if ((successResourceIds != null) && (!successResourceIds.isEmpty()))
            {
                ProfileAssociateHandler.deleteRecentProfileForResources(successResourceIds, collectionIds);
                ProfileAssociateHandler.updateDeviceProfileSummary();
                MDMCollectionStatusUpdate.updateStatusForCollntoResDO(successResourceIds, collectionIds, 6, "dc.db.mdm.collection.Successfully_removed_the_policy",true);
            }
            if ((failedResourceIds != null) && (!failedResourceIds.isEmpty())) {
                MDMCollectionStatusUpdate.updateStatusForCollntoRes(failedResourceIds, collectionIds, 7, "mdm.agent.payload.webcontentfilter.error.unknown");
            }
            // Runs even when both lists are empty or null.
            ProfileAssociateHandler.updateDeviceProfileSummary();
        }
        catch(Exception ex)
        {   
            logger.log(java.util.logging.Level.SEVERE,"GoogleMgmtCommandProcessor() - Exception occurred in processRemoveProfileResponse - {0}",ex);
        }
    }
    
    /**
     * Failures are marked first. Successful resources then have their recent-profile rows deleted,
     * their status set to 6 and their app feedback keys cleared.
     */
    private void processRemoveAppConfigurationResponse(CommandProcessorModel response)
    {
        try
        {
            List<Long> successResourceIds = response.getSuccessResourceIds();
            List<Long> failedResourceIds = response.getFailedResourceIds();
            List<Long> collectionIds = response.getCollectionIds();

            if (!MDMUtil.isCollectionEmpty(failedResourceIds)) {
                MDMCollectionStatusUpdate.updateStatusForCollntoRes(failedResourceIds, collectionIds, 7, "mdm.agent.payload.webcontentfilter.error.unknown");
            }
            
            if (!MDMUtil.isCollectionEmpty(successResourceIds)) {
                ProfileAssociateHandler.deleteRecentProfileForResources(successResourceIds, collectionIds);
                MDMCollectionStatusUpdate.updateStatusForCollntoRes(successResourceIds, collectionIds, 6, "dc.db.mdm.collection.Successfully_removed_the_policy");
                // The additional data must carry an appDetails list of AppDetails; if it is
                // absent, the stream below throws and the catch logs it.
                Map additionalData = response.getAdditionalData();
                List<AppDetails> appDetailsList = (List<AppDetails>) additionalData.get("appDetails");
                // Collectors.toMap throws IllegalStateException on a duplicate key, so each
                // AppDetails needs a distinct collection ID. For example, (collection 10, package
                // 3) and (collection 11, package 4) give {10=3, 11=4}, and package IDs [3, 4] are
                // passed on.
                Map<Long, Long> collnIdToPackageId = appDetailsList.stream().collect(Collectors.toMap(map -> map.getCollectionId(), map -> map.getPackageId()));
                // An empty appDetails list yields no package IDs, so no feedback keys are deleted.
                if (!collnIdToPackageId.values().isEmpty()) {
                    AppFeedbackUtil.deleteFeedbackKeysStatusForResource(successResourceIds, new ArrayList(collnIdToPackageId.values()));
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(java.util.logging.Level.SEVERE,"GoogleMgmtCommandProcessor() - Exception occurred in processRemoveAppConfigurationResponse - {0}",ex);
        }
    }
    
    /**
     * Builds a success request for one device, with a payload that is null except for scans, and
     * queues it. Exceptions from buildDeviceRequestObject are not caught here: one failing device
     * ends the loop it is in, and processResponse logs the exception.
     */
    private void updateCommandDataAndLastContact(String udid, String commandName, JSONObject cmdData, Object object, CommandResponseBuilder cmdResponseBuilder) {
        DeviceRequest deviceRequest = cmdResponseBuilder.buildDeviceRequestObject(udid, commandName, cmdData, object);
        updateLastContactAndAddToQueue(deviceRequest, this.dataQueueType);
    }

    /**
     * Public, unlike the success path. Errors while building or queuing are logged as warnings and
     * swallowed, so the caller's loop moves on to the next device.
     */
    public void updateErrorDataAndLastContact(String udid, Long errorCode, String errorMsg, String commandName, CommandResponseBuilder cmdResponseBuilder) {
        try {
            JSONObject errData = cmdResponseBuilder.buildCommandErrorData(errorCode, errorMsg);
            DeviceRequest deviceRequest = cmdResponseBuilder.buildDeviceRequestObject(udid, commandName, errData, null);
            updateLastContactAndAddToQueue(deviceRequest, this.dataQueueType);
        } catch (Exception exception) {
            logger.log(java.util.logging.Level.WARNING, "GoogleMgmtCommandProcessor() - Exception occurred while updating error data and last contact", exception);
        }
    }

    /**
     * The agent's last contact is updated before queuing; if that update throws, nothing is queued
     * and only the warning is logged.
     */
    private void updateLastContactAndAddToQueue(DeviceRequest deviceRequest, int dataQueueType) {
        try {
            updateAgentLastContact(deviceRequest);
            // Assumes the request data is a JSONObject; the queue stores its string form.
            JSONObject queueData = (JSONObject) deviceRequest.deviceRequestData;
            addResponseToQueue(deviceRequest, queueData.toString(), dataQueueType);
        } catch (Exception exception) {
            logger.log(java.util.logging.Level.WARNING, "GoogleMgmtCommandProcessor() - Exception occurred while updating last contact and data addition to queue", exception);
        }
    }
}
