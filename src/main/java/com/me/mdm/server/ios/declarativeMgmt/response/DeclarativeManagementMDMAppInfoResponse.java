/*
 * Parses a declarative app status report into an AppStatusDetailsModel and, only when it has
 * identifiers and the isAllowToProcess flag is true, updates the managed app status through
 * IOSAppStatusHandler. Otherwise it logs the skip. Errors are logged, the timing line is always
 * written, and null is returned.
 */
package com.me.mdm.server.ios.declarativeMgmt.response;

import com.me.mdm.server.apps.appstatus.AppStatusDetailsModel;
import com.me.mdm.server.apps.appstatus.ios.IOSAppStatusHandler;
import com.me.mdm.server.apps.appstatus.ios.IOSDDMAppResponseParser;
import com.me.mdm.server.command.CommandResponseProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DeclarativeManagementMDMAppInfoResponse implements CommandResponseProcessor.QueuedResponseProcessor {
    private Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");
    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        IOSAppStatusHandler appStatusHandler = null;
        logger.log(Level.INFO,"inside DeclarativeManagementMDMAppInfoResponse.processQueuedCommand()");
        Long startTime = System.currentTimeMillis();
        try {
            AppStatusDetailsModel appDetails= new IOSDDMAppResponseParser().parseDeviceData(params);
            if(!appDetails.getIdentifiers().isEmpty()) {
                // optBoolean defaults to false, so a report without the flag is skipped.
                boolean needToProcess = params.optBoolean("isAllowToProcess");
                if(needToProcess) {
                    appStatusHandler = new IOSAppStatusHandler(appDetails);
                    appStatusHandler.updateManagedAppStatus();
                } else {
                    logger.log(Level.INFO, "Found its an DDM full report received, so skipped the process of DDM app datas and its resource is : {0}", new Object[]{appDetails.getResourceId()});
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception inside DeclarativeManagementMDMAppInfoResponse.processQueuedCommand()", e);
        }
        // Outside the try: a missing RESOURCE_ID or UDID makes get throw to the caller.
        logger.log(Level.INFO, "[DeclarativeManagementMDMAppInfoResponse][processQueuedCommand] Completed process, endTimeTime : {0} ms, resource : {1}, UDID: {2}", new Object[]{(System.currentTimeMillis() - startTime), params.get("RESOURCE_ID"), params.get("UDID")});

        return null;
    }
}
