/*
 * Gathers the outcome of a batch of device calls into two maps keyed by device ID. One holds
 * errors for devices that failed and the other holds the returned Device objects for those that
 * succeeded. The getters return the live maps, so callers see later additions.
 */
package com.me.mdm.googlemgmt.Model;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.services.androidmanagement.v1.model.Device;
import com.me.mdm.googlemgmt.Utils.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

public class DevicesAPIResponseStatusModel {

    Map<String, GoogleJsonError> failedDevicesList = new HashMap<>();

    Map<String, Device> updatedAMDevicesList = new HashMap<>();


    public DevicesAPIResponseStatusModel() {

    }

    public Map<String, GoogleJsonError> getFailedDevicesList() {
        return failedDevicesList;
    }

    public Map<String, Device> getUpdatedAMDevicesList() {
        return updatedAMDevicesList;
    }

    public void addUpdatedAMDevicesList(Device updatedDevice) {
        // Keys the device by the ID that DeviceUtil extracts from its resource name, while failed
        // entries use the ID the caller passes. A second device with the same ID replaces the
        // first.
        this.updatedAMDevicesList.put(DeviceUtil.getInstance().getDeviceID(updatedDevice.getName()), updatedDevice);
    }

    public void addFailedDevicesList(String deviceID, GoogleJsonError errorDetails) {
        this.failedDevicesList.put(deviceID, errorDetails);
    }
}
