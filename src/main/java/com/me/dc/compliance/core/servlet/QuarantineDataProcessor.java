/*
 * Consumes queued quarantine entries by taking the string payload of a DCQueueData, converting it
 * to JSON through QuarantineUtil and passing the result to QuarantineSummaryUtil to store the
 * details. Null entries and null or empty payloads are skipped, and no exception leaves
 * processData: an inner catch logs conversion or storage failures together with the raw payload,
 * and an outer catch logs the whole entry.
 */
package com.me.dc.compliance.core.servlet;

import com.adventnet.sym.server.SyMLogger;
import com.me.dc.compliance.core.utils.QuarantineSummaryUtil;
import com.me.dc.compliance.core.utils.QuarantineUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class QuarantineDataProcessor extends DCQueueDataProcessor{
	Logger logger = Logger.getLogger("QuarantineQueueLogger");
	Logger cfgstatuslogger = Logger.getLogger("AgentCfgStatusLogger");
	private String sourceClass = "QuarantineDataProcessor";

	@Override
	public void processData(DCQueueData qData) {
		String sourceMethod = "processData";
		String strData = null;
		try{
			if(qData == null){
				SyMLogger.warning(logger, sourceClass, sourceMethod,
						"qData is null");
				return;
			}
			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Processing started for quarantine : " + qData.fileName);
			Long queueID = qData.queueDataId;
			if(queueID != null){
				SyMLogger.info(logger, sourceClass, sourceMethod,
						"Processing started for Queue ID: " + queueID);
			}
			// The payload is cast to String, so a non-String payload throws ClassCastException,
			// which the outer catch logs along with the entry.
			strData = (String) qData.queueData;
			SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod,
					"Received Quarantine Config Data: {0}", new Object[]{strData});
			JSONObject quarantineData = null;
			if (strData != null && !strData.equals("")) {
				try {
					quarantineData = QuarantineUtil.getInstance().convertQuarantineStringToJSONObject(strData);
					// A null conversion result is skipped without a completion log line, so the
					// entry is dropped silently.
					if(quarantineData != null){
						QuarantineSummaryUtil.getInstance().populateQuarantineDetails(quarantineData);
						SyMLogger.info(logger, sourceClass, sourceMethod,
								"Processing completed for quarantine: " + qData.fileName);
					}
				} catch (Exception ee) {
					SyMLogger.error(logger, sourceClass, sourceMethod,
							"Exception occured while populating full scan queue data ", ee);
					// The raw payload is logged at WARNING so the failing input can be examined
					// after the error.
					logger.log(Level.WARNING, "The JSON data received from agent is: "+strData);
				}
			}
		}catch (Exception ex) {
			SyMLogger.info(logger, sourceClass, sourceMethod,
					"Received DCQueue data : " + qData);
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occured while populating queue data ", ex);
		}
	}

}
