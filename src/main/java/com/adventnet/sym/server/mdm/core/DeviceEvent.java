package com.adventnet.sym.server.mdm.core;

import com.me.mdm.server.notification.NotificationHandler;

import java.util.Collections;

import org.json.JSONObject;

/**
 * What the managed-device listeners are told about one device: its resource, customer, UDID,
 * platform, enrollment request and further details (resourceJSON, e.g. MANAGED_USER_ID).
 */
public class DeviceEvent {

    public Long resourceID = null;
    public Long customerID = null;
    public String udid = null;
    public int platformType = 0;
    public Long enrollmentRequestId = null;
    public JSONObject resourceJSON = null;

    public DeviceEvent() {
    }

    public DeviceEvent(Long resourceID, Long customerID) {
        this.resourceID = resourceID;
        this.customerID = customerID;
    }

    /** Wakes the device through the push service of the given notification type, so it fetches its commands. */
    public void wakeUpDevice(int notificationType) {
        NotificationHandler.getInstance().SendNotification(Collections.singletonList(this.resourceID), notificationType);
    }
}
