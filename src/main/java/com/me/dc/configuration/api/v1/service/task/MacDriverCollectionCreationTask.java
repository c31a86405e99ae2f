/*
 * Schedules and runs a delayed job that calls MacDriverDeployService.enrolledMacProfileHandling
 * for one customer. createScheduler stores the customer id in Properties and queues this class by
 * name with the scheduler API to run five minutes later. When the job fires, executeTask receives
 * those Properties and createMacDriverCollection reads the id back.
 */
package com.me.dc.configuration.api.v1.service.task;

import com.me.dc.configuration.api.v1.service.MacDriverDeployService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacDriverCollectionCreationTask implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger(MacDriverCollectionCreationTask.class.getName());

    @Override
    public void executeTask(Properties props) {
        logger.log(Level.INFO, "Inside MacDriverCollectionCreationTask Task and properties {0}", props);
        createMacDriverCollection(props);
        logger.log(Level.INFO, "Exiting MacDriverCollectionCreationTask Task");
    }

    private void createMacDriverCollection(Properties properties) {
        logger.info("MacDriverCollectionCreationTask :: createMacDriverCollection invoked");
		// The id is read through toString and parsed, so it works whether the Properties hold a
		// Long, as createScheduler puts, or its text; a missing key throws NullPointerException.
		Long customerId = Long.parseLong(properties.get("customerID").toString());
        MacDriverDeployService.getInstance().enrolledMacProfileHandling(customerId);
    }

    public void createScheduler(Long customerID) {
        logger.info("MacDriverCollectionCreationTask :: createScheduler invoked");
        HashMap taskInfoMap = new HashMap<>();
        // 5 * 60 * 1000 is 300000 ms, so the run time is five minutes after this call.
        long executionTime = System.currentTimeMillis() + 5 * 60 * 1000;
        taskInfoMap.put("taskName", "MacDriverCollectionCreationTask");
        taskInfoMap.put("schedulerTime", executionTime);
        Properties properties = new Properties();
        properties.put("customerID", customerID);
        // The class is named as text, so this string must change along with any rename or move of
        // the class.
        String className ="com.me.dc.configuration.api.v1.service.task.MacDriverCollectionCreationTask";
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(className, taskInfoMap, properties);
    }

}
