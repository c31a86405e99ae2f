/*
 * Queue worker entry point: processData dispatches by item type, and for request items the
 * commandName in the JSON payload decides the work. The enrollment sync command is handled inline.
 * It builds a request model for management type 1 and calls the sync task with the customer and
 * business store ids. Every other command gets a new handler instance per item, which receives the
 * parsed payload through initializeCommandResponse and then the raw string through processRequest.
 * Failures are logged and swallowed, so processData returns normally.
 */
package com.me.mdm.googlemgmt.queue;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.mdm.googlemgmt.AndroidMgmtSyncTasks;
import com.me.mdm.googlemgmt.Model.GoogleMgmtRequestModel;
import com.me.mdm.googlemgmt.handlers.androidmgmt.AppConfigurationRequestHandler;
import com.me.mdm.googlemgmt.handlers.androidmgmt.AppMgmtRequestHandler;
import com.me.mdm.googlemgmt.handlers.androidmgmt.PolicySyncRequestHandler;
import com.me.mdm.googlemgmt.handlers.androidmgmt.ProcessRequestHandler;
import com.me.mdm.googlemgmt.handlers.androidmgmt.ProfileRequestHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Processes the Google management queue. Requests QueueHandler posts (item type
 * GOOGLE_MGMT_REQUEST) go to the handler of their command; every other item goes to
 * processQueueData, which a processor of the queue's other items overrides.
 */
public class BaseQueueProcessor extends DCQueueDataProcessor {

    /**
     * The posting side must set this item type for an item to be routed as a request.
     */
    public static final int GOOGLE_MGMT_REQUEST = 1;

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    @Override
    public void processData(DCQueueData qData) {
        if (qData.queueDataType == GOOGLE_MGMT_REQUEST) {
            // String.valueOf turns a null payload into the text "null", which then fails the JSON
            // parse and is logged below.
            processGoogleMgmtRequest(String.valueOf(qData.queueData));
        } else {
            processQueueData(qData);
        }
    }

    public void processQueueData(DCQueueData qData) {
        LOGGER.log(Level.WARNING, "No processor for Google management queue item {0} of type {1}", new Object[]{qData.fileName, qData.queueDataType});
    }

    private void processGoogleMgmtRequest(String queueDataStr) {
        try {
            JSONObject queueData = new JSONObject(queueDataStr);
            // A missing commandName becomes an empty string, which matches no case and is logged
            // as having no handler.
            String commandName = queueData.optString("commandName");
            if (commandName.equals("AMAPIEnrollmentSync")) {
                GoogleMgmtRequestModel requestModel = new GoogleMgmtRequestModel();
                requestModel.setGoogleMgmtType(1);
                // getLong throws when customerID or businessStoreID is missing, and the catch
                // below logs it.
                requestModel.setCustomerID(queueData.getLong("customerID"));
                AndroidMgmtSyncTasks.getInstance().enrollmentSync(requestModel, queueData.getLong("businessStoreID"));
                return;
            }
            ProcessRequestHandler handler = getRequestHandler(commandName);
            if (handler == null) {
                LOGGER.log(Level.WARNING, "No handler for Google management command {0}", commandName);
                return;
            }
            // Initialization must come before processRequest, which gets the unparsed payload
            // string.
            handler.initializeCommandResponse(queueData);
            handler.processRequest(queueDataStr);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while processing Google management request " + queueDataStr, ex);
        }
    }

    private ProcessRequestHandler getRequestHandler(String commandName) {
        // Grouped commands share one handler class. Unknown names return null, and the caller logs
        // and skips them.
        switch (commandName) {
            case "InstallProfile":
            case "RemoveProfile":
                return new ProfileRequestHandler();
            case "InstallApplication":
            case "RemoveApplication":
            case "AFW_DEVICE_POLICY_UPDATE":
                return new AppMgmtRequestHandler();
            case "ManagedApplicationConfiguration":
            case "InstallApplicationConfiguration":
            case "RemoveApplicationConfiguration":
                return new AppConfigurationRequestHandler();
            case "PolicySyncTask":
                return new PolicySyncRequestHandler();
            default:
                return null;
        }
    }
}
