/*
 * Runs history data backups requested through a queue: each item's payload text is parsed as JSON,
 * its type code selects the location history or device alerts history backup, and that backup is
 * given the payload's customer ID and started. Other type codes are ignored, and any exception is
 * logged rather than thrown.
 */
package com.me.mdm.server.backup;

import com.me.devicemanagement.framework.server.logger.DMSecurityLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.mdm.server.backup.moduleimpl.DeviceAlertsHistoryDataBackup;
import com.me.mdm.server.backup.moduleimpl.LocationHistoryDataBackup;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HistoryDataBackupQueueProcessor extends DCQueueDataProcessor {
    
    public Logger logger = Logger.getLogger("MDMDeviceComplianceLogger");

    @Override
    public void processData(DCQueueData qData) {
        try {
            // The payload is turned into text with toString before parsing, so any payload whose
            // text form is a JSON object works.
            JSONObject distributionJSON = new JSONObject(qData.queueData.toString());
            DMSecurityLogger.info(logger, HistoryDataBackupQueueProcessor.class.getName(), "processData", "input JSON for queue {0}", distributionJSON);
            int distributionType = qData.queueDataType;

            switch (distributionType) {
                
                // location history backup
                case 401: {
                    LocationHistoryDataBackup locationHistoryDataBackup = new LocationHistoryDataBackup();
                    // getLong throws if CUSTOMER_ID is missing or not numeric, so no backup starts
                    // and control goes to the catch below.
                    locationHistoryDataBackup.customerId = distributionJSON.getLong("CUSTOMER_ID");
                    locationHistoryDataBackup.initBackup();
                }
                break;
                
                // device alerts history backup
                case 402:{
                    DeviceAlertsHistoryDataBackup deviceAlertsHistoryDataBackup = new DeviceAlertsHistoryDataBackup();
                    deviceAlertsHistoryDataBackup.customerId = distributionJSON.getLong("CUSTOMER_ID");
                    deviceAlertsHistoryDataBackup.initBackup();
                }
                break;
                
                // Unrecognised type codes are dropped without any log entry.
                default:
                    break;
            }

        } catch (Exception e) {
          // processData returns normally even on failure, so the caller never sees the error.
          logger.log(Level.SEVERE, "Error -- processData()\t",e);
        }
    }

}
