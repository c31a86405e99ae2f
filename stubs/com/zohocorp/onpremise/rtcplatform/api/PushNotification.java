// Stand-in for the maker's real-time push platform client; the platform itself (a service that commands devices) is not reachable here: sends notifications to devices through the platform.
package com.zohocorp.onpremise.rtcplatform.api;

import java.util.List;

public class PushNotification {

    /** Which Apple push environment a notification goes to. */
    public enum NotificationConfig { PRD, DEV }

    private final RTCPConfig config;
    private PushNotificationHandler handler;

    public PushNotification(RTCPConfig config) {
        this.config = config;
    }

    public void registerPushNotificationHandler(PushNotificationHandler handler) {
        this.handler = handler;
    }

    public PushNotificationHandler getPushNotificationHandler() {
        return handler;
    }

    /** Sends the payload to every token; the platform is not reachable, so nothing is sent and it fails. */
    public String sendBulkNotification(List<String> deviceTokens, String bundleId, NotificationConfig notificationConfig, NotificationPayloadBuilder payload) throws RTCPException {
        throw new RTCPException("The push platform is not reachable from this server; " + deviceTokens.size() + " notification(s) not sent");
    }
}
