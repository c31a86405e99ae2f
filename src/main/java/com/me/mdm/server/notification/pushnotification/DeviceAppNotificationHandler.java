/*
 * Sends one notification of the agent app to the devices of a resource list. The non-empty tokens
 * of the notification type are gathered for each device. The message and one row for each device
 * holding a token are stored before anything is pushed, so the push result can be recorded against
 * the stored message id. A processor is chosen on each call: the configured push service when it
 * allows use, else FCM. The processor builds, pushes and records the message, and the method
 * answers the devices in its success list.
 */
package com.me.mdm.server.notification.pushnotification;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.ios.pushNotification.FCMIOSPushNotificationProcessor;
import com.me.mdm.server.notification.PushNotificationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends notifications of the MDM agent app to devices. The message is kept (AppNotificationMessage, and for
 * each device it goes to, DeviceAppNotification) and pushed to the devices' tokens of the notification type:
 * through the product's push notification service (the PNSService named by MDM_PNS_SERVICE_CLASS) where it
 * may be used, else through FCM.
 */
public class DeviceAppNotificationHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppNotificationLogger");

    /**
     * Created lazily by getInstance; the handler keeps no other state, so one shared instance
     * serves every caller.
     */
    private static DeviceAppNotificationHandler handler = null;

    /**
     * Synchronized so that two threads calling it first at the same moment cannot create two
     * instances.
     */
    public static synchronized DeviceAppNotificationHandler getInstance() {
        if (handler == null) {
            handler = new DeviceAppNotificationHandler();
        }
        return handler;
    }

    /**
     * Sends the notification to those of the devices that have a token of the notification type. Answers the
     * devices it was sent to; a failure is logged and answers none.
     */
    public List addPushNotification(List resourceList, int notificationType, DeviceAppNotification notification, Long customerId) {
        List sentDevices = new ArrayList();
        try {
            // Keyed by resource id, so a device that turns up in more than one inner map of the
            // notification details keeps the last non-empty token seen.
            HashMap<Long, String> tokens = new HashMap<>();
            for (Map<Long, String> deviceTokens : PushNotificationHandler.getNotificationDetails(resourceList, notificationType).values()) {
                for (Map.Entry<Long, String> token : deviceTokens.entrySet()) {
                    // Null and empty tokens are dropped, so such a device gets no stored row and
                    // no push.
                    if (token.getValue() != null && !token.getValue().isEmpty()) {
                        tokens.put(token.getKey(), token.getValue());
                    }
                }
            }
            // With no usable token, nothing is stored or pushed and the empty list is answered.
            if (tokens.isEmpty()) {
                LOGGER.log(Level.INFO, "No device of {0} has a token of notification type {1}", new Object[]{resourceList, notificationType});
                return sentDevices;
            }
            JSONObject message = notification.toJSON();
            // Stored before the push so that messageId exists for processNotificationResult; the
            // device rows cover only devices with tokens.
            long messageId = addMessage(message, new ArrayList<>(tokens.keySet()), customerId);
            AppNotificationProcessor processor = getProcessor();
            // buildMessage must come before pushMessageNotification, since the processor pushes
            // the message it has built.
            processor.buildMessage(message);
            HashMap result = processor.pushMessageNotification(tokens);
            // Given the result even when it is null, together with the stored message id.
            processor.processNotificationResult(result, messageId);
            // Only the NotificationSuccessList entry counts toward the answer; a failure after the
            // rows were stored leaves them in place and answers an empty list.
            if (result != null && result.get("NotificationSuccessList") != null) {
                sentDevices.addAll((List) result.get("NotificationSuccessList"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while sending the app notification to " + resourceList, ex);
        }
        return sentDevices;
    }

    private AppNotificationProcessor getProcessor() {
        PNSService pnsService = (PNSService) MDMApiFactoryProvider.getImplClassInstance("MDM_PNS_SERVICE_CLASS");
        // A null factory instance, or a service that refuses use, falls back to FCM.
        if (pnsService != null && pnsService.isServiceAllowed()) {
            return pnsService.getProcessor();
        }
        // A new processor on each call, as each processor handles one message.
        return new FCMIOSPushNotificationProcessor();
    }

    private long addMessage(JSONObject message, List<Long> resourceIds, Long customerId) throws Exception {
        DataObject messageDO = MDMUtil.getPersistence().constructDataObject();
        Row messageRow = new Row("AppNotificationMessage");
        // getInt throws when MESSAGE_TYPE is missing; the caller's catch then logs it and nothing
        // is pushed.
        messageRow.set("MESSAGE_TYPE", message.getInt("MESSAGE_TYPE"));
        messageRow.set("MESSAGE_DATA", message.toString());
        messageRow.set("CUSTOMER_ID", customerId);
        messageRow.set("ADDED_TIME", System.currentTimeMillis());
        messageDO.addRow(messageRow);
        MDMUtil.getPersistence().add(messageDO);
        // Read only after the add, since the generated MESSAGE_ID is set on the row when it is
        // added.
        long messageId = (Long) messageRow.get("MESSAGE_ID");
        DataObject devicesDO = MDMUtil.getPersistence().constructDataObject();
        for (Long resourceId : resourceIds) {
            Row deviceRow = new Row("DeviceAppNotification");
            deviceRow.set("MESSAGE_ID", messageId);
            deviceRow.set("RESOURCE_ID", resourceId);
            devicesDO.addRow(deviceRow);
        }
        // All device rows go in one add, under the message's id.
        MDMUtil.getPersistence().add(devicesDO);
        return messageId;
    }
}
