/*
 * Immutable value holding one OS update request for a single device; the scheduler reads its
 * public fields directly.
 */
package com.me.mdm.uem.mac.os;

public class MacPatchOsSchedule {
    /**
     * Key for finding the stored schedule row, and the last segment of the command UUID.
     */
    public final String name;
    public final long deviceId;
    public final long expiryTime;
    public final String productKey;
    public final String productVersion;
    public final int installAction;

    public MacPatchOsSchedule(String name, long deviceId, long expiryTime, String productKey, String productVersion, int installAction) {
        this.name = name;
        this.deviceId = deviceId;
        this.expiryTime = expiryTime;
        this.productKey = productKey;
        this.productVersion = productVersion;
        this.installAction = installAction;
    }
}
