/*
 * A Jackson bean for one device in an API list. Fields are bound to snake_case keys, and each
 * getter/setter pair only reads or writes its field. Incoming JSON may carry keys this class lacks
 * (ignoreUnknown), and any null field is left out of the output.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One managed device in an API list. owned_by is the ownership code as text: 1 corporate, 2 personal.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceModel {
    /**
     * Boxed so an absent id stays null and is omitted, rather than being sent as 0.
     */
    @JsonProperty("device_id")
    private Long deviceId;
    @JsonProperty("device_name")
    private String deviceName;
    @JsonProperty("udid")
    private String udid;
    /**
     * A nullable Integer code; this class does not check its value.
     */
    @JsonProperty("platform_type")
    private Integer platformType;
    @JsonProperty("os_version")
    private String osVersion;
    @JsonProperty("model")
    private String model;
    @JsonProperty("serial_number")
    private String serialNumber;
    /**
     * Kept as text even though it holds a numeric code, so "1" and 1 are different JSON values to
     * a client, and nothing here converts between them.
     */
    @JsonProperty("owned_by")
    private String ownedBy;
    /**
     * A nullable Integer; DeprovisionService treats only ManagedDeviceHandler.MANAGED as managed,
     * so a null or any other value counts as unmanaged there.
     */
    @JsonProperty("managed_status")
    private Integer managedStatus;
    /**
     * The user fields are independent: either one may be null, and then only that key is dropped.
     */
    @JsonProperty("user_name")
    private String userName;
    @JsonProperty("user_email")
    private String userEmail;

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public Integer getPlatformType() {
        return platformType;
    }

    public void setPlatformType(Integer platformType) {
        this.platformType = platformType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getOwnedBy() {
        return ownedBy;
    }

    /**
     * The value is stored exactly as given; nothing here checks it against the two documented
     * codes.
     */
    public void setOwnedBy(String ownedBy) {
        this.ownedBy = ownedBy;
    }

    public Integer getManagedStatus() {
        return managedStatus;
    }

    public void setManagedStatus(Integer managedStatus) {
        this.managedStatus = managedStatus;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
}
