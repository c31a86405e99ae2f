/*
 * Records a device deletion batch: IDs of removed devices go in a set, and the error for each
 * device that stayed is keyed by its ID. A repeated removed ID keeps one entry, and a repeated
 * failure keeps the later error.
 */
package com.me.mdm.googlemgmt.Model;

import com.google.api.client.googleapis.json.GoogleJsonError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DevicesDeletionStatusModel {

    Set<String> removedDevicesList = new HashSet<>();
    Map<String, GoogleJsonError> persistDevicesList = new HashMap<>();

    public DevicesDeletionStatusModel() {
    }

    /**
     * Declared as a raw Set, so callers need a cast or an unchecked conversion to treat the
     * elements as strings.
     */
    public Set getRemovedDevicesList() {
        return removedDevicesList;
    }

    public Map<String, GoogleJsonError> getPersistDevicesList() {
        return persistDevicesList;
    }

    public void addPersistDevicesList(String deviceID, GoogleJsonError errorDetails) {
        this.persistDevicesList.put(deviceID, errorDetails);
    }

    public void addRemovedDevicesList(String deviceID) {
        this.removedDevicesList.add(deviceID);
    }

}
