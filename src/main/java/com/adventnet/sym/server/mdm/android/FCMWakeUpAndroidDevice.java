/*
 * Wakes Android devices by sending one high-priority Firebase Cloud Messaging data message to the
 * push tokens of the given resource IDs, then reports how each resource fared. wakeUpDevices looks
 * up tokens through getRegistrationList, which also drops resources without a token from the
 * caller's list. It then builds the message with buildNotificationMessage and sends it through
 * FCMNotificationUtils. Whether the send succeeds or throws, its finally block packs the success,
 * failure, complete and re-register lists into one map and passes it to printWakeUpLogs and the
 * inherited processWakeUpResults. reRegisterPushNotificationToken queues a device command for
 * resources that FCM reports as not registered.
 */
package com.adventnet.sym.server.mdm.android;

import com.adventnet.sym.server.mdm.command.AndroidCommandRepository;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.google.firebase.ErrorCode;
import com.google.firebase.messaging.AndroidConfig;
import com.google.firebase.messaging.FirebaseMessagingException;
import com.google.firebase.messaging.MessagingErrorCode;
import com.google.firebase.messaging.MulticastMessage;
import com.me.devicemanagement.framework.server.fcm.FCMNotificationUtils;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.notification.PushNotificationHandler;
import com.me.mdm.server.notification.WakeUpProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FCMWakeUpAndroidDevice extends WakeUpProcessor {
    String COLLAPSE_KEY = "dc_mdm_android";
    String gcmWakeupTimestamp = "WakeupTimestamp";
    Logger logger = Logger.getLogger("MDMLogger");
    private static FCMWakeUpAndroidDevice wakedevice = null;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static FCMWakeUpAndroidDevice getInstance() {
        if (wakedevice == null) {
            wakedevice = new FCMWakeUpAndroidDevice();
        }
        return wakedevice;
    }

    /**
     * Returns a map from each non-empty push token to a map of resource ID to UDID. Every token
     * key points to the same shared map, so it holds the pairs for all resources that have a
     * token. As a side effect it removes token-less resources from the caller's resourceList. Any
     * exception is logged and rethrown as a RuntimeException.
     */
    private Map<String, Map<Long, String>> getRegistrationList(List resourceList, int notificationType) {
        Map<String, Map<Long, String>> devTokDevIdenMap = new HashMap<>();
        Map<Long, String> resIdUdidMap = new HashMap<>();
        List<Long> resourcesWithoutCommDetails = new ArrayList<>();
        try {
            Map<String, Map<Long, String>> notificationDetailsMap = PushNotificationHandler.getNotificationDetails(resourceList, notificationType);
            if (notificationDetailsMap != null && !notificationDetailsMap.isEmpty()) {
                for (Map.Entry<String, Map<Long, String>> notificationMap : notificationDetailsMap.entrySet()) {
                    String udid = notificationMap.getKey();
                    Map<Long, String> resIdNotifTokensMap = notificationMap.getValue();
                    for (Map.Entry<Long, String> resIdNotifTokenMap : resIdNotifTokensMap.entrySet()) {
                        Long resId = resIdNotifTokenMap.getKey();
                        String notifToken = resIdNotifTokenMap.getValue();
                        // A resource whose token is empty gets no entry and is later removed from
                        // resourceList, so the send step never sees it.
                        if (MDMStringUtils.isEmpty(notifToken)) {
                            resourcesWithoutCommDetails.add(resId);
                            continue;
                        }
                        resIdUdidMap.put(resId, udid);
                        devTokDevIdenMap.put(notifToken, resIdUdidMap); // device token->resourceID, UDID
                    }
                }
                logger.log(Level.SEVERE, "Resources with no communicaiton details {0}", resourcesWithoutCommDetails);
                // Removal happens only when details were returned. If the lookup gives null or an
                // empty map, resourceList is left as it was.
                resourceList.removeAll(resourcesWithoutCommDetails);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting registration list", ex);
            throw new RuntimeException(ex);
        }
        return devTokDevIdenMap;
    }

    /**
     * The collapse key lets a newer wake-up replace one that is still pending. Direct-boot
     * delivery lets the message arrive before the device is unlocked. The data field carries the
     * current time in milliseconds as a string.
     */
    private MulticastMessage buildNotificationMessage(List<String> registrationList) {
        //Creating androidConfig
        AndroidConfig androidConfig = AndroidConfig.builder()
                .setCollapseKey(COLLAPSE_KEY)
                .setDirectBootOk(true)
                .setPriority(AndroidConfig.Priority.HIGH)
                .build();
        //Creating multicastMessage
        MulticastMessage messagePayload = MulticastMessage.builder()
                .putData(gcmWakeupTimestamp, String.valueOf(System.currentTimeMillis()))
                .addAllTokens(registrationList)
                .setAndroidConfig(androidConfig)
                .build();
        return messagePayload;
    }

    @Override
    public HashMap wakeUpDevices(List resourceList, int notificationType) {
        // Sets the inherited platform field before any result is processed.
        this.platform = 2;
        HashMap retHash = new HashMap();
        List notificationSuccessList = new ArrayList();
        List notificationFailureList = new ArrayList();
        // Copied before getRegistrationList mutates resourceList, so the complete list still holds
        // resources that had no token. The catch blocks use this copy to mark every resource as
        // failed.
        List notificationCompleteList = new ArrayList(resourceList);
        List reRegisterList = new ArrayList();
        Map<Long, String> resIdUdidMap = new HashMap<>();
        // Error value passed on with the results: it starts at 2, becomes 1 on an IOException or
        // any other non-Firebase exception, and stays 2 after a FirebaseMessagingException.
        int er = 2;
        try {
            Map<String, Map<Long, String>> regListDevIdenMap = this.getRegistrationList(resourceList, notificationType);
            List<String> registrationList = new ArrayList<>(regListDevIdenMap.keySet());
            for (String regId : registrationList) {
                // Every token points to the same map, so merging them gives one resource-to-UDID
                // map for the logs and for result processing.
                resIdUdidMap.putAll(regListDevIdenMap.get(regId));
            }
            if (!registrationList.isEmpty()) {
                MulticastMessage notificationMessage = this.buildNotificationMessage(registrationList);
                // Loads the FCM project credentials that FCMNotificationUtils uses to send.
                // Failures here reach the IOException or generic catch.
                JSONObject googleServiceJSON = MDMApiFactoryProvider.getSecureKeyProviderAPI().getFCMProjectDetails(201);
                FCMNotificationUtils fcmNotificationUtils = new FCMNotificationUtils("FCM_ANDROID", googleServiceJSON);
                HashMap result = fcmNotificationUtils.sendNotificationToApp(notificationMessage, resourceList, registrationList);
                if (result != null) {
                    // The result is expected to hold the success, failure and re-register lists
                    // under these keys, and they replace the empty defaults.
                    logger.log(Level.INFO, "FCM wakeup sent Result to wake up android device is : {0}, Success Count {1} and Failure Count {2}", new Object[]{result.toString(), ((List) result.get("NotificationSuccessList")).size(), ((List) result.get("NotificationFailureList")).size()});
                    notificationSuccessList = (List) result.get("NotificationSuccessList");
                    notificationFailureList = (List) result.get("NotificationFailureList");
                    reRegisterList = (List) result.get("NotificationReRegisterList");
                    // Runs only when the send returned a result, clearing the FCM reachability
                    // warnings.
                    this.hideGCMUnreachableMessageBox();
                } else {
                    logger.log(Level.WARNING, "Result for wakeup null");
                }
            } else {
                logger.log(Level.INFO, "RegistrationList Empty.");
            }
        } catch (FirebaseMessagingException e) {
            if (e.getMessagingErrorCode() == MessagingErrorCode.INTERNAL) {
                notificationSuccessList = new ArrayList();
                notificationFailureList = new ArrayList(notificationCompleteList);
                logger.log(Level.SEVERE, "An Unknown internal server error occurred", e);
            }
            if (e.getMessagingErrorCode() == MessagingErrorCode.UNAVAILABLE) {
                notificationSuccessList = new ArrayList();
                notificationFailureList = new ArrayList(notificationCompleteList);
                logger.log(Level.SEVERE, "Cloud Messaging service is temporarily unavailable.", e);
            }
            if (e.getErrorCode() == ErrorCode.UNKNOWN) {
                notificationSuccessList = new ArrayList();
                notificationFailureList = new ArrayList(notificationCompleteList);
                logger.log(Level.SEVERE, "Connection reset exception while trying to access FCM Endpoint", e);
            }
        } catch (IOException e) {
            er = 1;
            notificationSuccessList = new ArrayList();
            notificationFailureList = new ArrayList(notificationCompleteList);
            logger.log(Level.SEVERE, "Invalid FCM project's private key", e);
        } catch (Exception e) {
            er = 1;
            notificationSuccessList = new ArrayList();
            notificationFailureList = new ArrayList(notificationCompleteList);
            logger.log(Level.SEVERE, "Exception while initializing the firebase app", e);
        } finally {
            Map notificationData = new HashMap();
            notificationData.put("NotificationSuccessList", notificationSuccessList);
            notificationData.put("NotificationFailureList", notificationFailureList);
            notificationData.put("NotificationCompleteList", notificationCompleteList);
            notificationData.put("NotificationReRegisterList", reRegisterList);
            notificationData.put("NotificationError", er);
            notificationData.put("NotificationType", notificationType);
            notificationData.put("NotificationDeviceIdentifiers", resIdUdidMap);
            this.printWakeUpLogs(notificationData);
            this.processWakeUpResults(notificationData);
        }
        // Results reach the rest of the system through processWakeUpResults. The returned map is
        // always empty.
        return retHash;
    }

    /**
     * Logs each outcome list with the same resource-to-UDID map. The error value, as a string,
     * goes with the failure and re-register lists, and the success list gets null instead.
     */
    private void printWakeUpLogs(Map notificationData) {
        String er = String.valueOf(notificationData.get("NotificationError"));
        Integer notificationType = (Integer) notificationData.get("NotificationType");
        Map<Long, String> resIdUdidMap = (Map<Long, String>) notificationData.get("NotificationDeviceIdentifiers");
        printWakeUpLog((List) notificationData.get("NotificationSuccessList"), resIdUdidMap, notificationType, "SUCCESS", null);
        printWakeUpLog((List) notificationData.get("NotificationFailureList"), resIdUdidMap, notificationType, "FAILURE", er);
        printWakeUpLog((List) notificationData.get("NotificationReRegisterList"), resIdUdidMap, notificationType, "RE_REGR", er);
    }

    @Override
    protected void reRegisterPushNotificationToken(List reRegResourceList, int notificationType) {
        logger.log(Level.INFO, "FCM returned NotRegister for the resource ID {0}", reRegResourceList);
        ArrayList<Integer> androidPushNotification = new ArrayList<Integer>();
        androidPushNotification.add(2);
        androidPushNotification.add(201);
        if (androidPushNotification.contains(notificationType)) {
            new AndroidCommandRepository(reRegResourceList).addDeviceCommand("ReregisterNotificationToken", 1);
        }
    }

    /**
     * Hides three GCM warnings, the port or domain block, proxy authentication failure and wake-up
     * failure messages, after a send returns a result.
     */
    public void hideGCMUnreachableMessageBox() {
        MessageProvider.getInstance().hideMessage("GCM_PORT_OR_DOMAIN_BLOCK");
        MessageProvider.getInstance().hideMessage("GCM_URL_PROXY_AUTH_FAILED");
        MessageProvider.getInstance().hideMessage("GCM_WAKEUP_FAILED_CONTACT_SUPPORT");
    }
}
