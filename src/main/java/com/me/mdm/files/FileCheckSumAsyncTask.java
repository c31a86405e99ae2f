/*
 * Runs the checksum calculation for one customer when a "customerId" property is present,
 * otherwise for all, then removes the "checkSumCalculationNeeded" parameter.
 */
package com.me.mdm.files;

import com.adventnet.sym.server.mdm.task.FileCheckSumCalculationTask;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Arrays;
import java.util.Properties;

public class FileCheckSumAsyncTask implements SchedulerExecutionInterface {
    @Override
    public void executeTask(Properties properties) {
        if(properties.containsKey("customerId")) {
            // The value must be stored as a Long, not a String, or this cast throws.
            Long customerId = (Long) properties.get("customerId");
            new FileCheckSumCalculationTask().executeTask(Arrays.asList(customerId));
        } else {
            new FileCheckSumCalculationTask().executeTask();
        }
        // Skipped if the calculation throws, which leaves the parameter in place.
        MDMUtil.deleteSyMParameter("checkSumCalculationNeeded");
    }
}
