/*
 * Scheduler entry point that runs the security advisory job each time the framework invokes
 * executeTask, logging start and end markers around it.
 */
package com.me.ems.onpremise.security.securityadvisory.core;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.ems.onpremise.security.securityadvisory.api.v1.model.AdvisoryManager;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityAdvisoryScheduler implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");

    @Override
    public void executeTask(final Properties props) {
        LOGGER.log(Level.INFO, "-------------------SecurityAdvisoryScheduler Started-------------------");
        // A new AdvisoryManager is created on each run, so no instance state carries from one run
        // to the next.
        final AdvisoryManager advisoryManager = new AdvisoryManager();
        advisoryManager.advisoryScheduler();
        LOGGER.log(Level.INFO, "-------------------SecurityAdvisoryScheduler Ended-------------------");
    }

}
