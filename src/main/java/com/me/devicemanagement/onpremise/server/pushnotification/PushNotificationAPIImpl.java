/*
 * Implements the framework's PushNotificationAPI for the on-premise server. Registration accepts
 * only a device with a non-blank token and copies the device's installation id into the response.
 * Unregistration only checks that a token is present. Both send methods build a NotificationInfo
 * and pass it to send, which reads the UserToNotificationDeviceRel rows of the given device ids
 * and collects each device's platform, id and token into one Notification. PushNotificationService
 * then delivers that Notification.
 */
package com.me.devicemanagement.onpremise.server.pushnotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationAPI;
import com.me.devicemanagement.framework.server.pushnotification.common.NotificationPlatform;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomNotificationPayload;
import com.me.devicemanagement.framework.server.pushnotification.notification.Notification;
import com.me.devicemanagement.framework.server.pushnotification.notification.NotificationInfo;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.v1.model.DeviceInfo;
import com.me.ems.framework.common.api.v1.model.RegistrationResponse;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The on-premise server's push notification channel (DM_PUSH_NOTIFICATION_API_CLASS): the mobile app's device
 * token is used with FCM as it is, so registering a device only takes its token (the framework keeps the device);
 * a notification goes to the registered devices (UserToNotificationDeviceRel) by their platform's token through
 * PushNotificationService.
 */
public class PushNotificationAPIImpl implements PushNotificationAPI {

    private static final Logger LOGGER = Logger.getLogger("PushNotificationLogger");

    /** A device with a token is taken; the response carries the device's installation id. */
    @Override
    public boolean handleRegistration(RegistrationResponse registrationResponse, DeviceInfo deviceInfo) throws Exception {
        // The token is trimmed first, so a token of only spaces is refused like a missing one; on
        // refusal the response is left untouched.
        if (deviceInfo == null || deviceInfo.getDeviceToken() == null || deviceInfo.getDeviceToken().trim().isEmpty()) {
            LOGGER.log(Level.WARNING, "A device without a token cannot be registered for push notifications");
            return false;
        }
        // The response must not be null here, or this line throws.
        registrationResponse.setInsid(deviceInfo.getInsid());
        return true;
    }

    /** Nothing is held outside the server for a device, so its unregistration always holds. */
    @Override
    public boolean handleUnRegistration(DeviceInfo deviceInfo) throws Exception {
        // Answers false for a null device or null token, but unlike registration an empty or blank
        // token still gives true.
        return deviceInfo != null && deviceInfo.getDeviceToken() != null;
    }

    @Override
    public void sendPushNotificationWithCustomPayload(List<Long> deviceIdList, CustomNotificationPayload customNotificationPayload) throws Exception {
        // Title and message come from the custom payload; when it has no inner payload, no custom
        // data is attached.
        NotificationInfo info = new NotificationInfo(customNotificationPayload.getTitle(), customNotificationPayload.getMessage(), null, null,
                customNotificationPayload.getPayload() == null ? null : customNotificationPayload.getPayload().toJSONObject());
        send(deviceIdList, info);
    }

    @Deprecated
    @Override
    public void sendPushNotification(List<Long> deviceIds, JSONObject payload, JSONObject customPayloads) throws Exception {
        // The payload must not be null; a missing "title" or "message" is passed on as null.
        send(deviceIds, new NotificationInfo(payload.optString("title", null), payload.optString("message", null), null, null, customPayloads));
    }

    private void send(List<Long> deviceIds, NotificationInfo info) throws Exception {
        // Ids with no row in UserToNotificationDeviceRel are dropped here, and the list itself
        // must not be null.
        DataObject devices = SyMUtil.getPersistence().get("UserToNotificationDeviceRel",
                new Criteria(Column.getColumn("UserToNotificationDeviceRel", "NOTIFICATION_DEVICE_ID"), deviceIds.toArray(), QueryConstants.IN));
        Notification notification = new Notification(info, null);
        for (Iterator rows = devices.getRows("UserToNotificationDeviceRel"); rows.hasNext(); ) {
            Row device = (Row) rows.next();
            // PLATFORM's numeric code is mapped to a NotificationPlatform, and the token is added
            // under that platform together with the device id.
            notification.addDevice(NotificationPlatform.fromCode(((Number) device.get("PLATFORM")).intValue()), (Long) device.get("NOTIFICATION_DEVICE_ID"), (String) device.get("DEVICE_TOKEN"));
        }
        LOGGER.log(Level.INFO, "Push notification to devices {0} on {1}", new Object[]{deviceIds, notification.getPlatforms()});
        // Called even when no row matched, with a notification that then holds no device.
        PushNotificationService.getInstance().pushNotify(notification);
    }
}
