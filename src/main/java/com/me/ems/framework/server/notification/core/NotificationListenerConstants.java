/*
 * Holds the user-parameter key suffix for per-notification last-shown times.
 */
package com.me.ems.framework.server.notification.core;

public class NotificationListenerConstants {
    public static final String LAST_SHOWN_TIME_SUFFIX = ".lastShownTime";

    private NotificationListenerConstants() {

    }
}
