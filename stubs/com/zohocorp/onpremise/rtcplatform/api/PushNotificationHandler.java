// Stand-in for the maker's real-time push platform client; the platform itself (a service that commands devices) is not reachable here: told when the platform reports a device token expired.
package com.zohocorp.onpremise.rtcplatform.api;

public abstract class PushNotificationHandler {

    public abstract void handleExpiredIOSToken(String rtid, String notificationId, String iOSConfigType);

    public abstract void handleExpiredAndroidToken(String rtid, String notificationId, String androidType);
}
