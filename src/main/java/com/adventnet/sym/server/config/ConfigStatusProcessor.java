/*
 * Consumes configuration status messages from a queue and routes each one to ConfigStatusUpdator
 * by its queue data type. Types 1 and 20 carry XML that is converted to a DataObject and skipped
 * when the result is empty. Type 5 carries a semicolon-separated key=value string, which
 * constructToolsProps parses. Other types are ignored, and any exception is logged together with
 * the queue data instead of propagating.
 */
package com.adventnet.sym.server.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class ConfigStatusProcessor extends DCQueueDataProcessor {
    
    Logger cfgstatuslogger = Logger.getLogger("AgentCfgStatusLogger");
    private static String sourceClass = "ConfigStatusProcessor";
    
    @Override
    public void processData(DCQueueData qData) {
        final String sourceMethod = "processData";
        try {
            int statusType = qData.queueDataType;
            String strXml = (String) qData.queueData;            
             if (statusType == 1) {
                    SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod, "Received Data: {0}", new Object[] { strXml });
                    // The XML is encoded as UTF-8 bytes before conversion. The resulting rows are
                    // flattened into ordered properties and applied as one batch, with both flags
                    // false.
                    DataObject dataObject = SyMUtil.convertXMLToDO(strXml.getBytes("UTF-8"));
                    if (!dataObject.isEmpty()) {
                        final LinkedHashMap statusProperties = ConfigStatusUpdator.getInstance().convertDOToProps(dataObject);
                        ConfigStatusUpdator.getInstance().updateConfigStatusInBatch(statusProperties,false , false);
                    }
            } else if (statusType == 5) {
                SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod, "Received Data: {0}", new Object[] { strXml });
                Properties props = constructToolsProps(strXml);
                if(props != null){
                    SyMLogger.info(cfgstatuslogger, sourceClass, sourceMethod, "Going to call updateSystemToolsStatus of ConfigStatusUpdator");
                    ConfigStatusUpdator.getInstance().updateSystemToolsStatus(props);
                    SyMLogger.info(cfgstatuslogger, sourceClass, sourceMethod, "System Tools Status Update Ends Here.");
                }
            }
            else if(statusType == 20){
                SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod, "Received Data: {0}", new Object[] { strXml });
                final DataObject dataObject = SyMUtil.convertXMLToDO(strXml.getBytes("UTF-8"));
                if (!dataObject.isEmpty()) {
                    SyMLogger.info(cfgstatuslogger, sourceClass, sourceMethod, "Going to call updateAnnouncementStatus of ConfigStatusUpdator");
                    ConfigStatusUpdator.getInstance().updateAnnouncementStatus(dataObject);
                    SyMLogger.info(cfgstatuslogger, sourceClass, sourceMethod, "Announcement Status Update Ends Here.");
                }
            }
        } catch (Exception ex) {
        	SyMLogger.error(cfgstatuslogger, sourceClass, sourceMethod, "Caught exception while processing config status data: "+qData, ex);
        }
    }
    
    /**
     * Parses "k1=v1;k2=v2" into Properties. Splitting with limit 2 keeps any later '=' in the
     * value, so "path=a=b" gives key path with value a=b. A segment without '=' makes value[1]
     * throw ArrayIndexOutOfBoundsException, which processData logs. A null input gives empty
     * properties.
     */
    private Properties constructToolsProps(String toolsParams) throws Exception{
        Properties props = new Properties();
        if(toolsParams != null){
            String[] params = toolsParams.split(";");
            for(int i=0;i< params.length;i++){
                String[] value = params[i].split("=", 2);
                props.put(value[0], value[1]);
            }
        }
        // When customerId is absent, non-MSP installs fill in the default customer's ID as a
        // string. MSP installs leave it unset and only log the case.
        String custId = (String) props.get("customerId");
        if(custId == null){
             CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
            if(!customerInfoUtil.isMSP()){
                Long customerID = customerInfoUtil.getDefaultCustomer();
                props.put("customerId", customerID.toString());
            }
            else{
                SyMLogger.info(cfgstatuslogger, sourceClass, "constructToolsProps", "This is DC MSP installation. Customer ID is null while processing System Tools status update Data!!!");
            }
        }
       SyMLogger.info(cfgstatuslogger, sourceClass, "constructToolsProps", "System Tools Props after splitting :"+props);
       return props; 
    }
}
