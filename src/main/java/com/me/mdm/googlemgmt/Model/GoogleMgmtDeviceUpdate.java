/*
 * Carries one device update: the device object stored as the inherited request model, plus an
 * update mask and a fields string. The device ID is derived from the Device's resource name
 * through DeviceUtil.
 */
package com.me.mdm.googlemgmt.Model;

import com.google.api.services.androidmanagement.v1.model.Device;
import com.me.mdm.googlemgmt.Utils.DeviceUtil;

public class GoogleMgmtDeviceUpdate extends GoogleMgmtRequestModel {

    private String updateMask;
    private String fields;

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getUpdateMask() {
        return updateMask;
    }

    public void setUpdateMask(String updateMask) {
        this.updateMask = updateMask;
    }

    /**
     * Returns the stored request model as an Object, so callers must cast it to Device themselves.
     */
    public Object getDevice() {
        return this.getRequestModel();
    }

    /**
     * Returns an empty string rather than null when the request model is not a Device, including
     * when it is null, because instanceof is false for null.
     */
    public String getDeviceID() {
        if (requestModel instanceof Device) {
            return DeviceUtil.getInstance().getDeviceID(((Device) this.requestModel).getName());
        }
        return "";
    }

    /**
     * Applies the same derivation to a passed object and ignores this instance's own request
     * model.
     */
    public String getDeviceID(Object requestModel) {
        if (requestModel instanceof Device) {
            return DeviceUtil.getInstance().getDeviceID(((Device) requestModel).getName());
        }
        return "";
    }
}
