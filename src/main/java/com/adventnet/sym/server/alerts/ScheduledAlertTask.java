package com.adventnet.sym.server.alerts;

import com.me.devicemanagement.framework.server.alerts.DCAlertHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of every alert schedule (SchedulerUtil.addNotificationScheduler, the patch download
 * failure alert): it reads the schedule's inputs (ALERT_NAME, LAST_ALERT_TIME and the id the alert
 * is about, under the alert's parameter name), hands them with the schedule's id and operation type
 * to the alert's handler (named in alert-handlers.properties beside this class), and keeps what the
 * handler returns (such as the new LAST_ALERT_TIME) as the schedule's inputs for its next run.
 */
public class ScheduledAlertTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("AlertsLogger");

    private static final String HANDLERS_FILE = "alert-handlers.properties";

    private static Properties handlers = null;

    private static synchronized Properties handlers() {
        if (handlers == null) {
            Properties props = new Properties();
            try (InputStream in = ScheduledAlertTask.class.getResourceAsStream(HANDLERS_FILE)) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Unable to read " + HANDLERS_FILE, ex);
            }
            handlers = props;
        }
        return handlers;
    }

    @Override
    public void executeTask(Properties taskProps) {
        Long schedulerClassID = Long.valueOf(String.valueOf(taskProps.get("schedulerClassID")));
        String alertName = ApiFactoryProvider.getSchedulerAPI().getScheduleSpecificInputValue(schedulerClassID, "ALERT_NAME");
        String handlerClass = alertName == null ? null : handlers().getProperty(alertName);
        if (handlerClass == null) {
            LOGGER.log(Level.WARNING, "No handler for the alert {0} of schedule {1}", new Object[]{alertName, schedulerClassID});
            return;
        }
        try {
            Properties alertParams = new Properties();
            alertParams.put("ALERT_NAME", alertName);
            put(alertParams, "LAST_ALERT_TIME", ApiFactoryProvider.getSchedulerAPI().getScheduleSpecificInputValue(schedulerClassID, "LAST_ALERT_TIME"));
            String paramName = new AlertsUtil().getAlertParamNameforParamID(alertName);
            if (paramName != null) {
                put(alertParams, paramName, ApiFactoryProvider.getSchedulerAPI().getScheduleSpecificInputValue(schedulerClassID, paramName));
            }
            alertParams.put("schedulerClassID", schedulerClassID);
            if (taskProps.get("operationType") != null) {
                alertParams.put("operationType", Integer.valueOf(String.valueOf(taskProps.get("operationType")).trim()));
            }
            DCAlertHandler handler = (DCAlertHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
            Hashtable result = handler.handleAlert(alertParams);
            // A handler that ended its alert has removed the schedule; there is nothing to keep then.
            if (result != null && ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassID) != null) {
                for (Object entry : result.entrySet()) {
                    Map.Entry input = (Map.Entry) entry;
                    ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(schedulerClassID, String.valueOf(input.getKey()), String.valueOf(input.getValue()));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while running the alert " + alertName + " of schedule " + schedulerClassID, ex);
        }
    }

    private static void put(Properties props, String key, String value) {
        if (value != null) {
            props.put(key, value);
        }
    }
}
