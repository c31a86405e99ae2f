/*
 * Both send methods pass the users through getDevices, which checks in turn that push
 * notifications are enabled (the inherited isPushNotificationEnabled), that the users have
 * registered devices, and that a notification service is set. If any check fails it logs why and
 * yields null. A non-null device list goes, with the notification, to the service from
 * ApiFactoryProvider.getNotificationService(). The single instance is made lazily under the class
 * lock.
 */
package com.me.devicemanagement.framework.server.pushnotification;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.pushnotification.device.DeviceTableHandler;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomNotificationPayload;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends push notifications to the mobile devices the users registered, through the push notification
 * service (PushNotificationAPI); the users to notify are kept as in com.me.dc.pushnotification.core.
 */
public class PushNotificationUtil extends com.me.dc.pushnotification.core.PushNotificationUtil {

    private static final Logger LOGGER = Logger.getLogger("PushNotificationLogger");
    private static PushNotificationUtil pushNotificationUtil = null;

    public static synchronized PushNotificationUtil getInstance() {
        if (pushNotificationUtil == null) {
            pushNotificationUtil = new PushNotificationUtil();
        }
        return pushNotificationUtil;
    }

    /**
     * Null means nothing is to be sent. An empty or null user list with notifications enabled gets
     * an empty list from DeviceTableHandler, so it is logged as having no registered device.
     */
    private List<Long> getDevices(List<Long> userIDs) throws Exception {
        if (!isPushNotificationEnabled()) {
            LOGGER.log(Level.INFO, "Push notifications are not enabled; nothing is sent to users {0}", userIDs);
            return null;
        }
        List<Long> deviceIDs = new DeviceTableHandler().getDeviceIdsForUsers(userIDs);
        if (deviceIDs.isEmpty()) {
            LOGGER.log(Level.INFO, "No device is registered for users {0}", userIDs);
            return null;
        }
        // Checked last, so a missing service is reported only when there are devices to send to.
        if (ApiFactoryProvider.getNotificationService() == null) {
            LOGGER.log(Level.WARNING, "No push notification service is set; nothing is sent to users {0}", userIDs);
            return null;
        }
        return deviceIDs;
    }

    /** Sends the message ({"title", "message"}) with the custom payload to the users' devices. */
    public void sendPushNotification(List<Long> userIDs, JSONObject message, JSONObject customPayload) throws Exception {
        // A null list ends the send without an exception, so callers cannot tell from the call
        // that nothing went out.
        List<Long> deviceIDs = getDevices(userIDs);
        if (deviceIDs != null) {
            ApiFactoryProvider.getNotificationService().sendPushNotification(deviceIDs, message, customPayload);
        }
    }

    /** Sends the notification to the users' devices. */
    public void sendPushNotificationWithCustomPayload(List<Long> userIDs, CustomNotificationPayload customNotificationPayload) throws Exception {
        List<Long> deviceIDs = getDevices(userIDs);
        if (deviceIDs != null) {
            ApiFactoryProvider.getNotificationService().sendPushNotificationWithCustomPayload(deviceIDs, customNotificationPayload);
        }
    }
}
