/*
 * Holds the names of two patch queue operations for a device, one for scheduling an OS update and
 * one for getting OS update status.
 */
package com.me.mdm.uem;

public class UemQueueConstants {
    private UemQueueConstants(){

    }

    public static class Patch {
        public static final String SCHEDULE_OS_UPDATE = "scheduleOsUpdateForDevice";
        public static final String OS_UPDATE_STATUS = "getOsUpdateStatusForDevice";
        private Patch(){

        }
    }
}
