/*
 * Runs one scheduled security job per call: it gets the offline breach notification API from the
 * factory provider and then does exactly one of two things. If the properties ask for it, the job
 * downloads the dependency package; otherwise it sends the security summary report. Any exception
 * is logged and not rethrown, so a failing run never reaches the scheduler. Start and end markers
 * are logged around every run.
 */
package com.me.ems.onpremise.security.breachnotification.core;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecuritySummaryNotificationScheduler implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger("SecurityLogger");
    private static SecuritySummaryNotificationScheduler ssNotificationScheduler = null;
    
    /**
     * The synchronized lazy check makes concurrent first callers share one instance and not each
     * create their own.
     */
    public static synchronized SecuritySummaryNotificationScheduler getInstance() {
        if (ssNotificationScheduler == null) {
            ssNotificationScheduler = new SecuritySummaryNotificationScheduler();
        }
        return ssNotificationScheduler;
    }

    @Override
    public void executeTask(Properties props) {
        logger.log(Level.INFO, "-------------------SecuritySummaryNotificationScheduler-Started---------------");
        try {
            OfflineBreachNotificationAPI offlineBreachNotificationAPI =  ApiFactoryProvider.getOfflineBreachNotificationAPI();
            // The null check runs before the Boolean cast. A missing key, or a Boolean false,
            // sends the run to the report branch.
            if (props.get("DownloadHeadlessChrome") != null && (Boolean) props.get("DownloadHeadlessChrome")) {
                offlineBreachNotificationAPI.downloadDependencyPackage();
            }
            else {
                offlineBreachNotificationAPI.sendSecuritySummaryReport();
            }
        }
        catch(Exception ex) {
            // Swallowing the exception here ends the run quietly after logging, and the finally
            // block still writes the end marker.
            logger.log(Level.SEVERE, "---SecuritySummaryNotificationScheduler - Exception---", ex);
        }
        finally {
            logger.log(Level.INFO, "-------------------SecuritySummaryNotificationScheduler-Ended---------------");
        }
    }
}
