package com.me.mdm.server.apps.appupdatepolicy.crud;

/**
 * The times of day of app update windows. A window time (DeploymentWindowTemplate
 * WINDOW_START_TIME, WINDOW_END_TIME) holds the time of day as hours * 100 + minutes (930 is
 * 09:30); its slot time is the same time as HH:mm text.
 */
public class AppUpdatePolicySchedulerHandler {

    /**
     * The slot time (HH:mm) of the window time (hours * 100 + minutes, as text).
     */
    public static String getSlotTimeFromWindowStartTime(String windowTime) {
        int time = Integer.parseInt(windowTime.trim());
        return String.format("%02d:%02d", time / 100, time % 100);
    }

    /**
     * The minutes after midnight of the slot time (HH:mm).
     */
    public static Long convertTimeToMinutes(String slotTime) {
        String[] parts = slotTime.trim().split(":");
        return Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1]);
    }
}
