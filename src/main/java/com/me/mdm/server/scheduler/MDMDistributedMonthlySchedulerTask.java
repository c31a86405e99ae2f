/*
 * Runs as a monthly scheduled job that deletes unused enrollment templates for every customer ID
 * read from the database. When the DeleteUnwantedResourceToProfileHistoryData feature is allowed
 * for the user or enabled as a feature param, it then batch-deletes unwanted resource-to-profile
 * history data. A failure in template cleanup is logged and does not stop the history step.
 */
package com.me.mdm.server.scheduler;

import com.adventnet.sym.server.mdm.util.DeletionFrameworkByBatching;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDMDistributedMonthlySchedulerTask implements SchedulerExecutionInterface{
    private static final Logger	mdmEnrollLogger 	= Logger.getLogger("MDMEnrollment");

    @Override
    public void executeTask(Properties properties) {
    		mdmEnrollLogger.log(Level.INFO, "[EnrollmentTemplateCleanupTask] enrollment template cleanup task begin.. ");
        try {
            Long[] customerList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            // A single call handles the whole customer list at once.
            new EnrollmentTemplateHandler().deleteUnusedEnrollmentTemplate(customerList);
        }
        catch (Exception ex) {
        		mdmEnrollLogger.log(Level.SEVERE, "[EnrollmentTemplateCleanupTask] Exception in enrollment template cleanup task.. ", ex);
        }
        mdmEnrollLogger.log(Level.INFO, "[EnrollmentTemplateCleanupTask] enrollment template cleanup task end.. ");
        // Either flag source enables the step. This block sits outside the try, so an exception
        // from it propagates out of executeTask.
        if(MDMApiFactoryProvider.getMDMUtilAPI().isFeatureAllowedForUser("DeleteUnwantedResourceToProfileHistoryData") || MDMFeatureParamsHandler.getInstance().isFeatureEnabled("DeleteUnwantedResourceToProfileHistoryData")) {
        	mdmEnrollLogger.log(Level.INFO, "The delete unwanted resource to profile is enabled");
			DeletionFrameworkByBatching deletionFrameworkByBatching = new DeletionFrameworkByBatching();
			// A fresh count object is made for each run and handed to the deletion call.
			DeletionFrameworkByBatching.BatchAndTotalDeletecount batchAndTotalDeletecount = new DeletionFrameworkByBatching.BatchAndTotalDeletecount();
			deletionFrameworkByBatching.deleteUnwandedDataOnResourceToProfileHistroy(batchAndTotalDeletecount);
        }

    }
}
