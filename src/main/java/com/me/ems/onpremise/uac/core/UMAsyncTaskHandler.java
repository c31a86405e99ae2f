/*
 * Runs scheduled work in the background for user management. A "licenseUpgrade" task passes the
 * LicenseEvent from its properties to the license-change listeners. Any other or missing task name
 * does nothing.
 */
package com.me.ems.onpremise.uac.core;

import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UMAsyncTaskHandler implements SchedulerExecutionInterface {

    private static final Logger licLogger = Logger.getLogger("LicenseLogger");

    @Override
    public void executeTask(Properties properties) {
        // The task name is compared ignoring case. The event object is read from the same
        // Properties instance with get, because it is not a string.
        String task = properties.getProperty("taskName");
        try {
            if(task != null && task.equalsIgnoreCase("licenseUpgrade")) {
                licLogger.log(Level.INFO, "******************* Executing license listeners asynchronously *******************");
                LicenseEvent licEvent = (LicenseEvent)properties.get("licenseEvent");
                LicenseListenerHandler.getInstance().invokeLicenseChangedListeners(licEvent);
                licLogger.log(Level.INFO, "******************** Execution of license listeners completed ********************");
            }
        } catch(Exception ex) {
            licLogger.log(Level.SEVERE, "Exception in executing license listeners asynchronously", ex);
        }
    }
}
