/*
 * Holds an Android device's details in fields that Jackson serializes under the annotated property
 * names. The setters return this so calls can be chained. build copies every field into a new
 * instance and then derives the serial number and management mode from a Google Android Management
 * API Device. toJSON writes the object with a Jackson ObjectMapper and parses the text back as an
 * org.json JSONObject.
 */
package com.me.mdm.agent.Model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.androidmanagement.v1.model.Device;
import com.me.mdm.googlemgmt.Utils.AMAPIEnrollmentUtil;

import org.json.JSONObject;

public class DeviceInfoModel {

    @JsonProperty("ModelName")
    private String modelName;

    @JsonProperty("ProductName")
    private String productName;

    @JsonProperty("ModelCode")
    private String modelCode;

    @JsonProperty("IMEI")
    private String imei;

    @JsonProperty("EASDeviceIdentifier")
    private String easDeviceIdentifier;

    @JsonProperty("GSFAndroidID")
    private String gsfAndroidID;

    @JsonProperty("Model")
    private String model;

    @JsonProperty("OSVersion")
    private String osVersion;

    @JsonProperty("Manufacture")
    private String manufacture;

    /**
     * The three owner flags start false, and only setManagementMode or the matching setters change
     * them; setManagementMode sets them to true and never clears them.
     */
    @JsonProperty("IsProfileOwner")
    private boolean isProfileOwner = false;

    @JsonProperty("IsDeviceOwner")
    private boolean isDeviceOwner = false;

    @JsonProperty("IsRealDeviceOwner")
    private boolean isRealDeviceOwner = false;

    /**
     * Stays 0 unless setDeviceType is called.
     */
    @JsonProperty("DeviceType")
    private int deviceType;

    /**
     * Starts at 1 and is replaced by the enrollment type in setManagementMode; setSerialNumber
     * compares it against 2.
     */
    @JsonProperty("ProvisioningMode")
    private int provisioningMode = 1;

    @JsonProperty("SerialNumber")
    private String serialNumber;

    public DeviceInfoModel setModelName(String modelName) {
        this.modelName = modelName;
        return this;
    }

    public DeviceInfoModel setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public DeviceInfoModel setModelCode(String modelCode) {
        this.modelCode = modelCode;
        return this;
    }

    public DeviceInfoModel setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public DeviceInfoModel setEasDeviceIdentifier(String easDeviceIdentifier) {
        this.easDeviceIdentifier = easDeviceIdentifier;
        return this;
    }

    public DeviceInfoModel setGsfAndroidID(String gsfAndroidID) {
        this.gsfAndroidID = gsfAndroidID;
        return this;
    }

    public DeviceInfoModel setModel(String model) {
        this.model = model;
        return this;
    }

    public DeviceInfoModel setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public DeviceInfoModel setManufacture(String manufacture) {
        this.manufacture = manufacture;
        return this;
    }

    public DeviceInfoModel setProfileOwner(boolean profileOwner) {
        isProfileOwner = profileOwner;
        return this;
    }

    public DeviceInfoModel setDeviceOwner(boolean deviceOwner) {
        isDeviceOwner = deviceOwner;
        return this;
    }

    public DeviceInfoModel setRealDeviceOwner(boolean realDeviceOwner) {
        isRealDeviceOwner = realDeviceOwner;
        return this;
    }

    public DeviceInfoModel setDeviceType(int deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public DeviceInfoModel setProvisioningMode(int provisioningMode) {
        this.provisioningMode = provisioningMode;
        return this;
    }

    /**
     * Reads the enrollment type from AMAPIEnrollmentUtil, stores it as the provisioning mode, and
     * raises the owner flags that match it.
     */
    public void setManagementMode(Device device) {
        int managementMode = new AMAPIEnrollmentUtil().getEnrollmentType(device);
        this.setProvisioningMode(managementMode);
        // For example, type 1 sets both device owner flags, type 2 or 3 sets profile owner, and
        // any other value changes only the provisioning mode.
        switch (managementMode) {
            case 1: // device owner
                this.setDeviceOwner(true);
                this.setRealDeviceOwner(true);
                break;
            case 3:
            case 2: // profile owner
                this.setProfileOwner(true);
                break;
        }
    }

    /**
     * Picks the serial number from the owner flags and provisioning mode already on this object,
     * so its result depends on what was set before the call.
     */
    public void setSerialNumber(Device device) {
        Integer apiLevel = device.getApiLevel();
        // No API level reported: serial number is unknown
        if (apiLevel == null) {
            this.serialNumber = "--";
        }
        // Neither profile owner nor device owner: serial number is unknown
        else if (!isProfileOwner && !isDeviceOwner) {
            this.serialNumber = "--";
        }
        // Profile owner on API level >= 31 outside provisioning mode 2 uses the enterprise specific id
        else if (apiLevel > 30 && isProfileOwner && provisioningMode != 2) {
            // For example, API level 33 with profile owner true and provisioning mode 3 takes the
            // enterprise specific id, while API level 30 falls through to the hardware serial
            // number; a null value from either source becomes "--".
            this.serialNumber = (device.getHardwareInfo().getEnterpriseSpecificId() != null) ? device.getHardwareInfo().getEnterpriseSpecificId() : "--";
        } else {
            this.serialNumber = (device.getHardwareInfo().getSerialNumber() != null) ? device.getHardwareInfo().getSerialNumber() : "--";
        }
    }

    /**
     * Returns a new instance and leaves this one unchanged, copying all fields before deriving the
     * serial number and the management mode from the device.
     */
    public DeviceInfoModel build(Device device) {
        DeviceInfoModel deviceInfoModel = new DeviceInfoModel();
        deviceInfoModel.setModelName(this.modelName);
        deviceInfoModel.setProductName(this.productName);
        deviceInfoModel.setModelCode(this.modelCode);
        deviceInfoModel.setImei(this.imei);
        deviceInfoModel.setEasDeviceIdentifier(this.easDeviceIdentifier);
        deviceInfoModel.setGsfAndroidID(this.gsfAndroidID);
        deviceInfoModel.setModel(this.model);
        deviceInfoModel.setOsVersion(this.osVersion);
        deviceInfoModel.setManufacture(this.manufacture);
        deviceInfoModel.setProfileOwner(this.isProfileOwner);
        deviceInfoModel.setDeviceOwner(this.isDeviceOwner);
        deviceInfoModel.setRealDeviceOwner(this.isRealDeviceOwner);
        deviceInfoModel.setDeviceType(this.deviceType);
        deviceInfoModel.setProvisioningMode(this.provisioningMode);
        // The serial number is computed here from the copied flags and provisioning mode, before
        // setManagementMode on the next line updates them from the device.
        deviceInfoModel.setSerialNumber(device);
        deviceInfoModel.setManagementMode(device);
        return deviceInfoModel;
    }

    public JSONObject toJSON() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(this);
        return new JSONObject(json);
    }
}
