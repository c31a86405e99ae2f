/*
 * Carries a wipe request for one device: its ID, a reason message and a list of wipe flags, on top
 * of the shared request model fields. All three start null, and the setter stores the caller's
 * list without copying it.
 */
package com.me.mdm.googlemgmt.Model;

import java.util.List;

public class GoogleMgmtDeviceWipe extends GoogleMgmtRequestModel {

    private String deviceID;
    private String wipeReasonMessage;
    private List<String> wipeFlags;

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public List<String> getWipeFlags() {
        return wipeFlags;
    }

    public void setWipeFlags(List<String> wipeFlags) {
        this.wipeFlags = wipeFlags;
    }

    public String getWipeReasonMessage() {
        return wipeReasonMessage;
    }

    public void setWipeReasonMessage(String wipeReasonMessage) {
        this.wipeReasonMessage = wipeReasonMessage;
    }
}
