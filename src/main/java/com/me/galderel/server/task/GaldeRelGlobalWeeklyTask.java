/*
 * Weekly hook that asks InvUtil to run the software group details operation and logs before and
 * after the request. Errors are logged rather than propagated to the scheduler.
 */
package com.me.galderel.server.task;

import com.adventnet.sym.server.admin.task.GlobalWeeklyTask;
import com.adventnet.sym.server.inventory.InvUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GaldeRelGlobalWeeklyTask implements GlobalWeeklyTask {

    private static Logger logger = Logger.getLogger(GaldeRelGlobalWeeklyTask.class.getName());

    @Override
    public void executeTask() {
        String className = "GaldeRelGlobalWeeklyTask";
        String methodName = "executeTask";
        logger.log(Level.INFO, "{0} is invoked", className);
        try {
            logger.log(Level.INFO, "Starting the thread for sending software group details to Creator.");
            sendSoftwareGroupDetails();
            logger.log(Level.INFO, "sendSoftwareGroupDetails() Ended.");
        } catch (Exception ex) {
            logger.logp(Level.SEVERE, className, methodName, "Caught Exception in GaldeRelGlobalWeeklyTask.executeTask()", ex);
        }
    }

    /**
     * Builds a Properties holding only operationType and passes it to executeAsAsynTask.
     * Exceptions are caught here, so the caller's "Ended" log runs even after a failure.
     */
    private void sendSoftwareGroupDetails() {
        try {
            InvUtil inv = new InvUtil();
            Properties props = new Properties();
            props.put("operationType", Integer.valueOf(192));
            inv.executeAsAsynTask(props);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding software group details. ", ex);
        }

    }
}
