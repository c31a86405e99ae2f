/*
 * Scheduled job that asks the support type detector from the API factory to detect and store the
 * support type, then stores the current time as the detection time. Both calls share one try
 * block, so the time is recorded only when detection returns normally. Any exception is logged at
 * SEVERE and is not passed back to the scheduler, so the end log line is always written.
 */
package com.me.devicemanagement.framework.server.customersupport.task;

import com.me.devicemanagement.framework.server.customersupport.SupportTypeDetectorAPI;
import com.me.devicemanagement.framework.server.customersupport.util.SupportTypeDetectionHelper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SupportTypeDetectionTask implements SchedulerExecutionInterface {

    private final Logger supportDetailsLogger = SupportTypeDetectionHelper.getSupportDetailsLogger();

    @Override
    public void executeTask(Properties props) {
        supportDetailsLogger.log(Level.INFO, "######### Start SupportTypeDetectionTask scheduler ######");
        try {
            SupportTypeDetectorAPI supportTypeDetectorAPI = ApiFactoryProvider.getSupportTypeDetectorAPI();
            // Runs first, so the stored time marks a completed detection attempt; if this call
            // throws, the time update below is skipped.
            supportTypeDetectorAPI.autoDetectAndUpdateSupportType();
            //updating the detection time in sys param irrespective of the detection result.
            Long currentTime = System.currentTimeMillis();
            supportTypeDetectorAPI.updateSupportTypeDetectionTime(currentTime);
        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, " Exception in SupportTypeDetectionTask:executeTask...: ", e);
        }
        supportDetailsLogger.log(Level.INFO, "######### End SupportTypeDetectionTask scheduler ######");
    }

}
