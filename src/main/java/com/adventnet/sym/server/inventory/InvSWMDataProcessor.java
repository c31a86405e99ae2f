/*
 * Routes one queued inventory item by its numeric queueDataType. Type 7 passes the payload string
 * to the block-executable status update, type 8 converts JSON into a DataObject for
 * prohibited-software uninstall remarks, and type 9 parses JSON for system compatibility data. Any
 * other type parses the payload as inventory XML: type 6 then feeds an uninstall summary for the
 * item's customer, and every remaining type resolves the computer's resource ID and feeds the
 * software metering summary. Each branch catches and logs its own exceptions instead of throwing
 * them to the queue caller.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Json2DoConverter;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXParseException;

public class InvSWMDataProcessor extends DCQueueDataProcessor {

    Logger logger =  Logger.getLogger("InventoryLog");
    private String sourceClass = "InvSWMDataProcessor";

    @Override
    public void processData(DCQueueData qData) {
        String sourceMethod = "processData";
        String strXml = null;
        // The start time is used only by the timing log at the end of the XML branch.
        Long swmStartTime = System.currentTimeMillis();
        // This check must come before the next log line, which reads qData.fileName.
        if ( qData == null) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Data is empty or null: " +qData);
            return;
        }
        SyMLogger.info(logger, sourceClass, sourceMethod, "Processing started for : " +qData.fileName);
        if (qData.queueDataType == 7) {
            try {
                // The cast expects a String payload. Any other type raises ClassCastException,
                // which the generic catch below logs.
                strXml = (String)qData.queueData;
                BlockExecUtil.updateBlockExeStatus(strXml);
            } catch (JSONException e) {
                logger.log(Level.SEVERE, "JSON exception occured while processing Block Exe status data",e);
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE, "DataAcess exception occured while processing Block Exe status data",e);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured while processing Block Exe status data",e);
            }
            return;
        } else if(qData.queueDataType == 8) {
            try {
                DataObject dataObject = Json2DoConverter.transform(new JSONObject(qData.queueData.toString()), true);
                new InvUtil().populateUninstallSWRemarks(dataObject);
            }catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured while processing Prohibited Software Uninstallation Status",e);
            }
            return;
        }else if(qData.queueDataType == 9) {
        	// Type-9 failures are written to a separate compatibility log rather than the
        	// inventory log.
        	Logger win11Logger = Logger.getLogger("InvWin11CompatibilityLog");
            try {
            	// String.valueOf turns a null payload into "null". JSONObject rejects that text,
            	// so the failure is logged in the catch below.
            	String qDataString = String.valueOf(qData.queueData);
            	JSONObject queueData = new JSONObject(qDataString);
				InvUtil invutil = new InvUtil();
				invutil.populateSystemCompatibilityData(queueData);
			} catch (Exception e) {
				win11Logger.log(Level.SEVERE, "Win11 Processor Compatibility - Exception occurred while processing Inv system compatibility data", e);
			}
		} else {
            try {
                strXml = (String)qData.queueData; 
                new InvUtil();
                DataObject invSWMDo ;
                try {
                    invSWMDo = InvUtil.convertInventoryXMLtoDataObject(strXml);
                } catch (SAXParseException ex) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "SAX Parse Exception occured.. Removing non-printable characters..");
                    String strTemp = InvUtil.removeNonPrintableChar(strXml);
                    invSWMDo = InvUtil.convertInventoryXMLtoDataObject(strTemp);
                }
                // An empty DataObject skips population, but the timing line below is still logged.
                if(!invSWMDo.isEmpty()) {
                    if(qData.queueDataType == 6) {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject obtained to populate uninstall summary is : " + invSWMDo);
                        InvSWUtils.getInstance().populateUninstallSummary(invSWMDo, qData.customerID);
                    } else {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject obtained to populate usage summary is : " + invSWMDo);
                        Hashtable resDetails = InvUtil.getResourceDetails(invSWMDo);
                        // A missing RESOURCE_ID entry makes toString throw NullPointerException,
                        // and a non-numeric value throws NumberFormatException. The outer catch
                        // handles both.
                        Long resID = Long.parseLong(resDetails.get("RESOURCE_ID").toString());
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Starting to populate for Computer : " + resDetails.get("COMPUTER_NAME"));
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Starting to populate for Computer with res ID: " + resID);
                        InvSWMeteringUtil.getInstance().populateSummary(invSWMDo, resID);
                    }
                } else {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject obtained to populate usage summary is null..");
                }
                // Elapsed time runs from the start of processData, so it includes the XML parsing
                // and any retry.
                SyMLogger.info(logger, sourceClass, sourceMethod, "Time to populate "+qData.fileName+ " is : " + (System.currentTimeMillis() - swmStartTime)+ " ms..");
            } catch (Exception ex) {
                // The whole queue item is logged first so that the failing payload can be matched
                // to the error that follows.
                SyMLogger.info(logger, sourceClass, sourceMethod, "Received DCQueue data : " + qData );
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating software metering data ", ex);
            }
        	}
    }
}
