/*
 * Handles one queued post-population item: it parses the item's data as JSON and, under the same
 * summary lock key as the scheduled summary job, passes it to the full-scan or diff-scan handler
 * chosen by the item's type.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Processes queued post population data under the summary lock.
 */
public class InvPostPopulationDataProcessor extends DCQueueDataProcessor {
    Logger logger = Logger.getLogger("InventoryLog");
    private String sourceClass="InvPostPopulationDataProcessor";

    @Override
    public void processData(DCQueueData qData) {
        String sourceMethod = "processData";
        try {
            // A null item is logged and dropped.
            if(qData == null){
                SyMLogger.warning(logger, sourceClass, sourceMethod,"Data is empty or null: "+qData);
                return;
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Processing started for : "+ qData.fileName);

            // Parsed before the lock is taken, so malformed data reaches the catch below without
            // ever taking the lock.
            JSONObject props = new JSONObject(qData.queueData.toString());     
             FairLockImpAPI fairLockImpAPI = customer->{
                 InvPostPopulationHandler invPostPopulationHandler = new InvPostPopulationHandler();
                // Type 1 goes to the full-scan handler and type 2 to the diff-scan handler; any
                // other type does nothing while holding the lock.
                if(qData.queueDataType==1) {
                    invPostPopulationHandler.doPostPopulationHandlingFullScan(props);
                }else if (qData.queueDataType == 2) {
                    invPostPopulationHandler.doPostPopulationHandlingDiffScan(props);
                }
                return null;
             };
             // Exceptions from the handlers are caught below and logged, so the failing item is
             // not thrown back to the caller.
             FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK, fairLockImpAPI);
        } catch (Exception e) {
             SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occurred while processing post population data.", e);
        }
    }
}
