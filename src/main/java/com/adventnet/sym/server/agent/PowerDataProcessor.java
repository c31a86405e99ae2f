/*
 * Routes queued agent data by queueDataType. Type 3 is a power JSON payload, parsed into
 * properties and passed to PowerHistoryHandler's event list. Type 6 is a power refresh, handed to
 * updatePowerEvent as is. Type 39 is agent params XML: it is turned into a DataObject, flattened
 * into name/value properties by convertDOToProps, and its reboot-required state is upserted into
 * ResourceToRebootDetails. Other types are ignored, and exceptions are logged together with the
 * queue data.
 */
package com.adventnet.sym.server.agent;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.reports.core.PowerHistoryHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

public class PowerDataProcessor extends DCQueueDataProcessor {

    private static String sourceClass = "PowerDataProcessor";
    Logger powerreportlogger = Logger.getLogger("PowerReportLogger");
    
    @Override
    public void processData(DCQueueData qData) {

        String sourceMethod = "processData";
        
        try {
            int statusType = qData.queueDataType;
            // The payload is cast to String for every type, so a non-string payload throws
            // ClassCastException, which the catch below logs.
            String powerData = (String) qData.queueData;
            if (statusType == 3) // agent-power data
            {
                SyMLogger.debug(powerreportlogger, sourceClass, sourceMethod, "Received Data: {0}", new Object[]{powerData});
                SyMLogger.debug(powerreportlogger, sourceClass, sourceMethod, "================Power Event Starts===============");
                Properties powerSystemProperty = PowerHistoryHandler.getInstance().getPowerPropertiesFromJSONPayload(powerData);
                PowerHistoryHandler.getInstance().updateEventList(powerSystemProperty);
                SyMLogger.info(powerreportlogger, sourceClass, sourceMethod, "Power Report Status Update Ends Here.");
            } else if (statusType == 6) // power refresh data
            {
                SyMLogger.debug(powerreportlogger, sourceClass, sourceMethod, "Received Data: {0}", new Object[]{powerData});
                SyMLogger.debug(powerreportlogger, sourceClass, sourceMethod, "================Power Event Starts===============");
                PowerHistoryHandler.getInstance().updatePowerEvent(powerData);
                SyMLogger.info(powerreportlogger, sourceClass, sourceMethod, "Power Report Refresh Status Update Ends Here.");
            } else if (statusType == 39) // agent-params-data
            {
                updateRebootData(powerData);
            }
        } catch (Exception ex) {
            SyMLogger.error(powerreportlogger, sourceClass, sourceMethod, "Caught exception while processing agent power data: "+qData, ex);
        }
    }
    
    /**
     * Stores the reboot-required state for one resource. Nothing is written when RESOURCE_ID or
     * REBOOT_REQUIRED_STATUS is missing or empty, or when the XML holds no rows.
     */
    private void updateRebootData(String strXml)
    {
        String sourceMethod = "updateRebootData";
        
        try {
            
            // The XML string is converted to bytes with the platform default charset before
            // parsing.
            DataObject agentParamsDO = SyMUtil.convertXMLToDO(strXml.getBytes());
            if (!agentParamsDO.isEmpty()) {
                Properties props = convertDOToProps(agentParamsDO);
                SyMLogger.info(powerreportlogger, sourceClass, sourceMethod, "AgentParams received : {0}", new Object[]{props});
                
                String resourceIdStr = (String) props.get("RESOURCE_ID");
                if (resourceIdStr != null && !resourceIdStr.equalsIgnoreCase("")) {
                    Long resourceId = Long.parseLong(resourceIdStr);
                    String rebootStatusStr = (String) props.get("REBOOT_REQUIRED_STATUS");
                    String rebootReqReason = (String) props.get("REBOOT_REQUIRED_REASON");
                    
                    // A missing or empty status writes nothing and logs nothing.
                    if (rebootStatusStr != null && !rebootStatusStr.equalsIgnoreCase("")) {
                        int rebootStatusStrInt = Integer.parseInt(rebootStatusStr);
                        // Only the value 1 counts as reboot required; for example "0" or "2" give
                        // false. A non-numeric value throws NumberFormatException, which the catch
                        // at the end logs.
                        Boolean rebootStatus = (rebootStatusStrInt == 1);

                        Row rrsRow = new Row("ResourceToRebootDetails");
                        rrsRow.set("RESOURCE_ID", resourceId);
                        rrsRow.set("REBOOT_REQ_STATUS", rebootStatus);
                        // The reason column is set only when a reason was posted, so a stored
                        // reason is then kept. When no reboot is required, "--" replaces the
                        // posted reason.
                        if (rebootReqReason != null) {
                            if (rebootStatus) {
                                // Keeps only the first element returned by
                                // I18NUtil.parseI18NString.
                                String[] args = I18NUtil.parseI18NString(rebootReqReason);
                                rebootReqReason = args[0];
                                rrsRow.set("REBOOT_REQ_REASON", rebootReqReason);
                            } else {
                                rrsRow.set("REBOOT_REQ_REASON", "--");
                            }
                        }

                        // The stored row is looked up using the row just built; an empty or null
                        // result takes the insert path.
                        DataObject rrsDO = SyMUtil.getPersistence().get("ResourceToRebootDetails", rrsRow);
                        if (rrsDO == null || rrsDO.isEmpty()) {
                            rrsDO = SyMUtil.getPersistence().constructDataObject();
                            rrsRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                            rrsDO.addRow(rrsRow);
                            SyMUtil.getPersistence().add(rrsDO);
                        } else {
                            rrsRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                            rrsDO.updateRow(rrsRow);
                            SyMUtil.getPersistence().update(rrsDO);
                        }
                    }
                } else {
                    SyMLogger.info(powerreportlogger, sourceClass, sourceMethod, "Resource ID not posted from Agent. Ignoring Status");
                }
            } else {
                SyMLogger.info(powerreportlogger, sourceClass, sourceMethod, "Empty data is posted to agent-params-data queue");
            }
        } catch (Exception ex) {
            SyMLogger.error(powerreportlogger, sourceClass, sourceMethod, "Caught exception while processing agent power data: "+strXml, ex);
        }
    }
    
    /**
     * Flattens AgentParams rows into PARAM_NAME to PARAM_VALUE entries, where a later row with the
     * same name overwrites an earlier one. A null name or value makes Properties throw
     * NullPointerException, which is not caught here. On DataAccessException it returns whatever
     * entries were collected.
     */
    private Properties convertDOToProps(DataObject dataObject) {
        String sourceMethod = "convertDOToProps";
        Properties props = new Properties();
        try {
            for (Iterator iter = dataObject.getRows("AgentParams"); iter.hasNext();) {
                Row paramsRow = (Row) iter.next();
                String key = (String) paramsRow.get("PARAM_NAME");
                String value = (String) paramsRow.get("PARAM_VALUE");
                props.put(key, value);
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(powerreportlogger, sourceClass, sourceMethod, "Exception while converting agent-params-data to props", ex);
        }
        
        return props;
    }

}
