/*
 * Schedules and runs a delayed retry of app removal for a customer's AFW business store.
 * initiateUninstallationTask checks a feature flag and a per-store param, then schedules this
 * class after a configured delay. It also records the param, so later calls skip scheduling while
 * that param holds a value. When the delayed run reaches executeTask, the task properties become a
 * JSON payload posted to the Play EMM queue for PlayEMMQueueProcessor.
 */
package com.me.mdm.server.apps.android.afw.task;

import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.idps.core.util.IdpsUtil;
import com.me.mdm.server.apps.android.afw.GoogleApiRetryHandler;
import com.me.mdm.server.apps.android.afw.queue.PlayEMMQueueHandler;
import com.me.mdm.server.apps.businessstore.BusinessStoreSyncConstants;
import com.me.mdm.server.apps.businessstore.MDBusinessStoreUtil;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AFWRetryTask implements SchedulerExecutionInterface {

    public Logger logger = Logger.getLogger("MDMBStoreLogger");

    @Override
    public void executeTask(Properties props) {
        try {
            logger.log(Level.INFO, "Inside AFWRetryTask.executeTask");
            // initiateUninstallationTask stores this value as a Long, so it is read through
            // toString rather than a String cast. A missing key throws, and the catch below logs
            // it.
            Long businessStoreId = Long.parseLong(props.get("BUSINESSSTORE_ID").toString());
            String commandName = (String) props.get("Command");
            logger.log(Level.INFO, "Going to process {0} for customerId {1}", new Object[]{commandName, businessStoreId});

            // A missing Command makes this switch throw a NullPointerException, which the catch
            // logs. Any other command matches no case and does nothing.
            switch (commandName) {
                case RetryCommands.REMOVE_APPLICATION_RETRY_PO:
                    this.handleRemoveAppsRetryRequest(props);
                    break;
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in AFWRetryTask.executeTask", ex);
        }
    }

    public void initiateUninstallationTask(Long resourceId, Long collectionId, Long customerId) {
        try {
            Long businessStoreId = MDBusinessStoreUtil.getBusinessStoreID(customerId, BusinessStoreSyncConstants.BS_SERVICE_AFW);
            // This is false when the store ID is null, the feature is off, a retry is already
            // recorded, or the check itself threw.
            Boolean validateTask = this.validateUninstallationTaskExecution(businessStoreId);

            if (validateTask) {
                Properties taskProps = new Properties();
                taskProps.put("BUSINESSSTORE_ID", businessStoreId);
                taskProps.put("CUSTOMER_ID", customerId);
                taskProps.put("Command", RetryCommands.REMOVE_APPLICATION_RETRY_PO);
                taskProps.put("ADDED_TIME", System.currentTimeMillis());
                // The delay is given in seconds. startAsyncTaskWithDelay turns it into an absolute
                // run time in milliseconds.
                int retryTimeinSecs = (new GoogleApiRetryHandler()).getAppRemovalRetryDelay();
                this.startAsyncTaskWithDelay(taskProps, RetryCommands.REMOVE_APPLICATION_RETRY_PO, retryTimeinSecs);

                // add task execution to bs params
                MDBusinessStoreUtil.addOrUpdateBusinessStoreParam(RetryCommands.REMOVE_APPLICATION_RETRY_PO, Boolean.toString(true), businessStoreId);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in initiateUninstallationTask", ex);
        }
    }

    /**
     * This is true only for a profile-owner device paired with a store app. Any lookup failure
     * returns false.
     */
    public Boolean isDeviceApplicableForUninstallRetry(Long resourceId, Long collectionId) {
        Boolean allowUninstallTask = false;
        try {
            if (ManagedDeviceHandler.getInstance().isProfileOwner(resourceId) && AppsUtil.getInstance().isStoreApp(collectionId)) {
                allowUninstallTask = true;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in isDeviceApplicableForUninstallRetry", ex);
        }
        return allowUninstallTask;
    }

    private Boolean validateUninstallationTaskExecution(Long businessStoreId) {
        Boolean allowUninstallTask = false;
        try {
            // The null check skips the param lookup when the customer has no AFW business store.
            if ((businessStoreId != null) && MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AFWAppRemovalRetryInPO")) {
                Boolean isTaskRuninng = this.checkIfUninstallationTaskExists(businessStoreId);
                if (!isTaskRuninng) {
                    allowUninstallTask = true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in validateUninstallationTaskExecution", ex);
        }
        return allowUninstallTask;
    }

    private Boolean checkIfUninstallationTaskExists(Long businessStoreId) {
        String isExistsStr = MDBusinessStoreUtil.getBusinessStoreParamValue(RetryCommands.REMOVE_APPLICATION_RETRY_PO, businessStoreId);
        // Any non-empty stored value counts as a pending retry, whatever its text. The initiator
        // stores "true".
        return (!MDMStringUtils.isEmpty(isExistsStr)) ? Boolean.TRUE : Boolean.FALSE;
    }

    private void handleRemoveAppsRetryRequest(Properties props) {
        // The scheduled properties become the queue payload. postDataToQueue then sets CUSTOMER_ID
        // and Command on it.
        JSONObject queueData = IdpsUtil.convertPropertiesToJSONObject(props);
        Long customerId = Long.parseLong(props.get("CUSTOMER_ID").toString());
        PlayEMMQueueHandler queueHandler = new PlayEMMQueueHandler();
        queueHandler.postDataToQueue(customerId, (String) props.get("Command"), queueData);
    }

    private void startAsyncTaskWithDelay(Properties taskProps, String taskName, int delaySeconds) {
        logger.log(Level.INFO, "Going to start asyc task for command {0} with delay {1}", new Object[]{taskName, delaySeconds});
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", taskName);
        // Multiplying by 1000L keeps the arithmetic in long. A 30-second delay schedules the run
        // at the current time plus 30000 ms.
        taskInfoMap.put("schedulerTime", System.currentTimeMillis() + (delaySeconds * 1000L));
        taskInfoMap.put("poolName", "mdmPool");
        // The class named here is this one, which is how the delayed run gets its taskProps back
        // in executeTask.
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay("com.me.mdm.server.apps.android.afw.task.AFWRetryTask", taskInfoMap, taskProps);
    }


    public class RetryCommands {

        /**
         * One string serves as the task name, the business-store param key and the queue command.
         * It also equals the first case in PlayEMMQueueProcessor, so a change here must be matched
         * there.
         */
        public static final String REMOVE_APPLICATION_RETRY_PO = "RemoveApplicationRetryInPO";
    }

}
