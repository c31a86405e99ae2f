package com.me.devicemanagement.framework.server.pushnotification.common;

/**
 * How urgently a push notification is delivered: HIGH wakes the device at once, NORMAL may wait.
 */
public enum NotificationPriority {
    NORMAL, HIGH
}
