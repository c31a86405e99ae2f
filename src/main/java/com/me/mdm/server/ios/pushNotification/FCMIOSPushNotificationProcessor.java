/*
 * Sends one push notification to a group of iOS devices through Firebase Cloud Messaging.
 * buildMessage stores the request JSON in a field. pushMessageNotification later reads that field,
 * turns it into an APNs-configured multicast message via buildIOSNotificationMessage, and hands it
 * to FCMNotificationUtils together with the resource ids and device tokens. Of the two hooks that
 * take lists of resource ids, one logs and adds a re-register command, and the other only logs.
 */
package com.me.mdm.server.ios.pushNotification;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.google.firebase.messaging.ApnsConfig;
import com.google.firebase.messaging.Aps;
import com.google.firebase.messaging.ApsAlert;
import com.google.firebase.messaging.MulticastMessage;
import com.me.devicemanagement.framework.server.fcm.FCMNotificationUtils;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.notification.pushnotification.AppNotificationProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class FCMIOSPushNotificationProcessor extends AppNotificationProcessor {

    /**
     * Holds the request from buildMessage until pushMessageNotification runs. If buildMessage was
     * never called it is null, getInt then throws inside the try, and every resource is reported
     * as failed.
     */
    private JSONObject messageJSON;
    /**
     * Overwritten by each buildIOSNotificationMessage call and read right after by
     * pushMessageNotification, so it only holds the message of the latest build.
     */
    protected MulticastMessage iosFCMNotificationMessage;

    @Override
    public void buildMessage(JSONObject responseJSON) {
        this.messageJSON = responseJSON;
    }

    @Override
    public void reRegisterNotificationList(List<Long> resourceList) {
        logger.log(Level.INFO, "Adding Re fetch notification for resource:{0}", new Object[]{resourceList});
        // The resource list and the constant are passed unchanged to the repository, which adds a
        // re-register command for those resources.
        DeviceCommandRepository.getInstance().addGCMReRegisterCommand(resourceList, 2);
    }

    @Override
    public void failureNotificationList(List<Long> resourceList) {
        // Only logs; unlike reRegisterNotificationList, no command is added here.
        logger.log(Level.INFO, "Failed notification for resources:{0}", new Object[]{resourceList});
    }

    public void buildIOSNotificationMessage(JSONObject messageJSON,List<String> registrationList){
        ApsAlert.Builder apsBuilder = ApsAlert.builder();
        // getInt throws a JSONException when MESSAGE_TYPE is missing or not numeric; when called
        // from pushMessageNotification this ends in the failure map.
        int messageType = messageJSON.getInt("MESSAGE_TYPE");
        if(messageType == 3) {
            // set content available key only for silent notification
            ApnsConfig apnsConfig = ApnsConfig.builder().setAps(Aps.builder().setContentAvailable(true).build()).build();
            // A silent message carries only content-available, with no alert, badge or data keys.
            iosFCMNotificationMessage = MulticastMessage.builder().setApnsConfig(apnsConfig).addAllTokens(registrationList).build();
        }
        else {
            // type 1 carries localization keys, other types carry plain title and body
            if(messageType == 1) {
                // get throws if a key is absent and the cast throws if the value is not a string,
                // so I18N_TITLE and I18N_MESSAGE are required for type 1, while the two argument
                // arrays are optional.
                apsBuilder.setTitleLocalizationKey((String)messageJSON.get("I18N_TITLE"));
                apsBuilder.setLocalizationKey((String)messageJSON.get("I18N_MESSAGE"));
                if(messageJSON.optJSONArray("I18N_TITLE_ARGS") != null) {
                    List args = JSONUtil.convertJSONArrayToList(messageJSON.getJSONArray("I18N_TITLE_ARGS"));
                    apsBuilder.addAllTitleLocArgs(args);
                }
                if(messageJSON.optJSONArray("I18N_MESSAGE_ARGS") != null) {
                    List args = JSONUtil.convertJSONArrayToList(messageJSON.getJSONArray("I18N_MESSAGE_ARGS"));
                    apsBuilder.addAllLocalizationArgs(args);
                }
            }
            else {
                apsBuilder.setTitle((String)messageJSON.get("TITLE"));
                apsBuilder.setBody((String)messageJSON.get("BODY"));
            }
            // Both alert branches share this APNs block, with the badge set to 0 and
            // mutable-content turned on.
            ApnsConfig apnsConfig = ApnsConfig.builder().setAps(Aps.builder().setAlert(apsBuilder.build()).setBadge(0).setMutableContent(true).build()).build();
            // The data map gets "time" as the current epoch milliseconds in decimal text, and
            // "payload" as the custom details serialized to JSON text.
            JSONObject customDataObject = messageJSON.optJSONObject("AppNotificationMessageCustomDetails");
            // With no custom details the payload key is still sent, holding the text {}.
            if (customDataObject == null) {
                customDataObject = new JSONObject();
            }
            // all custom details are sent as json inside the payload key
            iosFCMNotificationMessage = MulticastMessage.builder().setApnsConfig(apnsConfig).addAllTokens(registrationList).putData("time",Long.toString(System.currentTimeMillis())).putData("payload", customDataObject.toString()).build();
        }
    }

    @Override
    public HashMap pushMessageNotification(HashMap notificationMap) {
        try {
            // values() and keySet() of an unmodified HashMap iterate entries in the same order, so
            // the token at index i belongs to the resource id at index i; keys are resource ids
            // and values are tokens.
            List<String> deviceTokens =new ArrayList<>(notificationMap.values());
            List<Long> resourceList =new ArrayList<>(notificationMap.keySet());
            logger.log(Level.INFO, "Going to send message to resourceId:{0}", new Object[]{resourceList});
            // Project details are fetched before the message is built, and both happen inside the
            // try, so a failure in either is handled the same way.
            JSONObject googleServiceJSON = MDMApiFactoryProvider.getSecureKeyProviderAPI().getFCMProjectDetails(101);
            buildIOSNotificationMessage(messageJSON, deviceTokens);
            FCMNotificationUtils fcmNotificationUtils = new FCMNotificationUtils("FCM_IOS",googleServiceJSON);
            // The result map from FCMNotificationUtils is returned as is.
            return fcmNotificationUtils.sendNotificationToApp(iosFCMNotificationMessage,resourceList,deviceTokens);
        } catch (Exception e) {
            // Any exception from the lookup, the build or the send marks every resource in the
            // request as failed. For example, a map {5=tokA, 9=tokB} yields
            // NotificationFailureList [5, 9], in the map's key order.
            HashMap failureMap =new HashMap();
            failureMap.put("NotificationFailureList", new ArrayList<>(notificationMap.keySet()));
            return failureMap;
        }
    }
}
