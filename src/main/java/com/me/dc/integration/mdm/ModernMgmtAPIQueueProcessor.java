/*
 * Consumes queued modern-management requests: each queue item holds a JSON string, which is parsed
 * and passed to the patch-OS listener with an action chosen by the item's data type. A schedule
 * request becomes ADD_SCHEDULE_OS_UPDATE and a status request becomes ADD_OS_UPDATE_STATUS. Any
 * other type is parsed and logged but not acted on. A response that does not report IS_QUEUED as
 * true becomes a SyMException, which is rethrown unchecked so the failure propagates out of
 * processData.
 */
package com.me.dc.integration.mdm;

import com.me.dc.integration.mdm.mdmactions.PatchOsAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ModernMgmtAPIQueueProcessor extends DCQueueDataProcessor {
    Logger MDMModernMgmtAPILogger = Logger.getLogger("MDMModernMgmtAPILogger");
    @Override
    public void processData(DCQueueData qData) {
        try {
            // The cast expects the payload to be stored as a String. Any other payload type fails
            // here with a ClassCastException, not a SyMException.
            String dataStr = (String) qData.queueData;
            JSONObject data = new JSONObject(dataStr);
            DCModernMgmtAPI dcModernMgmtAPI = DCApiFactoryProvider.getDCModernMgmtAPI();
            MDMModernMgmtAPILogger.log(Level.INFO, "Going to process data : {0}", data);
            if (qData.queueDataType == UEMConstants.SCHEDULE_OS_UPDATE_REQUEST) {
                JSONObject responseObj = dcModernMgmtAPI.patchOsActionListener(PatchOsAction.ADD_SCHEDULE_OS_UPDATE, data);
                // optBoolean falls back to false, so a response that lacks IS_QUEUED is treated
                // the same as an explicit failure.
                if (!responseObj.optBoolean("IS_QUEUED", Boolean.FALSE)) {
                    MDMModernMgmtAPILogger.log(Level.SEVERE, "Schedule os update request creation failed");
                    throw new SyMException(1002, new Throwable("Schedule os update request creation failed"));
                }
                MDMModernMgmtAPILogger.log(Level.INFO, "Schedule os update request creation done successfully");
            } else if (qData.queueDataType == UEMConstants.OS_UPDATE_STATUS_REQUEST) {
                JSONObject responseObj = dcModernMgmtAPI.patchOsActionListener(PatchOsAction.ADD_OS_UPDATE_STATUS, data);
                if (!responseObj.optBoolean("IS_QUEUED", Boolean.FALSE)) {
                    throw new SyMException(1002, new Throwable("OS Update status request creation failed"));
                }
                MDMModernMgmtAPILogger.log(Level.INFO, "OS Update status request creation done successfully");
            }
        } catch (SyMException ex) {
            // Wrapped unchecked because the overridden processData declares no checked exceptions.
            throw new RuntimeException(ex);
        }

    }
}
