/*
 * Delivers push notifications through Firebase Cloud Messaging, either on the caller's thread via
 * notify or deferred through the scheduler via notifyAsync. notifyAsync stores the notification in
 * task properties, and executeTask reads it back from them. Both paths end in
 * sendNotificationToDevices. That method asks the subclass for device tokens and ids, has the
 * subclass build the multicast message, and sends it with project credentials decrypted from the
 * native access layer. It then hands the three outcome lists to the subclass callbacks. Subclasses
 * supply the platform-specific message, device lists, task name and result handling.
 */
package com.me.devicemanagement.onpremise.server.pushnotification.notifiers;

import com.google.firebase.messaging.MulticastMessage;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fcm.FCMNotificationUtils;
import com.me.devicemanagement.framework.server.pushnotification.notification.Notification;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.winaccess.WinAccessProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class FCMNotifier implements Notifier, SchedulerExecutionInterface {

    public Logger logger = Logger.getLogger("PushNotificationLogger");
    /**
     * Key under which notifyAsync stores the Notification and executeTask reads it back, so both
     * must use the same value.
     */
    public String NOTIFICATION_TASK_PROP_KEY = "NOTIFICATION_FOR_TASK";

    @Override
    public void notify(Notification notification) throws Exception {
        sendNotificationToDevices(notification);
    }

    @Override
    public void notifyAsync(Notification notification) throws Exception {
        HashMap<String, Object> taskInfoMap = new HashMap<>();
        taskInfoMap.put("taskName", getAsyncTaskName());
        // The current time in milliseconds is passed as the scheduled time, so the task is due at
        // once.
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        Properties taskProps = new Properties();
        taskProps.put(NOTIFICATION_TASK_PROP_KEY, notification);
        logger.log(Level.INFO, "Notify Async initiated for android devices");
        // Passes the concrete subclass's class name rather than FCMNotifier's, so the queued task
        // is tied to the platform notifier that made the call.
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(this.getClass().getName(), taskInfoMap, taskProps);
    }

    @Override
    public void executeTask(Properties props) {
        // The cast depends on notifyAsync having put a Notification under this key.
        Notification notification = (Notification) props.get(NOTIFICATION_TASK_PROP_KEY);
        logger.log(Level.INFO, "Notification fetched from task properties and initiated FCM notification for android devices");
        sendNotificationToDevices(notification);
    }

    public abstract MulticastMessage buildFCMNotificationMessage(Notification notification, List<String> deviceTokens);

    public void sendNotificationToDevices(Notification notification) {
        try {
            ArrayList<String> deviceTokens = getDeviceTokens(notification);
            ArrayList<Long> deviceIds = getDeviceIds(notification);
            // A null or empty token list sends nothing and triggers no result callbacks.
            if (deviceTokens != null && deviceTokens.size() > 0) {
                FCMNotificationUtils fcmNotificationUtils = new FCMNotificationUtils(ProductUrlLoader.getInstance().getValue("productcode"), getFcmProjectDetails());
                MulticastMessage multicastNotificationMessage = buildFCMNotificationMessage(notification, deviceTokens);
                // Tokens and ids are passed as parallel lists. The returned map carries the
                // success, failure and re-register lists that processResult reads.
                HashMap result = fcmNotificationUtils.sendNotificationToApp(multicastNotificationMessage, deviceIds, deviceTokens);
                processResult(result);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "[FCMNotifier] Exception while sending notification to FCM:", e);
        }
    }

    /**
     * Fetches the encrypted FCM project details for the current product code from the native
     * layer, decrypts them and parses the result as JSON. Returns null when the product code is
     * missing or any step throws.
     */
    private JSONObject getFcmProjectDetails() {
        try {
            String productCode = ProductUrlLoader.getInstance().getValue("productcode");
            if (productCode != null) {
                logger.log(Level.FINE, "[FCMNotifier] The product code for which FCM key is fetched: {0}", new Object[]{productCode});
                String encryptedFcmProjectDetails = WinAccessProvider.getWinAccessAPI().nativeGetFCMProjectDetails(productCode);
                String fcmProjectDetails = com.me.devicemanagement.onpremise.winaccess.WinAccessProvider.getInstance().getDecryptedString(encryptedFcmProjectDetails, null, null);
                return new JSONObject(fcmProjectDetails);
            } else {
                logger.log(Level.WARNING, "[FCMNotifier] ProductUrlLoader returned null for 'productcode' in getFcmProjectDetails method");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "[FCMNotifier] Exception while fetching FCM project Details from DC Native:", e);
        }
        return null;
    }

    @Override
    public void processResult(HashMap results) {
        // Each list is read under a fixed key, and its callback runs only if the list is
        // non-empty. For example, with 3 successes, 0 failures and 1 unregistered token, only
        // onNotificationSuccess and onReRegisterDevice run.
        ArrayList<String> success = (ArrayList<String>) results.get("NotificationSuccessList");
        ArrayList<String> failure = (ArrayList<String>) results.get("NotificationFailureList");
        ArrayList<String> notRegistered = (ArrayList<String>) results.get("NotificationReRegisterList");
        if (success.size() > 0) {
            onNotificationSuccess(success);
        }
        if (failure.size() > 0) {
            onNotificationFailed(failure);
        }
        if (notRegistered.size() > 0) {
            onReRegisterDevice(notRegistered);
        }
    }

    public abstract String getAsyncTaskName();

    public abstract ArrayList<String> getDeviceTokens(Notification notification);

    public abstract ArrayList<Long> getDeviceIds(Notification notification);

    public abstract void onNotificationSuccess(ArrayList<String> successDevices);

    public abstract void onNotificationFailed(ArrayList<String> failureDevices);

    public abstract void onReRegisterDevice(ArrayList<String> reRegisterDevices);
}
