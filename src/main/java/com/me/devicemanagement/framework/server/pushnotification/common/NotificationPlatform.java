package com.me.devicemanagement.framework.server.pushnotification.common;

/**
 * The platform of a device registered for push notifications (a browser is WEB), stored by its code.
 */
public enum NotificationPlatform {
    ANDROID(0), IOS(1), WEB(2);

    private final int code;

    NotificationPlatform(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static NotificationPlatform fromCode(int code) {
        return code == 0 ? ANDROID : code == 2 ? WEB : IOS;
    }
}
