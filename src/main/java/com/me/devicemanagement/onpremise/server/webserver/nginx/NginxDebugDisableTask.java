/*
 * Scheduler job that turns nginx debug mode off by calling NginxDebugUtil.disableNginxDebugMode,
 * writing a log entry to the nginx debug logger before and after.
 */
package com.me.devicemanagement.onpremise.server.webserver.nginx;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;

public class NginxDebugDisableTask implements SchedulerExecutionInterface {

    /**
     * The passed properties are not read.
     */
    @Override
    public void executeTask(Properties props) {

        NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "Inside NginxDebugDisableTask");
        NginxDebugUtil.disableNginxDebugMode();
        NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "NginxDebugDisableTask completed"); //no i18n
    }
}
