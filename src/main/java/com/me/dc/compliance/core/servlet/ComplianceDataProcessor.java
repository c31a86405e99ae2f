/*
 * Processes compliance data taken from a queue, choosing a path by queueDataType. Types other than
 * -1 and 41 are parsed as configuration status XML and passed to the status updater. Type 41 (diff
 * scan) and -1 (full scan) are converted from the payload string to JSON. Their AgentParams give
 * the resource id, the matching scan details are populated, and the resource's patch scan is then
 * marked complete. Scan failures are caught inside each branch, and everything else is caught by
 * the outer handler.
 */
package com.me.dc.compliance.core.servlet;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.config.ConfigStatusUpdator;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.compliance.core.utils.ComplianceSummaryUtil;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComplianceDataProcessor extends DCQueueDataProcessor{
	
	Logger logger = Logger.getLogger("ComplianceQueueLogger");
	Logger cfgstatuslogger = Logger.getLogger("AgentCfgStatusLogger");
        Logger vulLogger = Logger.getLogger("VulModuleLogger");
	private String sourceClass = "ComplianceDataProcessor";

	@Override
	public void processData(DCQueueData qData) {
		String sourceMethod = "processData";
		// Starts at -1, but is always reassigned from the queue data before it is used.
		int statusType = -1;
		String strXml = null;
                ComplianceUtil cUtil = ComplianceUtil.getInstance();
		try {

			// A null queue item is logged and skipped.
			if (qData == null) {
				SyMLogger.warning(logger, sourceClass, sourceMethod, "qData is null");
				return;
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Processing started for : " + qData.fileName);
			Long queueID = qData.queueDataId;
			if (queueID != null) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "Processing started for Queue ID: " + queueID);
			}
			statusType = qData.queueDataType;
			// The payload must be a String; any other type throws ClassCastException, which is
			// caught by the outer handler.
			strXml = (String) qData.queueData;
			SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod, "Received Compliance Config Data: {0}",
					new Object[] { strXml });
                        // Other status types carry configuration status XML rather than scan data
                        if (statusType != -1 && statusType != 41)
                        {
                                // A null payload makes getBytes throw, which ends in the outer
                                // handler.
                                DataObject dataObject = SyMUtil.convertXMLToDO(strXml.getBytes("UTF-8"));
                                // Status is updated only when the XML produced at least one row.
                                if (!dataObject.isEmpty()) {
                                    SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod, "Going to call updateConfigStatus of ConfigStatusUpdator to update compliance data");
                                    ConfigStatusUpdator.getInstance().updateConfigStatus(dataObject, false);
                                    SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod, "Configuration Status Update Ends Here for compliance configuration.");
                                }
                        }
                        else if(statusType==41)
                        {
                                JSONObject complianceData = null;

			// A null or empty payload is skipped without any log.
			if (strXml != null && !strXml.equals("")) {
                                  try{
                                      complianceData = cUtil.convertCompliancePatchStringToJSONObject(strXml);
                                  if (complianceData != null && complianceData.has("AgentParams")) {
                                      JSONObject agentData = complianceData.getJSONObject("AgentParams");
                                      // Going through toString accepts the id as either a number
                                      // or a string, so 301 and "301" both give 301L.
                                      Long resourceID = Long.valueOf(agentData.get("RESOURCE_ID").toString());
                                      ComplianceSummaryUtil.getInstance().populateComplianceScanDiffDetails(complianceData, agentData, resourceID);
                                      // The scan is marked complete only after the details are
                                      // populated; if population throws, this step is skipped.
                                      PatchUtil.getInstance().updatePatchScanComplete(resourceID);
                                  }
                                    }
                                  catch(Exception ee){
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating diff scan queue data ", ee);
                    // If conversion itself failed, complianceData is still null, so the log shows
                    // null.
                    logger.log(Level.WARNING, "The JSON data received from agent is: "+complianceData);
                    ee.printStackTrace();

                                  }
			}
                        }
                        else {
                                
                    // Reached only when statusType is -1.
                    JSONObject complianceData = null;
			if (strXml != null && !strXml.equals("")) {
                                  try{
                                      complianceData = cUtil.convertCompliancePatchStringToJSONObject(strXml);
                                  if (complianceData != null && complianceData.has("AgentParams")) {
                                  JSONObject agentData = complianceData.getJSONObject("AgentParams");
                                  Long resourceID = Long.valueOf(agentData.get("RESOURCE_ID").toString());
                                  // Uses the full details population, where the type 41 branch
                                  // uses the diff population.
                                  ComplianceSummaryUtil.getInstance().populateComplianceDetails(complianceData, agentData, resourceID);
                                  PatchUtil.getInstance().updatePatchScanComplete(resourceID);
                                      }
                                  }
                                  catch(Exception ee){
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating full scan queue data ", ee);
                    logger.log(Level.WARNING, "The JSON data received from agent is: "+complianceData);
                    ee.printStackTrace();

                                  }
                            }
                        }
                }
		catch (Exception ex) {
			// The whole queue item is logged so that the failed input can be traced.
			SyMLogger.info(logger, sourceClass, sourceMethod, "Received DCQueue data : " + qData);
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating queue data ", ex);

		}
	}
}
