/*
 * Polls registered handlers for request status changes. Handlers are added to a static set through
 * registerStatusUpdateImpl. scheduleTask creates the IntegratedAppRequestStatusUpdator schedule
 * once, naming this class. executeTask then walks the set and calls updateRequestStatus on each
 * handler, so a handler registered after a run is picked up on the next one.
 */
package com.me.integration.sdp.software.schedulers;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.integration.common.logger.UEMSIntegLoggerConstants;
import com.me.integration.common.logger.UEMSIntegrationLoggerUtil;
import com.me.integration.sdp.software.SDPRequestStatusHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class ApprovalStatusUpdateScheduler implements SchedulerExecutionInterface {

    private static final UEMSIntegrationLoggerUtil sdpLogger = UEMSIntegrationLoggerUtil.getSDPLogger(UEMSIntegLoggerConstants.SDP_APPROVALSTATUSUPDATESCHEDULER);

    // Registered handlers whose request status is updated on every run of this task
    private static final Set<SDPRequestStatusHandler> implClasses = new HashSet<>();

    @Override
    public void executeTask(final Properties props) {
        // Let every registered handler update its request status.
        for (SDPRequestStatusHandler requestStatusUpdator : implClasses) {
            // An unchecked exception from one handler is logged and the remaining handlers are
            // still polled for this run.
            try {
                requestStatusUpdator.updateRequestStatus();
            } catch (RuntimeException ex) {
                sdpLogger.log(Level.SEVERE, "Caught exception while updating request status for {0}. Error - {1}", new Object[]{requestStatusUpdator, ex.getMessage()});
            }
        }
    }

    /**
     * Creation is attempted only when no schedule of this name exists, and an existing one is left
     * exactly as it is, enabled or not. Any exception, including one from the existence check, is
     * logged and not thrown, so callers cannot tell whether creation failed.
     */
    public static void scheduleTask() {
        try {
            final String schedulerName = "IntegratedAppRequestStatusUpdator";
            // Unlike PendingDataPostScheduler, an existing schedule is not switched back on here.
            if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(schedulerName)) {
                sdpLogger.log(Level.INFO, "Polling Task is already Created. So Returning");
                return;
            }

            final String operationTypeStr = String.valueOf(70);
            final String workflowName = "RequestStatusUpdatorTask";
            final String workEngineId = "DesktopCentral";
            final HashMap<String, Object> schedulerProps = new HashMap<String, Object>();
            schedulerProps.put("workEngineId", workEngineId);
            schedulerProps.put("operationType", operationTypeStr);
            schedulerProps.put("workflowName", workflowName);
            schedulerProps.put("schedulerName", schedulerName);
            schedulerProps.put("taskName", "IntegApplnApprovalStatus");
            // className points the schedule at this class, which implements the scheduler
            // execution interface through executeTask.
            schedulerProps.put("className", ApprovalStatusUpdateScheduler.class.getName());
            schedulerProps.put("description", "To Fetch and Update Request Status from Integrated Appln");
            schedulerProps.put("schType", "Hourly");
            schedulerProps.put("timePeriod", "1");
            schedulerProps.put("unitOfTime", "minutes");

            final Long taskId = ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            // The log records the creation time in epoch milliseconds along with the task id that
            // createScheduler returned.
            sdpLogger.log(Level.INFO, "Successfully added ApprovalStatus Scheduler at time {0} with operationType {1} and task_id {2}", new Object[]{System.currentTimeMillis(), operationTypeStr, taskId});
        }catch (Exception ex) {
            sdpLogger.log(Level.SEVERE, "Caught exception  while creating {0} scheduler. Error - {1}", new Object[]{"IntegratedAppRequestStatusUpdator", ex.getMessage()});
        }
    }

    /**
     * Registers a handler whose request status is updated by this scheduler
     *
     * @param requestStatusUpdator
     */
    public static void registerStatusUpdateImpl(final SDPRequestStatusHandler requestStatusUpdator) {
        // Handlers stay registered for the life of the class, since nothing here removes them.
        // Registering an equal handler again leaves a single entry in the set.
        implClasses.add(requestStatusUpdator);
        sdpLogger.log(Level.INFO, "Request Status Updator Handlers - {0}", implClasses);
    }
}
