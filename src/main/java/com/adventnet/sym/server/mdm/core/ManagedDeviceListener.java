package com.adventnet.sym.server.mdm.core;

import java.util.logging.Logger;

/**
 * A listener of managed-device events, registered with ManagedDeviceHandler.addManagedDeviceListener.
 * Each event method does nothing unless the listener overrides it. The process...Asynchronously
 * methods of ManagedDeviceEventQueueProcessor run the queued form of an event.
 */
public abstract class ManagedDeviceListener implements ManagedDeviceEventQueueProcessor {

    public static final Logger mdmlogger = Logger.getLogger("MDMEnrollment");

    public void devicePreRegister(DeviceEvent deviceEvent) {
    }

    public void deviceRegistered(DeviceEvent deviceEvent) {
    }

    public void deviceManaged(DeviceEvent deviceEvent) {
    }

    public void devicePreDelete(DeviceEvent deviceEvent) {
    }

    public void deviceDeleted(DeviceEvent deviceEvent) {
    }

    public void deviceUnmanaged(DeviceEvent deviceEvent) {
    }

    public void deviceDetailChanged(DeviceEvent deviceEvent) {
    }

    public void deviceDeprovisioned(DeviceEvent deviceEvent) {
    }

    public void devicePreUserAssigned(DeviceEvent deviceEvent) {
    }

    public void userAssigned(DeviceEvent deviceEvent) {
    }

    public void devicePostScan(DeviceEvent deviceEvent) {
    }
}
