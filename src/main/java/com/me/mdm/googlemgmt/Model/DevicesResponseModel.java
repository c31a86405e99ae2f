/*
 * Wraps the device list response given at construction and exposes it through a single getter,
 * with no setter, copy or check.
 */
package com.me.mdm.googlemgmt.Model;

import com.google.api.services.androidmanagement.v1.model.ListDevicesResponse;

public class DevicesResponseModel {

    ListDevicesResponse androidMgmtDevices;

    public DevicesResponseModel(ListDevicesResponse amDevices) {
        this.androidMgmtDevices=amDevices;
    }

    public ListDevicesResponse getAndroidMgmtDevices() {
        return androidMgmtDevices;
    }
}
