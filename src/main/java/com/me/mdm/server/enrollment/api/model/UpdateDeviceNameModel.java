/*
 * Carries a device rename request, meaning a new name for a managed device, along with the
 * enrollment request id, the old name and a modified flag. The setters return this so calls can be
 * chained, and getAsJson turns the state into an upper-case keyed org.json object.
 */
package com.me.mdm.server.enrollment.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.Objects;

import org.json.JSONObject;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateDeviceNameModel extends BaseAPIModel {
    @JsonProperty("device_name")
    private String deviceName;
    @JsonProperty("managed_device_id")
    private Long managedDeviceId;

    private boolean isModified;
    private Long enrollReqId;
    private String oldDeviceName;

    /**
     * Returns this so that calls chain, for example new
     * UpdateDeviceNameModel().setDeviceName(name).setManagedDeviceId(id).setEnrollReqId(reqId).
     */
    public UpdateDeviceNameModel setDeviceName(String devicename) {
        this.deviceName = devicename;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public UpdateDeviceNameModel setManagedDeviceId(Long managedDeviceId) {
        this.managedDeviceId = managedDeviceId;
        return this;
    }

    public Long getManagedDeviceId() {
        return managedDeviceId;
    }

    public String getOldDeviceName() {
        return oldDeviceName;
    }

    public UpdateDeviceNameModel setOldDeviceName(String oldDeviceName) {
        this.oldDeviceName = oldDeviceName;
        return this;
    }

    public Long getEnrollReqId() {
        return enrollReqId;
    }

    public UpdateDeviceNameModel setEnrollReqId(Long enrollReqId) {
        this.enrollReqId = enrollReqId;
        return this;
    }

    public boolean isModified() {
        return isModified;
    }

    public UpdateDeviceNameModel setModified(boolean modified) {
        isModified = modified;
        return this;
    }

    /**
     * The puts run left to right, and enrollReqId must be set first: if it is null, requireNonNull
     * throws NullPointerException with its message at the last put, and no object is returned. A
     * null name or device id goes through put(String, Object), which in org.json removes the key,
     * so that key is absent rather than null.
     */
    public JSONObject getAsJson() {
        return new JSONObject().put("NAME", this.getDeviceName())
                .put("MANAGED_DEVICE_ID", this.getManagedDeviceId())
                .put("IS_MODIFIED", this.isModified())
                .put("ENROLLMENT_REQUEST_ID", Objects.requireNonNull(this.getEnrollReqId(), "Enroll Req Id must be not null"));
    }   
}
