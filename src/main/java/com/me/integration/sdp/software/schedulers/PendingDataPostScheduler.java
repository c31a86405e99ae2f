/*
 * Retries data posts that are still pending. Handlers register into this class's own static set.
 * scheduleTask creates the FailedDataPostToSDPRetryScheduler schedule or, if it already exists,
 * turns it back on. On each run executeTask looks up the pending count for each handler's task id
 * and passes it to that handler's resendPendingRequestToSDP. After all handlers have been tried,
 * it asks SDPSoftwareReqDBUtil to check whether the retry schedule should be disabled.
 */
package com.me.integration.sdp.software.schedulers;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.integration.common.logger.UEMSIntegLoggerConstants;
import com.me.integration.common.logger.UEMSIntegrationLoggerUtil;
import com.me.integration.factory.IntegrationAPIFactoryProvider;
import com.me.integration.sdp.software.SDPRequestStatusHandler;
import com.me.integration.sdp.software.SDPSoftwareReqDBUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class PendingDataPostScheduler implements SchedulerExecutionInterface {

    private static final UEMSIntegrationLoggerUtil sdpLogger = UEMSIntegrationLoggerUtil.getSDPLogger(UEMSIntegLoggerConstants.SDP_PENDINGDATAPOSTSCHEDULER);
    /**
     * Separate from the set in ApprovalStatusUpdateScheduler, so a handler takes part in retries
     * only if it registers here as well; an equal handler is kept once.
     */
    private static final Set<SDPRequestStatusHandler> implClasses = new HashSet<>();

    @Override
    public void executeTask(final Properties tasksProp) {
        for (final SDPRequestStatusHandler impl : implClasses) {
            // The pending count is looked up fresh for each handler's task id before its resend.
            // An unchecked exception from one handler is logged and the remaining handlers still
            // resend.
            try {
                impl.resendPendingRequestToSDP(getFailedReqIdsCount(impl.getTaskId()));
            } catch (RuntimeException ex) {
                sdpLogger.log(Level.SEVERE, "Caught exception while resending pending requests for {0}. Error - {1}", new Object[]{impl, ex.getMessage()});
            }
        }
        // The disable check runs only after every handler has had its turn, including ones that
        // threw, so it sees the state left by this run's resends. An exception from this call
        // itself is not caught in this method.
        final SDPSoftwareReqDBUtil sdpSoftwareReqDBUtil = IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil();
        sdpSoftwareReqDBUtil.checkAndDisableRetryScheduler();
    }

    /**
     * Registration is permanent for the life of the class; the log lists every handler currently
     * in the set.
     */
    public static void registerStatusUpdateImpl(final SDPRequestStatusHandler requestStatusUpdator) {
        implClasses.add(requestStatusUpdator);
        sdpLogger.log(Level.INFO, "Pending Data Post to SDP Registered Handlers - {0}", implClasses);
    }

    /**
     * Calling this again on an existing schedule enables it through setSchedulerState(true, ...)
     * and returns, so a schedule that was turned off is turned back on. Failures are logged and
     * swallowed.
     */
    public static void scheduleTask() {
        try {
            final String schedulerName = "FailedDataPostToSDPRetryScheduler";
            if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(schedulerName)) {
                sdpLogger.log(Level.INFO, "Scheduler - {0} is already created, so Enabling it", schedulerName);
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(true, schedulerName);
                return;
            }

            final String operationTypeStr = String.valueOf(70);
            final String workflowName = "PendingDataStatusTask";
            final String workEngineId = "DesktopCentral";
            final HashMap<String, Object> schedulerProps = new HashMap<String, Object>();
            schedulerProps.put("workEngineId", workEngineId);
            schedulerProps.put("operationType", operationTypeStr);
            schedulerProps.put("workflowName", workflowName);
            schedulerProps.put("schedulerName", schedulerName);
            schedulerProps.put("taskName", "FailedSDPDataRetry");
            // className names this class so that its executeTask is the code bound to the
            // schedule.
            schedulerProps.put("className", PendingDataPostScheduler.class.getName());
            schedulerProps.put("description", "To retry Failed Requests to Integrated Products");
            schedulerProps.put("schType", "Hourly");
            // The same properties as the approval schedule, except for the workflow and task names
            // and a period of "2" instead of "1".
            schedulerProps.put("timePeriod", "2");
            schedulerProps.put("unitOfTime", "minutes");

            // The returned task id is only logged; this class does not keep it.
            final Long taskId = ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            sdpLogger.log(Level.INFO, "Successfully added FailedSDPDataRetry at time {0} with operationType {1} and task_id {2}", new Object[]{System.currentTimeMillis(), operationTypeStr, taskId});
        }catch (Exception ex) {
            sdpLogger.log(Level.SEVERE, "Caught exception  while creating {0} scheduler. Error - {1}", new Object[]{"FailedDataPostToSDPRetryScheduler", ex.getMessage()});
        }
    }

    /**
     * The count is read from the database utility on each call, so nothing is cached between runs
     * or between handlers.
     */
    private static long getFailedReqIdsCount(int task_id) {
        final SDPSoftwareReqDBUtil sdpSoftwareReqDBUtil = IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil();
        return sdpSoftwareReqDBUtil.getPendingRequestCount(task_id);
    }
}
