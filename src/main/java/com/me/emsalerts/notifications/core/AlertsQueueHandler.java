/*
 * Sends alerts off the caller's thread, one at a time in the order they are queued. For each alert
 * it checks that the technician has the event switched on for the customer, mails it to the e-mail
 * recipients and logs, rather than sends, the SMS users. Failures are logged and never reach the
 * caller.
 */
package com.me.emsalerts.notifications.core;

import com.me.emsalerts.notifications.core.handlers.EmailAlertsHandler;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends alerts one after another off the caller's thread: each alert goes out through each medium its event
 * is switched on for the technician and customer. The e-mail medium mails the alert; the server has no SMS
 * or push gateway of its own, so alerts for those are logged.
 */
public class AlertsQueueHandler {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    /**
     * One worker thread keeps alerts strictly ordered. As a daemon thread it does not hold the JVM
     * open, so queued alerts may be dropped at shutdown.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "EMSAlertsQueue");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Returns at once; the Future is ignored, and failures are handled inside process.
     */
    public void addToAlertsQueue(AlertDetails alertDetails) {
        queue.submit(() -> process(alertDetails));
    }

    void process(AlertDetails alertDetails) {
        try {
            TemplatesUtil templatesUtil = new TemplatesUtil();
            // An event not in the technician's enabled list for the customer ends processing
            // before any medium is tried.
            if (!templatesUtil.getAlertsEnabledEventList(alertDetails.customerID, alertDetails.technicianID).contains(alertDetails.eventCode)) {
                LOGGER.log(Level.FINE, "Alerts of event {0} are off for user {1}", new Object[]{alertDetails.eventCode, alertDetails.technicianID});
                return;
            }
            Long eventID = templatesUtil.getEventIDForCode(alertDetails.eventCode);
            Long emailMediumID = templatesUtil.getMediumIdByName("EMAIL");
            EmailAlertsHandler emailAlertsHandler = new EmailAlertsHandler();
            String recipients = emailAlertsHandler.getRecipients(eventID, emailMediumID, alertDetails.customerID, alertDetails.technicianID);
            // An empty recipient list skips mailing without error.
            if (!recipients.isEmpty()) {
                // The medium is set on the shared alert object before constructAlertData receives
                // it, so the data is built for e-mail.
                alertDetails.mediumID = emailMediumID;
                HashMap<String, Object> response = emailAlertsHandler.sendAlert(recipients, emailAlertsHandler.constructAlertData(alertDetails));
                LOGGER.log(Level.INFO, "Alert of event {0} mailed: {1}", new Object[]{alertDetails.eventCode, response.get("status")});
            }
            // The SMS recipients are read only to be logged; no message is sent for them.
            String smsUsers = templatesUtil.getSMSUserIDForEvent(alertDetails.customerID, alertDetails.technicianID, java.util.Collections.singletonList(eventID));
            if (!smsUsers.isEmpty()) {
                LOGGER.log(Level.INFO, "Alert of event {0} for SMS users {1} not sent: no SMS gateway is set", new Object[]{alertDetails.eventCode, smsUsers});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to send the alert of event " + alertDetails.eventCode, ex);
        }
    }
}
