/*
 * Takes one queued inventory item, parses its payload as JSON or XML depending on its numeric
 * type, and sends it to the populator or handler chosen for that type. The highest software id is
 * read before population, then passed to the new-software listener call afterwards. Failures are
 * logged and not rethrown. The time taken is logged and the shared InvLogger record is persisted
 * on every exit. A separate entry point records scan status for items that failed security
 * validation.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.xml.sax.SAXParseException;

public class InvDataProcessor extends DCQueueDataProcessor {

    Logger logger = Logger.getLogger("InventoryLog");
    Logger invLogger = Logger.getLogger("InvLog");
    Logger inMemoryLogger = Logger.getLogger("InvInMemorySummaryLog");
    /**
     * Shared by all instances and passed to every InventoryBasePopulator built here; this class
     * only ever sets it to false, so once the lock setting reads orgLock it stays false for later
     * items in the same JVM.
     */
    static Boolean staticFlow = true;
    private String sourceClass = "InvDataProcessor";

    @Override
    public void processData(DCQueueData qData) {
        long start = System.currentTimeMillis();
        InvLogger logModel = InvLogger.getInstance().initializeLogObject();
        String sourceMethod = "processData";
        try {
            // The lock setting is read before the null check, so it is applied even when the item
            // is then skipped.
            String staticStatus = (String) FrameworkConfigurations.getSpecificPropertyIfExists("Org_Lock_config", "enableFairLockTypeLock", "synLock");
            if (staticStatus.equals("orgLock")) {
                staticFlow = false;
            }
            // The finally block still runs after this return, so the timing line has to handle a
            // null item.
            if (qData == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Data is empty or null: " + qData);
                return;
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Processing started for : " + qData.fileName);
            new InvUtil();
            JSONObject inventoryData = new JSONObject();
            DataObject invDataDO = null;
            // Read before any populator runs, so the value reflects the stored software before
            // this item.
            Long maxSWIDbeforePopulation = InventoryDataPopulatorUtil.getInstance().getMaxSWID();
            // JSON types fill inventoryData; other types except 9 fill invDataDO. Each branch
            // below uses only the one its type filled, and the other keeps its initial value.
            if (InvObject.isJsonData(qData.queueDataType)) {
                inventoryData = InvUtil.convertInventoryStringToJSONObject((String) qData.queueData);
            } else if (qData.queueDataType != 9) {
                try {
                    invDataDO = InvUtil.convertInventoryXMLtoDataObject((String) qData.queueData);
                    // A null result is handled like a parse exception: non-printable characters
                    // are stripped and the XML is parsed once more. The cleaned text replaces the
                    // item's payload.
                    if (invDataDO == null) {
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "SAX Parse Exception occurred. So gonna remove non-printable chars."
                                + "Parse strXml : ");
                        qData.queueData = InvUtil.removeNonPrintableChar((String) qData.queueData);
                        invDataDO = InvUtil.convertInventoryXMLtoDataObject((String) qData.queueData);
                    }
                } catch (SAXParseException ex) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "SAX Parse Exception occurred. So gonna remove non-printable chars."
                            + "Parse strXml : ", ex);
                    // The retry is not guarded, so a second parse failure falls through to the
                    // outer catch and ends processing of this item.
                    qData.queueData = InvUtil.removeNonPrintableChar((String) qData.queueData);
                    invDataDO = InvUtil.convertInventoryXMLtoDataObject((String) qData.queueData);
                }
            }
            logModel.getLogObject().put("scanType", qData.queueDataType);
            // The boolean arguments differ by type group. For example, type 41 passes true, true,
            // false, while 51 passes true, true, true.
            if (qData.queueDataType == 3) {
                InventoryBasePopulator inventoryBasePopulator = new InventoryBasePopulator(staticFlow);
                inventoryBasePopulator.populateInventoryDetails(inventoryData, true, qData, false, false);
            } else if (qData.queueDataType == 6 || qData.queueDataType == 62 || qData.queueDataType == 63) {
                InventoryBasePopulator inventoryBasePopulator = new InventoryBasePopulator(staticFlow);
                inventoryBasePopulator.populateInventoryDetails(inventoryData, false, qData, false, false);
            } else if (qData.queueDataType == 4 || qData.queueDataType == 41 || qData.queueDataType == 42 || qData.queueDataType == 43) {
                InventoryBasePopulator inventoryBasePopulator = new InventoryBasePopulator(staticFlow);
                inventoryBasePopulator.populateInventoryDetails(inventoryData, true, qData, true, false);
            } else if (qData.queueDataType == 5 || qData.queueDataType == 51 || qData.queueDataType == 53) {
                InventoryBasePopulator inventoryBasePopulator = new InventoryBasePopulator(staticFlow);
                inventoryBasePopulator.populateInventoryDetails(inventoryData, true, qData, true, true);
            } else if (qData.queueDataType == 9) {
                Properties props = (Properties) qData.queueData;
                String isOverallSync = props.getProperty("isOverallSync");
                // An overall sync runs the first-time handler. Any other value passes the whole
                // Properties to SyncData.
                if (isOverallSync.equalsIgnoreCase("True")) {
                    InvPostPopulationHandler.firstTimeTechSW();
                } else {
                    InvPostPopulationHandler.SyncData(props);
                }
            } else if(qData.queueDataType == 2) { // USS Data
                InvUSSDataPopulator.populateUSSData(invDataDO, qData);
            }
            else if (qData.queueDataType != 1 && qData.queueDataType != 12 && qData.queueDataType != 13) {
               InvDataPopulator.getInstance().populateInventoryDetails(invDataDO, false, qData);
            } else {
                InvDataPopulator.getInstance().populateInventoryDetails(invDataDO, true, qData);
            }
            // Runs after every branch that completes without an exception, with the id captured
            // before population.
            Boolean swListenerSentStatus = InventoryDataPopulatorUtil.getInstance().sendNewlyAddedSWtoListener(maxSWIDbeforePopulation);
            logger.log(Level.INFO, "SW listener status : {0} ", swListenerSentStatus);
        } catch (Exception ex) {
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Received DCQueue data : " + qData);
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating INVENTORY data ", ex);
        } finally {
            // Integer division gives whole seconds, so a run of 2500 ms is logged as 2.
            long total = (System.currentTimeMillis() - start) / 1000;
            invLogger.log(Level.INFO, "Time Taken old approach," + (qData != null ? qData.fileName : null) + "," + total);
            InvLogger.getInstance().persistLog();
        }
    }

    @Override
    public void processSecurityValidationFailure(DCQueueData qData) {
        logger.log(Level.WARNING, "SecurityValidation Failed while processing Inventory data {0}", new Object[]{qData.toString()});
        ArrayList<DCQueueData> queueData = new ArrayList<DCQueueData>();
        queueData.add(qData);
        // The single item is wrapped in a list because these utilities work on lists. The
        // converted list is then passed in turn to agent lookup, client scan status and scan
        // parameter updates.
        ArrayList<InventoryData> inventoryDataArrayList = InvDataPopulatorUtil.convertToInvObjectForSecurityFailure(queueData);
        InvDataPopulatorUtil.getAgentDetails(inventoryDataArrayList);
        InvClientScanStatusPopulator.setClientScanStatus(inventoryDataArrayList);
        InvDataPopulatorUtil.updateScanParams(inventoryDataArrayList);
    }
}
