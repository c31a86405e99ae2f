package com.me.smp.dcm.core.addon;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The device control add-on's work after the security add-ons were enabled or changed (the add-on
 * handlers load it by name): ENABLE_DCP_AGENT hands DCMAddonAgentStatusUpdateTask to the scheduler
 * with that operation type.
 */
public class DCMAddonPostOperationTask implements AddonsPostOperationTask {

    private static final Logger LOGGER = Logger.getLogger("DCMLogger");

    static final String AGENT_STATUS_UPDATE_TASK = "com.me.dc.server.addons.task.DCMAddonAgentStatusUpdateTask";

    @Override
    public void addonsOperation(int operation) throws Exception {
        if (operation != ENABLE_DCP_AGENT) {
            LOGGER.log(Level.INFO, "DCMAddonPostOperationTask : no work for operation {0}", operation);
            return;
        }
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "DCMAddonAgentStatusUpdateTask");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        Properties taskProps = new Properties();
        taskProps.setProperty("OPERATION_TYPE", "ENABLE_DCP_AGENT");
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(AGENT_STATUS_UPDATE_TASK, taskInfoMap, taskProps);
    }
}
