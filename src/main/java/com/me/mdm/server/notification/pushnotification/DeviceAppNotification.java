package com.me.mdm.server.notification.pushnotification;

import com.adventnet.i18n.I18N;

import org.json.JSONObject;

/**
 * A notification the MDM agent app shows on the device. Message type 1 names its title and text by message
 * keys (I18N_TITLE, I18N_MESSAGE), the app showing them in the device's language; type 2 carries them as
 * text (TITLE, BODY); type 3 is silent. The custom payload reaches the app with it.
 */
public class DeviceAppNotification {

    private final int messageType;

    private final int notificationCategory;

    private final JSONObject customPayload;

    private String i18nTitle;

    private String i18nMessage;

    private String title;

    private String body;

    public DeviceAppNotification(int messageType, int notificationCategory, JSONObject customPayload) {
        this.messageType = messageType;
        this.notificationCategory = notificationCategory;
        this.customPayload = customPayload == null ? new JSONObject() : customPayload;
    }

    public void setI18nTitle(String i18nTitle) {
        this.i18nTitle = i18nTitle;
    }

    public void setI18nMessage(String i18nMessage) {
        this.i18nMessage = i18nMessage;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getNotificationCategory() {
        return notificationCategory;
    }

    /**
     * The message as the push notification processors build it: MESSAGE_TYPE, NOTIFICATION_CATEGORY, the
     * title and text (a message-key notification also carries its text in the server's language as BODY)
     * and the custom payload as AppNotificationMessageCustomDetails.
     */
    public JSONObject toJSON() throws Exception {
        JSONObject message = new JSONObject();
        message.put("MESSAGE_TYPE", messageType);
        message.put("NOTIFICATION_CATEGORY", notificationCategory);
        if (i18nTitle != null) {
            message.put("I18N_TITLE", i18nTitle);
        }
        if (i18nMessage != null) {
            message.put("I18N_MESSAGE", i18nMessage);
        }
        String text = body != null ? body : (i18nMessage != null ? I18N.getMsg(i18nMessage) : "");
        message.put("BODY", text);
        String heading = title != null ? title : (i18nTitle != null ? I18N.getMsg(i18nTitle) : "");
        message.put("TITLE", heading);
        message.put("AppNotificationMessageCustomDetails", customPayload);
        return message;
    }
}
