/*
 * Scheduled job that reads a user id from the task properties and asks the singleton auto-update
 * handler to create template packages for that user. Any exception is logged and its stack trace
 * printed, so nothing is thrown back to the scheduler.
 */
package com.adventnet.sym.server.swpackage.task;

import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoPackageUpgradeTask implements SchedulerExecutionInterface
{
    private  static Logger swlog = Logger.getLogger("SWAutoUpdateLogger");

    @Override
    public void executeTask(Properties taskProps) {
    	try {
    		swlog.log(Level.INFO, "********************  Executing AutoUpdate of Package Task  ********************");
    		String userName = (String)taskProps.get("userName");
    		Long userID = (Long)taskProps.get("userId");
    		// A missing userId property reaches the handler as null.
    		SWPkgAutoUpdateHandler.getInstance().autoCreateTemplatePkg(userID);
    	}
    	catch (Exception e) {
    		swlog.log(Level.WARNING,"Caught exception while executing AutoPackageUpgradeTask .",e);
    		e.printStackTrace();
    	}
    }
}
