/*
 * Turns a batch of inventory queue entries into inventory data, routing each entry by its numeric
 * queue type. processData first tries to read each entry as a JSON string and records any parse
 * failure or near-empty payload on an InventoryData object. It then sets the scan flags that the
 * type selects, or handles the entry on the spot. Entries left in the bulk list are run through
 * InvBulkDataPopulator's stages in a fixed order, with the highest software ID captured
 * beforehand. processSecurityValidationFailure sends rejected entries down a separate
 * status-update path instead.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.BulkQDataProcessor;
import com.me.devicemanagement.framework.server.queue.DCQueueData;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.xml.sax.SAXParseException;

/**
 * Turns a batch of inventory queue entries into inventory data. Entries of the listed JSON types
 * are collected and populated together after the loop. Type 9 is synced inside the loop, and every
 * unlisted type is parsed as XML and populated one at a time inside the loop.
 */
public class InvBulkDataProcessor extends BulkQDataProcessor {

    /**
     * Used for the general progress and error messages.
     */
    Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Used only for the timing messages.
     */
    Logger loggernew = Logger.getLogger("InvLog");
    
    private String sourceClass = "InvBulkDataProcessor";

    @Override
    public void processData(ArrayList<DCQueueData> qDataList) {
        // Only this instance runs the bulk population stages after the loop.
        InvBulkDataPopulator invBulkDataPopulator = new InvBulkDataPopulator();
        Long startTime=System.currentTimeMillis();
        boolean isXML;
        String sourceMethod = "processData";
        SyMLogger.info(logger, sourceClass, sourceMethod,"Processing started for size: " + qDataList.size());
        // This is reset again at each entry, so one entry's routing never carries over to the
        // next.
        isXML = Boolean.FALSE;
        InventoryData invData;
        ArrayList<InventoryData> inventoryList = new ArrayList<InventoryData>();
        new InvBulkDataPopulator();
        logger.log(Level.INFO, "Queue List Size: "+qDataList.size()); //NO I18N
        for (DCQueueData qData : qDataList)
        {
            try {
                // A null entry is logged and skipped, so it never reaches the switch.
                if (qData == null) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod,"Data is empty or null for :" + qData); //NO I18N
                    continue;
                }
                invData = new InventoryData();
                JSONObject inventoryDataJSON = null;
                // A failed conversion does not skip the entry; it is tagged with an error code and
                // is still routed by its type. For a type whose queueData is not a String, the
                // cast fails here and is caught the same way.
                try {
                	inventoryDataJSON = InvUtil.convertInventoryStringToJSONObject((String) qData.queueData);
                	invData.qData = qData;
                	invData.agentData = inventoryDataJSON;

                } catch (Exception e) {
                	invData.errorCode = InventoryDataPopulationConstants.AGENT_DATA_ERROR_CODE;
            		invData.failureMsg = "JSON parse error";
                }
                // An object with at most one key counts as empty. For example, {"a":1} has length
                // 1 and is tagged AGENT_DATA_EMPTY_ERROR_CODE.
                if(inventoryDataJSON!=null && inventoryDataJSON.length()<=1) {
                	invData.errorCode = InventoryDataPopulationConstants.AGENT_DATA_EMPTY_ERROR_CODE;
            		invData.failureMsg = "Agent Data Empty";
                }
                isXML = Boolean.FALSE;
                // Only the types listed in the cases reach the bulk list; each case sets the three
                // flags that the population stages read later.
                switch (qData.queueDataType) {
                case 1: 
                case 2: 
                case 11:
                case 12:
                case 13: {
                	invData.isDiffScan = Boolean.FALSE;
                	invData.isSWNotification = Boolean.TRUE;
                	invData.isUserScan = Boolean.FALSE;
                    break;
                }
                case 3:
                	invData.isDiffScan = Boolean.TRUE;
                	invData.isSWNotification = Boolean.FALSE;
                	invData.isUserScan = Boolean.FALSE;
                    break;
                case 4:
                case 41:
                case 42:
                case 43:
                	invData.isDiffScan = Boolean.TRUE;
                	invData.isSWNotification = Boolean.TRUE;
                	invData.isUserScan = Boolean.FALSE;
                   break;
                case 5:
                case 51:
                case 53:{
                	invData.isDiffScan = Boolean.TRUE;
                	invData.isSWNotification = Boolean.TRUE;
                	invData.isUserScan = Boolean.TRUE;
                   break;
                }
                case 6:
                case 62:
                case 63:{
                	invData.isDiffScan = Boolean.FALSE;
                	invData.isSWNotification = Boolean.FALSE;
                	invData.isUserScan = Boolean.FALSE;
                   
                   break;
                }
                // For type 9, queueData is a Properties object rather than a string. The entry
                // either triggers a full sync or passes its properties to a partial sync, and
                // nothing is collected.
                case 9: {
                    Properties hwProperty = (Properties) qData.queueData;
                    String isOverallSync = hwProperty.getProperty("isOverallSync");
                    if (isOverallSync.equalsIgnoreCase("True")) {
                    	InvPostPopulationHandler.firstTimeTechSW();
                    } else {
                        InvPostPopulationHandler.SyncData(hwProperty);
                    }
                    // handled here, so it is kept out of the bulk list
                    isXML = Boolean.TRUE;
                    break;
                }
                // An unlisted type is treated as an XML string and populated immediately, one
                // entry at a time.
                default: {
                    isXML = Boolean.TRUE;
                    Long XMLstartTime=System.currentTimeMillis();
                    String strXml = (String) qData.queueData;
                    DataObject invDataDO = null;
                    try {
                        invDataDO = InvUtil.convertInventoryXMLtoDataObject(strXml);
                    } catch (SAXParseException ex) {
                        SyMLogger.warning(logger, sourceClass, sourceMethod,"SAX Parse Exception occured. So gonna remove non-printable chars.Parse strXml : " + strXml); //NO I18N
                        strXml = InvUtil.removeNonPrintableChar(strXml);
                        SyMLogger.warning(logger, sourceClass, sourceMethod,"After parsing non-printable chars strXml : " + strXml); //NO I18N
                        invDataDO = InvUtil.convertInventoryXMLtoDataObject(strXml);
                    }
                    // Types 1, 2, 12 and 13 are also listed cases that break earlier, so these
                    // branches act only on unlisted types that reach the default; as the code
                    // stands, each of those takes the last branch with false.
                    if (qData.queueDataType == 2) {
                        InvUSSDataPopulator.populateUSSData(invDataDO, qData);
                    } else if (qData.queueDataType == 1 || qData.queueDataType == 12 || qData.queueDataType == 13) {
                        InvDataPopulator.getInstance().populateInventoryDetails(invDataDO, true, qData);
                    } else {
                        InvDataPopulator.getInstance().populateInventoryDetails(invDataDO, false, qData);
                     
                    }
                    Long XMLendTime=System.currentTimeMillis()-XMLstartTime;
                    SyMLogger.info(loggernew, sourceClass, sourceMethod, "Time Taken for XML data is " +XMLendTime+", Time taken in sec :"+XMLendTime/1000 );
                }
            }
            // Entries tagged with an error code are still added, so the bulk stages receive them
            // along with their errorCode and failureMsg.
            if(!isXML) {
            	inventoryList.add(invData);
            }
            }
            catch (Exception ex) {
                SyMLogger.debug(logger, sourceClass, sourceMethod,"Received DCQueue data : " + qData); //NO I18N
                SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured while populating INVENTORY data ", ex); //NO I18N
            }
        }
        // The bulk stages and the completion logs run only when at least one entry was collected.
        if(inventoryList.size()>0) {
        	// The highest software ID is read before population so that, afterwards, only software
        	// added by this batch is sent to the listener.
        	Long maxSWIDbeforePopulation = InventoryDataPopulatorUtil.getInstance().getMaxSWID();
        	// The stages must run in this order: pre-populate, log start, populate, post-populate,
        	// log end.
        	invBulkDataPopulator.prePopulateData(inventoryList);
        	invBulkDataPopulator.logPopulationStartSummary(inventoryList);
        	invBulkDataPopulator.populateData(inventoryList);
        	invBulkDataPopulator.postPopulateData(inventoryList);
        	invBulkDataPopulator.logPopulationEndSummary(inventoryList);
        	Boolean swListenerSentStatus = InventoryDataPopulatorUtil.getInstance().sendNewlyAddedSWtoListener(maxSWIDbeforePopulation);
        	logger.log(Level.INFO, "SW listener status : {0} ", swListenerSentStatus);
        	Long endTime=System.currentTimeMillis()-startTime;
            SyMLogger.info(logger, sourceClass, sourceMethod,"Processing completed for size: " + qDataList.size());
            SyMLogger.info(loggernew, sourceClass, sourceMethod, "Time Taken for  size "+inventoryList.size() +" is " +endTime+", Time taken in sec :"+endTime/1000 );
        }
    }
    
    /**
     * Rejected entries are converted to InventoryData and then passed, in order, through agent
     * lookup, scan status and scan parameter updates. An empty list does nothing.
     */
    @Override
    public void processSecurityValidationFailure(ArrayList<DCQueueData> queueDataArrayList)
    {
        if(!queueDataArrayList.isEmpty()){
            ArrayList<InventoryData> inventoryDataArrayList = InvDataPopulatorUtil.convertToInvObjectForSecurityFailure(queueDataArrayList);
            InvDataPopulatorUtil.getAgentDetails(inventoryDataArrayList);
            InvClientScanStatusPopulator.setClientScanStatus(inventoryDataArrayList);
            InvDataPopulatorUtil.updateScanParams(inventoryDataArrayList);
        }
    }

}
