package com.me.mdm.server.command.kiosk;

/**
 * Kiosk states of a device (DeviceKioskStateInfo.CURRENT_KIOSK_STATE). A device without a state row
 * is not in kiosk.
 */
public class KioskPauseResumeManager {

    /** The kiosk profile is applied and the device runs in kiosk. */
    public static final int IN_KIOSK = 1;

    /** Kiosk is applied but paused on the device. */
    public static final int KIOSK_PAUSED = 2;

    /** The device is not in kiosk. */
    public static final int NOT_IN_KIOSK = 3;
}
