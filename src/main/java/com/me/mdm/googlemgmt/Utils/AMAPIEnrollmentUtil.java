package com.me.mdm.googlemgmt.Utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.androidmanagement.v1.model.Device;

/**
 * Reads what the Android Management API tells of an enrolled device: the data the server put in
 * the enrollment token it enrolled with, and how it is managed.
 */
public class AMAPIEnrollmentUtil {

    /** The JSON text (e.g. a device's enrollment token data) as the model class; unknown keys are skipped. */
    public <T> T parseJSONString(String json, Class<T> modelClass) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(json, modelClass);
    }

    /**
     * The device's provisioning mode: 1 fully managed (device owner), 2 a work profile on a
     * company owned device, 3 a work profile on a personal device; 0 when the API does not say.
     */
    public int getEnrollmentType(Device device) {
        if ("DEVICE_OWNER".equals(device.getManagementMode())) {
            return 1;
        }
        if ("PROFILE_OWNER".equals(device.getManagementMode())) {
            return "COMPANY_OWNED".equals(device.getOwnership()) ? 2 : 3;
        }
        return 0;
    }
}
