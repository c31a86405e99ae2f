/*
 * JSON key names read from each preference entry: its event code, notify-all flag, notify-all
 * medium list and per-medium preference object.
 */
package com.me.mdm.server.pushnotification;

public class PushNotificationConstants {

    public static class PreferenceConstants {
        public static final String EVENT_CODE = "eventCode";
        public static final String IS_NOTIFY_ALL = "isNotifyAll";
        public static final String NOTIFY_ALL_MEDIUM = "notifyAllMedium";
        public static final String MEDIUM_PREFERENCE = "mediumPreference";
    }
}
