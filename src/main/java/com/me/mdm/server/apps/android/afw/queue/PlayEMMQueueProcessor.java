/*
 * Reads queued entries, parses each payload as JSON and sends it to the Android app license
 * handler according to its Command field. Parse errors and handler errors are logged and
 * swallowed, so this method does not retry a failed entry.
 */
package com.me.mdm.server.apps.android.afw.queue;

import com.adventnet.sym.server.mdm.apps.android.AndroidAppLicenseMgmtHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.mdm.googlemgmt.queue.BaseQueueProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PlayEMMQueueProcessor extends BaseQueueProcessor {

    Logger logger = Logger.getLogger("MDMGoogleMgmtLogger");

    @Override
    public void processQueueData(DCQueueData qData) {
        try {
            String qDataString = String.valueOf(qData.queueData);
            JSONObject queueData = new JSONObject(qDataString);
            // optString returns an empty string when Command is absent. That matches no case
            // below, so such an entry is ignored without error.
            String commandName = queueData.optString("Command");
            this.processRequest(commandName, queueData);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in PlayEMMQueueProcessor.processQueueData()", ex);
        }
    }

    private void processRequest(String commandName, JSONObject queueData) throws Exception {
        // A new handler is created for each entry, and no state is carried from one entry to the
        // next.
        AndroidAppLicenseMgmtHandler appLicenseMgmtHandler = new AndroidAppLicenseMgmtHandler();

        switch (commandName) {
            case "RemoveApplicationRetryInPO":
                appLicenseMgmtHandler.handleUninstallAppRetryRequest(queueData);
                break;
            case "REDISTRIBUTE_PENDING_APP_INSTALL":
                appLicenseMgmtHandler.redistributeAppsPendingSilentInstallation(queueData);
                break;
        }
    }

}
