/*
 * Collects hardware and OS inventory for one device and serialises it into a JSONObject with fixed
 * keys. toJSON starts from the JSON of a separately held DeviceInfoModel and adds this object's
 * own fields on top, so setDeviceInfoModel must be called before toJSON. Several string getters
 * substitute defaults when no value is set. setMemoryEvents fills the four memory and storage
 * strings from one JSON event.
 */
package com.me.mdm.googlemgmt.Model;

import com.adventnet.i18n.I18N;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.me.mdm.agent.Model.DeviceInfoModel;

import org.json.JSONObject;

public class DeviceDetailsInvModel extends DeviceInfoModel {

    /**
     * toJSON reads this held instance rather than inherited state, and it throws
     * NullPointerException while this is still null.
     */
    DeviceInfoModel deviceInfoModel;

    private String udid;
    private String processorType;
    private String buildVersion;
    private String osName;
    private String availableRam;
    private String availableDeviceCapacity;
    private String externalCapacity;
    private String availableExternalCapacity;
    private String batteryLevel;
    /**
     * Numeric fields default to zero, so unset values serialise as 0 rather than being left out.
     */
    private int processorCount = 0;
    private int modelType;
    /**
     * Total RAM and device capacity are floats while their available counterparts are strings, so
     * the JSON mixes numbers and text for related sizes.
     */
    private float totalRam = 0;
    private float deviceCapacity = 0;
    private float usedDeviceSpace = 0;


    public DeviceDetailsInvModel(){
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getProcessorType() {
        // Falls back to the localised unknown label from I18N, so this getter never returns null.
        return this.processorType != null ? this.processorType : I18N.getMsg("dc.common.UNKNOWN");
    }

    public void setProcessorType(String processorType) {
        this.processorType = processorType;
    }

    public String getBuildVersion() {
        // Returns the string 0.0 when no build version was set.
        return this.buildVersion != null ? this.buildVersion : "0.0";
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public String getOsName() {
        return this.osName != null ? this.osName : I18N.getMsg("dc.common.UNKNOWN");
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getProcessorCount() {
        return processorCount;
    }

    public void setProcessorCount(int processorCount) {
        this.processorCount = processorCount;
    }

    public int getModelType() {
        return modelType;
    }

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    public float getTotalRam() {
        return totalRam;
    }

    public void setTotalRam(float totalRam) {
        this.totalRam = totalRam;
    }

    public String getAvailableRam() {
        return availableRam;
    }

    public void setAvailableRam(String availableRam) {
        this.availableRam = availableRam;
    }

    public float getDeviceCapacity() {
        return deviceCapacity;
    }

    public void setDeviceCapacity(float deviceCapacity) {
        this.deviceCapacity = deviceCapacity;
    }

    public String  getExternalCapacity() {
        return externalCapacity;
    }

    public void setExternalCapacity(String externalCapacity) {
        this.externalCapacity = externalCapacity;
    }

    public String  getAvailableExternalCapacity() {
        return availableExternalCapacity;
    }

    public void setAvailableExternalCapacity(String availableExternalCapacity) {
        this.availableExternalCapacity = availableExternalCapacity;
    }

    public String getAvailableDeviceCapacity() {
        return availableDeviceCapacity;
    }

    public void setAvailableDeviceCapacity(String availableDeviceCapacity) {
        this.availableDeviceCapacity = availableDeviceCapacity;
    }

    public float getUsedDeviceSpace() {
        return usedDeviceSpace;
    }

    public void setUsedDeviceSpace(float usedDeviceSpace) {
        this.usedDeviceSpace = usedDeviceSpace;
    }

    public DeviceInfoModel getDeviceInfoModel() {
        return deviceInfoModel;
    }

    public void setDeviceInfoModel(DeviceInfoModel deviceInfoModel) {
        this.deviceInfoModel = deviceInfoModel;
    }

    public void setMemoryEvents(JSONObject memoryEvent){
        // A key missing from the event yields the string 0.0 instead of null. All four values
        // therefore appear in toJSON output after this call, and optString turns non-string values
        // into their text. A null event throws NullPointerException.
        setAvailableRam(memoryEvent.optString("AvailableRAMMemory",  "0.0"));
        setAvailableDeviceCapacity(memoryEvent.optString("AvailableDeviceCapacity", "0.0"));
        setExternalCapacity(memoryEvent.optString("ExternalCapacity", "0.0"));
        setAvailableExternalCapacity(memoryEvent.optString("AvailableExternalCapacity", "0.0"));
    }

    @Override
    public JSONObject toJSON() throws JsonProcessingException {
        // Writes on top of the delegate's JSON, so the keys put below replace any same-named keys
        // it produced.
        JSONObject deviceDetails = deviceInfoModel.toJSON();
        // org.json drops a key whose value is null, so UDID, battery level and unset memory
        // strings are absent from the output. Processor type, OS name and build version always
        // appear through their getter defaults.
        deviceDetails.put("UDID", this.getUdid());
        deviceDetails.put("DeviceProcessorType", this.getProcessorType());
        deviceDetails.put("OSName", this.getOsName());
        deviceDetails.put("BuildVersion", this.getBuildVersion());
        deviceDetails.put("ModelType", this.getModelType());
        deviceDetails.put("ProcessorCount", this.getProcessorCount());
        deviceDetails.put("Battery_Level", this.getBatteryLevel());
        deviceDetails.put("TotalRAMMemory", this.getTotalRam());
        deviceDetails.put("AvailableRAMMemory", this.getAvailableRam());
        deviceDetails.put("DeviceCapacity", this.getDeviceCapacity());
        deviceDetails.put("AvailableDeviceCapacity", this.getAvailableDeviceCapacity());
        deviceDetails.put("ExternalCapacity", this.getExternalCapacity());
        deviceDetails.put("AvailableExternalCapacity", this.getAvailableExternalCapacity());

        return deviceDetails;
    }
}
