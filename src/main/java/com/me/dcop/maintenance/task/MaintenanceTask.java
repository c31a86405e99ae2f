/*
 * Wraps a MaintenanceAPI as a Callable so an executor can run its processTask. The work is skipped
 * if the stop lock file exists when the call starts.
 */
package com.me.dcop.maintenance.task;

import com.me.dcop.maintenance.standalone.MaintenanceWindow;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MaintenanceTask implements Callable<String> {
    public static Logger logger = Logger.getLogger(MaintenanceTask.class.getName());
    private MaintenanceAPI processCall = null;

    public MaintenanceTask(MaintenanceAPI obj){
        processCall=obj;
    }

    @Override
    public String call() throws Exception {
        if(MaintenanceWindow.isStopLockFilePresent()){
            logger.log(Level.SEVERE, "exiting tasks as lock file present.");
            return "";
        }
        logger.info("Calling processTask");
        processCall.processTask();
        // Both paths return an empty string, so the result carries no outcome.
        return "";
    }
}
