package com.me.mdm.uem.model;

import org.json.JSONObject;

/**
 * An MDM managed device as the endpoint management side keeps it against a computer: the keys of
 * asJson are the ones that side reads back (com.me.dc.integration.mdm.model.EcModernMgmtDevice).
 */
public class MdmModernMgmtDevice {

    private final long deviceId;
    private String udid;
    private String serial;
    private int managedStatus;
    private String remarks;
    private long addedTime;
    private long lastContactTime;
    private int enrollmentTemplateType;

    public MdmModernMgmtDevice(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setManagedStatus(int managedStatus) {
        this.managedStatus = managedStatus;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public void setLastContactTime(long lastContactTime) {
        this.lastContactTime = lastContactTime;
    }

    public void setEnrollmentTemplateType(int enrollmentTemplateType) {
        this.enrollmentTemplateType = enrollmentTemplateType;
    }

    /**
     * Null values are left out, except REMARKS, which the endpoint side always stores (empty for a device without
     * remarks); a device without a positive id gives an empty object.
     */
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        if (deviceId <= 0) {
            return json;
        }
        json.put("DEVICE_ID", deviceId);
        json.put("UDID", udid);
        json.put("SERIAL_NUMBER", serial);
        json.put("MANAGED_STATUS", managedStatus);
        json.put("REMARKS", remarks == null ? "" : remarks);
        json.put("ADDED_TIME", addedTime);
        json.put("LAST_CONTACT_TIME", lastContactTime);
        json.put("ENROLLMENT_TYPE", enrollmentTemplateType);
        return json;
    }

    @Override
    public String toString() {
        return asJson().toString();
    }
}
