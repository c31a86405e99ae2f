/*
 * Sends app messages to iOS devices through the platform's bulk push API. buildMessage must run
 * first: it stores the payload builders in instance fields, and pushMessageNotification then sends
 * that payload to every device token in its map. The returned map lists all resource ids under
 * either a success key or, if anything throws, a failure key.
 */
package com.me.mdm.onpremise.api.rtcp.pns;

import com.me.ems.onpremise.server.api.v1.service.PNSIntegrationService;
import com.me.mdm.server.notification.pushnotification.AppNotificationProcessor;
import com.zohocorp.onpremise.rtcplatform.api.NotificationPayloadBuilder;
import com.zohocorp.onpremise.rtcplatform.api.PushNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class IOSPushNotificationProcessor extends AppNotificationProcessor {

    /**
     * Null until buildMessage runs, and replaced on each call, so every send uses the most
     * recently built message.
     */
    private NotificationPayloadBuilder payloadBuilder;
    private NotificationPayloadBuilder.IOS iosPayloadBuilder;

    @Override
    public HashMap pushMessageNotification(HashMap notificationMap){

        HashMap successMap = new HashMap();
        try {
            // Tokens come from values() and resource ids from keySet() of the same unmodified
            // HashMap, so they line up by position: {101=tokA, 102=tokB} gives [tokA, tokB] and
            // [101, 102].
            List<String> deviceToken = new ArrayList<>(notificationMap.values());
            List<Long> resourceList = new ArrayList<>(notificationMap.keySet());

            logger.log(Level.INFO, "RTCP PNS : Going to send message to resourceId:{0}", new Object[]{resourceList});

            // All tokens go in one request with the production config. Once the call returns
            // without throwing, every resource is reported as a success.
            String reqId = PNSIntegrationService.getPushNotification().sendBulkNotification(deviceToken, "com.manageengine.mdm.iosagent", PushNotification.NotificationConfig.PRD, payloadBuilder);
            logger.log(Level.INFO, "RTCP PNS : Notification Sent : reqId :: {0} ; resourceList :: {1}", new Object[]{reqId, resourceList});

            successMap.put("NotificationSuccessList", resourceList);

        }
        catch(Exception e){
            // Any exception in the try block, including one thrown while copying the map, reports
            // every key as failed.
            HashMap failureMap = new HashMap();
            failureMap.put("NotificationFailureList", new ArrayList<>(notificationMap.keySet()));

            return failureMap;
        }


        return successMap;
    }

    @Override
    public void buildMessage(JSONObject messageObject){

        // Type 1 uses localization keys, type 2 a plain title, and any other value only the body.
        // A missing MESSAGE_TYPE or BODY makes get throw.
        int messageType = (int)messageObject.get("MESSAGE_TYPE");
        String msg= (String) messageObject.get("BODY");
        payloadBuilder = new NotificationPayloadBuilder(msg);
        iosPayloadBuilder = payloadBuilder.new IOS();

        HashMap additionalInfo = new HashMap();

        if(messageType == 1){
            ArrayList<String> i18TitleValues = new ArrayList<>();
            String i18NTitle = (String) messageObject.get("I18N_TITLE");
            i18TitleValues.add(i18NTitle);
            iosPayloadBuilder.setI18nAlertTitle("title_loc_key", i18TitleValues);

            ArrayList<String> i18NMessageValues = new ArrayList<>();
            String i18NMessage = (String) messageObject.get("I18N_MESSAGE");
            i18NMessageValues.add(i18NMessage);
            iosPayloadBuilder.setI18nMessage("body_loc_key", i18NMessageValues);

            // opt returns null for an absent key, so the argument entries are added only when
            // present.
            if(messageObject.opt("I18N_TITLE_ARGS") != null) {
                additionalInfo.put("title_loc_args", (String) messageObject.get("I18N_TITLE_ARGS"));
            }
            if(messageObject.opt("I18N_MESSAGE_ARGS") != null){
                additionalInfo.put("body_loc_args", (String) messageObject.get("I18N_MESSAGE_ARGS"));
            }
        } else if(messageType == 2) {
            iosPayloadBuilder.setAlertTitle(messageObject.getString("TITLE"));
        }
        JSONObject customDataObject = messageObject.optJSONObject("AppNotificationMessageCustomDetails");
        // The additionalInfo map, including any localization args from above, reaches the payload
        // whenever it holds any entry.
        if(customDataObject != null){
            // The custom details are sent as one JSON string under the "payload" key.
            additionalInfo.put("payload", customDataObject.toString());
        }
        if(!additionalInfo.isEmpty()){
            payloadBuilder.setAdditionalInfo(additionalInfo);
        }
        // Applied to every message type, not only to localized ones.
        iosPayloadBuilder.setMutableContent();
        logger.log(Level.INFO, "RTCP PNS : Message body build done");
    }

    /**
     * Intentionally empty, so these callbacks do nothing for iOS.
     */
    @Override
    public void reRegisterNotificationList(List<Long> list) {
    }

    @Override
    public void failureNotificationList(List<Long> list) {
    }

}
