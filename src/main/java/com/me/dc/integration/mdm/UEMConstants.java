package com.me.dc.integration.mdm;

/**
 * Values shared by the modern (MDM-based) management of computers. The platform types are the MDM
 * platform types that the MDM side sends as uemPlatformType (Apple 1, Windows 3); the request types
 * tell the modern management API queue what a queued file holds.
 */
public class UEMConstants {

    public static final int MODERN_MGMT_MAC = 1;
    public static final int MODERN_MGMT_WINDOWS = 3;

    public static final int SCHEDULE_OS_UPDATE_REQUEST = 1;
    public static final int OS_UPDATE_STATUS_REQUEST = 2;
}
