/*
 * Runs as a scheduled job that starts an enrollment sync against each AFW business store of the
 * schedule's customer, but only when AFW settings are configured and the Google DPC enrollment
 * type is enabled. The customer ID is resolved from the schedule name in the task properties and
 * stored in one request object, which every per-store sync call shares. Any exception is logged
 * and swallowed, so the scheduler sees no failure.
 */
package com.adventnet.sym.server.mdm.task.GoogleMgmtTasks;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.googlemgmt.AndroidMgmtSyncTasks;
import com.me.mdm.googlemgmt.Model.GoogleMgmtRequestModel;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.apps.businessstore.BusinessStoreSyncConstants;
import com.me.mdm.server.apps.businessstore.MDBusinessStoreUtil;
import com.me.mdm.server.enrollment.EnrollmentSettingsHandler;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Class will initiate AFW Enrollment sync.
 */
public class GoogleMgmtEnrollmentSyncTask implements SchedulerExecutionInterface {

    private static final Logger logger = Logger.getLogger("MDMGoogleMgmtLogger");

    @Override
    public void executeTask(Properties properties) {

        GoogleMgmtRequestModel request = new GoogleMgmtRequestModel();
        request.setGoogleMgmtType(1);

        String scheduleName = (String) properties.get("scheduleName");
        Long customerID = ApiFactoryProvider.getSchedulerAPI().getCustomerID(scheduleName);
        request.setCustomerID(customerID);

        try {
            boolean isAFWConfigured = GoogleForWorkSettings.isAFWSettingsConfigured(customerID);
            boolean isGoogleDPCEnabled = EnrollmentSettingsHandler.getInstance()
                    .isGoogleDPCTypeEnabled(customerID);
            // Both checks must pass; if either fails, the task returns without logging anything.
            if (isAFWConfigured && isGoogleDPCEnabled) {
                List<Long> businessStoreIDs = MDBusinessStoreUtil.getBusinessStoreIDs(
                        customerID, BusinessStoreSyncConstants.BS_SERVICE_AFW);
                if (!businessStoreIDs.isEmpty()) {
                    logger.log(Level.INFO, "GoogleMgmtEnrollmentSyncTask: Enrollment sync initiated for customer {0}. ", customerID);
                    for (Long businessStoreID : businessStoreIDs) {
                        // The same request is reused for every store; only the business store ID
                        // differs between calls.
                        AndroidMgmtSyncTasks.getInstance().enrollmentSync(request, businessStoreID);
                    }
                } else {
                    // Reached only when both checks passed but the customer has no AFW business
                    // store, so both logged flags are true here.
                    logger.log(Level.INFO, "GoogleMgmtEnrollmentSyncTask: AFW Configured: {0} , Google DPC enabled: {1}", new Object[]{isAFWConfigured, isGoogleDPCEnabled});
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "GoogleMgmtEnrollmentSyncTask: Exception while performing devices sync.", e);
        }
    }
}
