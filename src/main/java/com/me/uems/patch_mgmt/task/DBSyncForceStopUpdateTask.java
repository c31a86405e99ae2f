/*
 * Scheduler entry point that logs, calls initiateUpdate on a new DBSyncUtil and logs completion,
 * keeping no state between runs.
 */
package com.me.uems.patch_mgmt.task;

import com.me.dc.patch.core.utils.DBSyncUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This file will point to the force stop operation of DBSync only
 */
public class DBSyncForceStopUpdateTask implements SchedulerExecutionInterface {

    static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Any exception thrown by initiateUpdate is not caught here, so the completion message is
     * logged only after a normal return.
     */
    @Override
    public void executeTask(Properties properties) {
        logger.log(Level.INFO, "File change detected. Going to see whether force stop/sync operation is required.");
        DBSyncUtil dbSyncUtil = new DBSyncUtil();
        dbSyncUtil.initiateUpdate();
        logger.log(Level.INFO, "DBSync Force Stop Update operation completed successfully.");
    }
}
