package com.me.devicemanagement.framework.server.pushnotification.notification;

import com.me.devicemanagement.framework.server.pushnotification.common.NotificationPlatform;
import com.me.devicemanagement.framework.server.pushnotification.common.NotificationPriority;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A push notification to a set of devices: what it shows (NotificationInfo), how urgent it is, when
 * it was made, and the devices (id and push token) it goes to, by platform. The platforms are those of
 * the devices added, in the order first added.
 */
public class Notification implements Serializable {

    private final NotificationInfo info;
    private final NotificationPriority priority;
    private final long time;
    private final Set<NotificationPlatform> platforms = new LinkedHashSet<>();
    private final ArrayList<Long> androidDeviceIds = new ArrayList<>();
    private final ArrayList<String> androidDeviceTokens = new ArrayList<>();
    private final ArrayList<Long> iosDeviceIds = new ArrayList<>();
    private final ArrayList<String> iosDeviceTokens = new ArrayList<>();

    /** A notification made now; a null priority is NORMAL. */
    public Notification(NotificationInfo info, NotificationPriority priority) {
        this.info = info;
        this.priority = priority == null ? NotificationPriority.NORMAL : priority;
        this.time = System.currentTimeMillis();
    }

    /** Sends the notification to the device too. A browser (WEB) has no push token list; it is only counted as a platform. */
    public Notification addDevice(NotificationPlatform platform, Long deviceId, String deviceToken) {
        platforms.add(platform);
        if (platform == NotificationPlatform.ANDROID) {
            androidDeviceIds.add(deviceId);
            androidDeviceTokens.add(deviceToken);
        } else if (platform == NotificationPlatform.IOS) {
            iosDeviceIds.add(deviceId);
            iosDeviceTokens.add(deviceToken);
        }
        return this;
    }

    public NotificationInfo getInfo() {
        return info;
    }

    public NotificationPriority getPriority() {
        return priority;
    }

    /** When the notification was made, in ms. */
    public long getTime() {
        return time;
    }

    public ArrayList<NotificationPlatform> getPlatforms() {
        return new ArrayList<>(platforms);
    }

    public ArrayList<String> getAndroidDeviceTokens() {
        return androidDeviceTokens;
    }

    public ArrayList<Long> getAndroidDeviceIds() {
        return androidDeviceIds;
    }

    public ArrayList<String> getIOSDeviceTokens() {
        return iosDeviceTokens;
    }

    public ArrayList<Long> getIOSDeviceIds() {
        return iosDeviceIds;
    }
}
