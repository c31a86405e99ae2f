/*
 * Scheduled task that reads OPERATION_TYPE from its properties and, only for ENABLE_DCP_AGENT,
 * asks DCMAddonHandler to enable the DCP driver for USB configuration.
 */
package com.me.dc.server.addons.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.dcm.core.addon.DCMAddonHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCMAddonAgentStatusUpdateTask implements SchedulerExecutionInterface {

    Logger logger = Logger.getLogger("DCMLogger");

    @Override
    public void executeTask(Properties props) {
        try {
            String operationType = props.getProperty("OPERATION_TYPE");
            logger.log(Level.INFO, "DCMAddonAgentStatusUpdateTask : OPERATION_TYPE -> {0}", operationType);
            // Any other value is only logged; a missing OPERATION_TYPE makes this comparison
            // throw, which the catch below logs without rethrowing.
            if (operationType.equals("ENABLE_DCP_AGENT")) {
                enableDCPDriverForUSBConfiguration();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in Class : DCMAddonAgentStatusUpdateTask ::  Method : executeTask. ", ex);
        }
    }

    public void enableDCPDriverForUSBConfiguration() {
        // Exceptions from the handler are logged here and not rethrown, so executeTask does not
        // see them.
        try {
            logger.log(Level.INFO, "enableDCPDriverForUSBConfiguration : From server startup");
            DCMAddonHandler addonConfigHandler = new DCMAddonHandler();
            addonConfigHandler.enableDCPDriverForUSBConfiguration();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in Class : DCMAddonAgentStatusUpdateTask ::  Method : enableDCPDriverForUSBConfiguration.", ex);
        }
    }
}
