package com.me.mdm.server.notification.pushnotification;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends a notification of the MDM agent app to devices through one push service. The message is built first
 * ({@link #buildMessage(JSONObject)}), then pushed to the devices' tokens; the service's answer (the lists
 * NotificationSuccessList, NotificationFailureList and NotificationReRegisterList of resource ids) is acted on
 * by {@link #processNotificationResult(HashMap, long)}.
 */
public abstract class AppNotificationProcessor {

    protected Logger logger = Logger.getLogger("MDMAppNotificationLogger");

    public abstract void buildMessage(JSONObject messageJSON);

    /**
     * Pushes the built message to the devices, given as resource id to token, and answers the result lists.
     */
    public abstract HashMap pushMessageNotification(HashMap notificationMap);

    /**
     * Asks the devices, whose tokens the service no longer knows, to register their token again.
     */
    public abstract void reRegisterNotificationList(List<Long> resourceList);

    /**
     * Handles the devices the message could not be sent to.
     */
    public abstract void failureNotificationList(List<Long> resourceList);

    /**
     * Acts on the result of sending the message: the failed devices and those to register again are handed to
     * their handlers.
     */
    public void processNotificationResult(HashMap result, long messageId) {
        if (result == null) {
            return;
        }
        List<Long> success = (List<Long>) result.get("NotificationSuccessList");
        List<Long> failure = (List<Long>) result.get("NotificationFailureList");
        List<Long> reRegister = (List<Long>) result.get("NotificationReRegisterList");
        this.logger.log(Level.INFO, "Message {0}: sent to {1}, failed for {2}, to re-register {3}", new Object[]{messageId, success, failure, reRegister});
        if (failure != null && !failure.isEmpty()) {
            this.failureNotificationList(failure);
        }
        if (reRegister != null && !reRegister.isEmpty()) {
            this.reRegisterNotificationList(reRegister);
        }
    }
}
