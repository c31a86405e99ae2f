/*
 * Holds one modern-management device record as a plain data object. fromJson builds the record
 * from a JSON object, and toString writes it back out as JSON text with the same keys plus
 * RESOURCE_ID, which fromJson never reads.
 */
package com.me.dc.integration.mdm.model;

import org.json.JSONObject;

public class EcModernMgmtDevice {

    /**
     * Boxed so that "not set" (null) differs from 0; it stays null until setResourceId is called.
     */
    private Long resourceId = null;
    /**
     * Public, final and fixed at construction, so it has no setter.
     */
    public final long deviceId;
    private String udid;
    private String serial;
    private int managedStatus;
    private String managedDeviceRemarks;
    private long lastContactTime;
    private long managedDeviceAddedTime;
    private int enrollmentTemplateType;
    /**
     * Stored and serialized under the key DEPROVISION_TYPE.
     */
    private int wipeType = 0;

    public EcModernMgmtDevice(long deviceId) {
        this.deviceId = deviceId;
    }

    public Long getResourceId() {
        return resourceId;
    }

    /**
     * Takes a primitive long, so once set the id cannot be cleared back to null.
     */
    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public int getManagedStatus() {
        return managedStatus;
    }

    public void setManagedStatus(int managedStatus) {
        this.managedStatus = managedStatus;
    }

    public String getManagedDeviceRemarks() {
        return managedDeviceRemarks;
    }

    public void setManagedDeviceRemarks(String managedDeviceRemarks) {
        this.managedDeviceRemarks = managedDeviceRemarks;
    }

    public long getLastContactTime() {
        return lastContactTime;
    }

    public void setLastContactTime(long lastContactTime) {
        this.lastContactTime = lastContactTime;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public int getEnrollmentTemplateType() {
        return enrollmentTemplateType;
    }

    public void setEnrollmentTemplateType(int enrollmentTemplateType) {
        this.enrollmentTemplateType = enrollmentTemplateType;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public long getManagedDeviceAddedTime() {
        return managedDeviceAddedTime;
    }

    public void setManagedDeviceAddedTime(long managedDeviceAddedTime) {
        this.managedDeviceAddedTime = managedDeviceAddedTime;
    }

    public int getWipeType() {
        return wipeType;
    }

    public void setWipeType(int wipeType) {
        this.wipeType = wipeType;
    }

    /**
     * Absent numeric keys default to 0 and absent string keys to null, so {} yields a device with
     * id 0 and every field empty. Nothing sets resourceId here, so it stays null.
     */
    public static EcModernMgmtDevice fromJson(JSONObject json) {
        // Build a device from the values in the JSON object
        EcModernMgmtDevice modernMgmtDevice = new EcModernMgmtDevice(json.optLong("DEVICE_ID", 0L));
        modernMgmtDevice.setUdid(json.optString("UDID", null));
        modernMgmtDevice.setSerial(json.optString("SERIAL_NUMBER", null));
        modernMgmtDevice.setManagedStatus(json.optInt("MANAGED_STATUS", 0));
        modernMgmtDevice.setManagedDeviceRemarks(json.optString("REMARKS", null));
        modernMgmtDevice.setManagedDeviceAddedTime(json.optLong("ADDED_TIME", 0L));
        modernMgmtDevice.setLastContactTime(json.optLong("LAST_CONTACT_TIME", 0L));
        modernMgmtDevice.setEnrollmentTemplateType(json.optInt("ENROLLMENT_TYPE", 0));
        modernMgmtDevice.setWipeType(json.optInt("DEPROVISION_TYPE", 0));
        return modernMgmtDevice;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null. A device built from {"DEVICE_ID":5} therefore
        // prints DEVICE_ID, the zeroed numbers and DEPROVISION_TYPE, but no RESOURCE_ID, UDID,
        // SERIAL_NUMBER or REMARKS keys.
        json.put("RESOURCE_ID", resourceId);
        json.put("DEVICE_ID", deviceId);
        json.put("UDID", udid);
        json.put("SERIAL_NUMBER", serial);
        json.put("MANAGED_STATUS", managedStatus);
        json.put("REMARKS", managedDeviceRemarks);
        json.put("ADDED_TIME", managedDeviceAddedTime);
        json.put("LAST_CONTACT_TIME", lastContactTime);
        json.put("ENROLLMENT_TYPE", enrollmentTemplateType);
        json.put("DEPROVISION_TYPE", wipeType);
        return json.toString();
    }

}
