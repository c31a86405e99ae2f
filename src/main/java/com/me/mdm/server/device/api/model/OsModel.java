/*
 * Describes one device's operating system state, plus the status and timing of an OS update, as
 * JSON with snake_case keys mapped onto camelCase fields. Jackson reads it leniently, ignoring
 * unknown keys, and writes only non-null fields, so a caller filling a few setters produces a
 * small object. Every field is a wrapper or String, and no check links one field to another.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OsModel {
    @JsonProperty("os_version")
    private String osVersion;
    /**
     * The defaultValue here is annotation metadata that plain Jackson binding does not substitute,
     * so a missing os_name leaves osName null and it is then omitted from output.
     */
    @JsonProperty(value = "os_name", defaultValue = "--")
    private String osName;
    @JsonProperty("platform_type")
    private Integer platformType;
    @JsonProperty("build_version")
    private String buildVersion;
    @JsonProperty("security_patch_version")
    private String securityPatchVersion;
    /**
     * osUpgradedTime and securityPatchUpdatedTime are Long numbers, while the update check, update
     * and reboot times below are Strings, so the two groups serialize differently: bare numbers
     * versus quoted text.
     */
    @JsonProperty("os_upgraded_time")
    private Long osUpgradedTime;
    @JsonProperty("os_upgrade_time_updated_by")
    private Integer osUpgradeTimeUpdatedBy;
    @JsonProperty("security_patch_updated_time")
    private Long securityPatchUpdatedTime;
    /**
     * On input either device_id or resource_id fills this field; on output it is always written as
     * device_id. The id is a String, so a numeric JSON id is coerced to text under Jackson's
     * default rules.
     */
    @JsonAlias("resource_id")
    @JsonProperty("device_id")
    private String deviceID;
    @JsonProperty("os_update_status")
    private String osUpdateStatus;
    @JsonProperty("os_update_target_osversion")
    private String osUpdateTargetOsversion;
    /**
     * This key mixes camelCase into an otherwise snake_case name, and no alias is declared, so
     * clients must send it exactly as written.
     */
    @JsonProperty("os_update_target_kioskAppVersion")
    private String osUpdateTargetKioskAppVersion;
    @JsonProperty("os_update_check_time")
    private String osUpdateCheckTime;
    @JsonProperty("os_update_time")
    private String osUpdateTime;
    @JsonProperty("os_update_reboot_time")
    private String osUpdateRebootTime;
    /**
     * The field and its accessors keep the underscore name, so getMx_version and the field resolve
     * to the same mx_version property as the annotation.
     */
    @JsonProperty("mx_version")
    private String mx_version;

    /**
     * The getter getIsPatchUpdate implies a property named isPatchUpdate, matching this field, so
     * Jackson merges them and the annotation renames the whole property to is_patch_update instead
     * of emitting a second key.
     */
    @JsonProperty("is_patch_update")
    private Boolean isPatchUpdate;

    public String getOsUpdateStatus() {
        return osUpdateStatus;
    }

    public void setOsUpdateStatus(String osUpdateStatus) {
        this.osUpdateStatus = osUpdateStatus;
    }

    public String getOsUpdateTargetOsversion() {
        return osUpdateTargetOsversion;
    }

    public void setOsUpdateTargetOsversion(String osUpdateTargetOsversion) {
        this.osUpdateTargetOsversion = osUpdateTargetOsversion;
    }

    public String getOsUpdateTargetKioskAppVersion() {
        return osUpdateTargetKioskAppVersion;
    }

    public void setOsUpdateTargetKioskAppVersion(String osUpdateTargetKioskAppVersion) {
        this.osUpdateTargetKioskAppVersion = osUpdateTargetKioskAppVersion;
    }

    public String getOsUpdateCheckTime() {
        return osUpdateCheckTime;
    }

    public void setOsUpdateCheckTime(String osUpdateCheckTime) {
        this.osUpdateCheckTime = osUpdateCheckTime;
    }

    public String getOsUpdateTime() {
        return osUpdateTime;
    }

    public void setOsUpdateTime(String osUpdateTime) {
        this.osUpdateTime = osUpdateTime;
    }

    public String getOsUpdateRebootTime() {
        return osUpdateRebootTime;
    }

    public void setOsUpdateRebootTime(String osUpdateRebootTime) {
        this.osUpdateRebootTime = osUpdateRebootTime;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public Integer getPlatformType() {
        return platformType;
    }

    public void setPlatformType(Integer platformType) {
        this.platformType = platformType;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getSecurityPatchVersion() {
        return securityPatchVersion;
    }

    public void setSecurityPatchVersion(String securityPatchVersion) {
        this.securityPatchVersion = securityPatchVersion;
    }

    public Long getOsUpgradedTime() {
        return osUpgradedTime;
    }

    public void setOsUpgradedTime(Long osUpgradedTime) {
        this.osUpgradedTime = osUpgradedTime;
    }

    public Long getSecurityPatchUpdatedTime() {
        return securityPatchUpdatedTime;
    }

    public void setSecurityPatchUpdatedTime(Long securityPatchUpdatedTime) {
        this.securityPatchUpdatedTime = securityPatchUpdatedTime;
    }

    public String getMx_version() {
        return mx_version;
    }

    public void setMx_version(String mx_version) {
        this.mx_version = mx_version;
    }

    public Integer getOsUpgradeTimeUpdatedBy() {
        return osUpgradeTimeUpdatedBy;
    }

    public void setOsUpgradeTimeUpdatedBy(Integer osUpgradeTimeUpdatedBy) {
        this.osUpgradeTimeUpdatedBy = osUpgradeTimeUpdatedBy;
    }

    public Boolean getIsPatchUpdate() {
        return isPatchUpdate;
    }

    /**
     * There is no null check, so passing null clears the flag and drops is_patch_update from the
     * output.
     */
    public void setIsPatchUpdate(Boolean patchUpdate) {
        isPatchUpdate = patchUpdate;
    }
}
