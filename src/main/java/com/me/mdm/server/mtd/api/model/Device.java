/*
 * Carries one device's identity, owner contact details and state as a JSON object, using the
 * snake_case key on each field. Any field left null is dropped from the output instead of being
 * written as null. Keys the class does not know are skipped when a body is read, so a sender may
 * supply a subset or a superset of these keys. The class only holds values and checks none of
 * them, so no field can be assumed to be set.
 */
package com.me.mdm.server.mtd.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One managed device as listed to the MTD integration.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
    /**
     * A wrapper type, so an unset id is left out of the JSON instead of appearing as 0.
     */
    @JsonProperty("id")
    private Long id;
    @JsonProperty("device_name")
    private String deviceName;
    @JsonProperty("user_name")
    private String userName;
    /**
     * The JSON key is user_email while the Java property is userMail; renaming either side changes
     * what clients see or must send.
     */
    @JsonProperty("user_email")
    private String userMail;
    @JsonProperty("user_phone_number")
    private String userPhoneNumber;
    @JsonProperty("model")
    private String model;
    /**
     * Kept as a raw Integer code; nothing here checks or translates it.
     */
    @JsonProperty("platform")
    private Integer platform;
    @JsonProperty("os_version")
    private String osVersion;
    @JsonProperty("udid")
    private String udid;
    @JsonProperty("imei")
    private String imei;
    @JsonProperty("serial_number")
    private String serialNumber;
    /**
     * Held as a String, so no date parsing happens here and the text passes through exactly as it
     * was set.
     */
    @JsonProperty("last_contact_time")
    private String lastContactTime;
    /**
     * A Boolean rather than a boolean: null means unset and is omitted, whereas false is written
     * out.
     */
    @JsonProperty("managed")
    private Boolean managed;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserMail() {
        return userMail;
    }

    public void setUserMail(String userMail) {
        this.userMail = userMail;
    }

    public String getUserPhoneNumber() {
        return userPhoneNumber;
    }

    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getLastContactTime() {
        return lastContactTime;
    }

    public void setLastContactTime(String lastContactTime) {
        this.lastContactTime = lastContactTime;
    }

    public Boolean getManaged() {
        return managed;
    }

    public void setManaged(Boolean managed) {
        this.managed = managed;
    }
}
