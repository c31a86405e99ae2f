/*
 * Made only through Builder, whose chained setters are copied into final fields by build().
 * getMessageObject gives the {"title","message"} form that
 * PushNotificationUtil.sendPushNotification takes. getPayload gives the CustomPayload for the app.
 */
package com.me.devicemanagement.framework.server.pushnotification.message;

import org.json.JSONObject;

/**
 * A push notification: the title and message the device shows and the custom payload the mobile app reads.
 */
public class CustomNotificationPayload {

    private final String title;
    private final String message;
    private final CustomPayload payload;

    private CustomNotificationPayload(Builder builder) {
        this.title = builder.title;
        this.message = builder.message;
        this.payload = builder.payload;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public CustomPayload getPayload() {
        return payload;
    }

    /** The notification text as {"title", "message"}. */
    public JSONObject getMessageObject() {
        JSONObject json = new JSONObject();
        // A null title or message becomes an empty string so both keys are always present, since
        // JSONObject.put with a null value leaves the key out.
        json.put("title", title == null ? "" : title);
        json.put("message", message == null ? "" : message);
        return json;
    }

    public static class Builder {
        private String title;
        private String message;
        private CustomPayload payload;

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withPayload(CustomPayload payload) {
            this.payload = payload;
            return this;
        }

        /**
         * build() checks nothing: any field never set stays null, so a notification without a
         * payload is allowed.
         */
        public CustomNotificationPayload build() {
            return new CustomNotificationPayload(this);
        }
    }
}
