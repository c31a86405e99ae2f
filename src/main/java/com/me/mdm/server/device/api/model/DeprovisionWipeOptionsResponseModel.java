/*
 * Response that tells a client which wipe actions to offer for a set of devices. It carries
 * personal and corporate device counts, the ids of unmanaged devices, a map of option flags, and
 * enabled or restricted flags with remark strings for complete wipe and return to service. Counts
 * default to 0, flags to FALSE and remarks to "--", so those keys appear even when no setter is
 * called. Only unManagedDeviceIds and showWipeOptions start as null and are dropped under NON_NULL
 * until set; passing null to any setter drops that key as well.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeprovisionWipeOptionsResponseModel {

    /**
     * Defaults to 0 instead of null so the count is still sent when no device of this kind is
     * present.
     */
    @JsonProperty("personal_devices_count")
    private Long personalDevicesCount = 0L;

    @JsonProperty("corporate_devices_count")
    private Long corporateDevicesCount = 0L;

    /**
     * Null until set, so the key is absent from the response unless a caller supplies the list.
     */
    @JsonProperty("unmanaged_device_ids")
    private List<Long> unManagedDeviceIds;

    /**
     * Each String key maps to a Boolean flag; this class neither fills nor checks the keys, so
     * their set is decided by whoever calls the setter.
     */
    @JsonProperty("show_wipe_options")
    private Map<String, Boolean> showWipeOptions;

    @JsonProperty("is_ios_device_exist")
    private Boolean isIosDeviceExist = Boolean.FALSE;

    @JsonProperty("is_apns_expired")
    private Boolean isApnsExpired = Boolean.FALSE;

    /**
     * Separate from isCompleteWipeEnabled below; each flag has its own setter, and setting one
     * never changes the other.
     */
    @JsonProperty("is_complete_wipe_enabled_for_all_devices")
    private Boolean isCompleteWipeEnabledForAllDevices = Boolean.FALSE;

    @JsonProperty("is_complete_wipe_enabled")
    private Boolean isCompleteWipeEnabled = Boolean.FALSE;

    /**
     * The JSON key is restrict_corporate_wipe, not a name derived from the field.
     */
    @JsonProperty("restrict_corporate_wipe")
    private Boolean isCorporateWipeRestricted = Boolean.FALSE;

    /**
     * "--" is the placeholder sent when no remark has been set.
     */
    @JsonProperty("complete_wipe_enabled_remarks")
    private String completeWipeEnabledRemarks = "--";

    /**
     * Pairs with the remarks code below; the two strings are set independently, so a caller that
     * changes one must also set the other to keep them matched.
     */
    @JsonProperty("complete_wipe_disabled_remarks_text")
    private String completeWipeDisabledRemarksText = "--";

    @JsonProperty("complete_wipe_disabled_remarks_code")
    private String completeWipeDisabledRemarksCode = "--";

    @JsonProperty("is_return_to_service_enabled")
    private Boolean isReturnToServiceEnabled = Boolean.FALSE;

    /**
     * Shares the "--" default with the complete-wipe remarks.
     */
    @JsonProperty("return_to_service_disabled_remarks")
    private String returnToServiceDisabledRemarks = "--";

    @JsonProperty("restrict_return_to_service")
    private Boolean restrictReturnToService = Boolean.FALSE;


    public DeprovisionWipeOptionsResponseModel() {

    }

    public Long getPersonalDevicesCount() {
        return personalDevicesCount;
    }

    public void setPersonalDevicesCount(Long personalDevicesCount) {
        this.personalDevicesCount = personalDevicesCount;
    }

    public Long getCorporateDevicesCount() {
        return corporateDevicesCount;
    }

    public void setCorporateDevicesCount(Long corporateDevicesCount) {
        this.corporateDevicesCount = corporateDevicesCount;
    }

    public List<Long> getUnManagedDeviceIds() {
        return unManagedDeviceIds;
    }

    public void setUnManagedDeviceIds(List<Long> unManagedDeviceIds) {
        this.unManagedDeviceIds = unManagedDeviceIds;
    }

    public Map<String, Boolean> getShowWipeOptions() {
        return showWipeOptions;
    }

    public void setShowWipeOptions(Map<String, Boolean> showWipeOptions) {
        this.showWipeOptions = showWipeOptions;
    }

    public Boolean getIosDeviceExist() {
        return isIosDeviceExist;
    }

    public void setIsIosDeviceExist(Boolean iosDeviceExist) {
        isIosDeviceExist = iosDeviceExist;
    }

    public Boolean getIsApnsExpired() {
        return isApnsExpired;
    }

    public void setIsApnsExpired(Boolean apnsExpired) {
        isApnsExpired = apnsExpired;
    }

    /**
     * Reads isCompleteWipeEnabled; the setter placed after it writes the for-all-devices flag, not
     * this one.
     */
    public Boolean getIsCompleteWipeEnabled() {
        return isCompleteWipeEnabled;
    }

    public void setIsCompleteWipeEnabledForAllDevices(Boolean completeWipeEnabledForAllDevices) {
        isCompleteWipeEnabledForAllDevices = completeWipeEnabledForAllDevices;
    }

    public Boolean getIsCompleteWipeEnabledForAllDevices() {
        return isCompleteWipeEnabledForAllDevices;
    }

    /**
     * Writes isCompleteWipeEnabled, which the getter above reads.
     */
    public void setIsCompleteWipeEnabled(Boolean completeWipeEnabled) {
        isCompleteWipeEnabled = completeWipeEnabled;
    }

    public String getCompleteWipeEnabledRemarks() {
        return completeWipeEnabledRemarks;
    }

    public void setCompleteWipeEnabledRemarks(String completeWipeEnabledRemarks) {
        this.completeWipeEnabledRemarks = completeWipeEnabledRemarks;
    }

    public String getCompleteWipeDisabledRemarksText() {
        return completeWipeDisabledRemarksText;
    }

    public void setCompleteWipeDisabledRemarksText(String completeWipeDisabledRemarksText) {
        this.completeWipeDisabledRemarksText = completeWipeDisabledRemarksText;
    }

    public String getCompleteWipeDisabledRemarksCode() {
        return completeWipeDisabledRemarksCode;
    }

    public void setCompleteWipeDisabledRemarksCode(String completeWipeDisabledRemarksCode) {
        this.completeWipeDisabledRemarksCode = completeWipeDisabledRemarksCode;
    }

    public Boolean getCorporateWipeRestricted() {
        return isCorporateWipeRestricted;
    }

    public void setCorporateWipeRestricted(Boolean corporateWipeRestricted) {
        isCorporateWipeRestricted = corporateWipeRestricted;
    }

    public Boolean getIsReturnToServiceEnabled() {
        return isReturnToServiceEnabled;
    }

    public void setIsReturnToServiceEnabled(Boolean returnToServiceEnabled) {
        isReturnToServiceEnabled = returnToServiceEnabled;
    }

    public String getReturnToServiceDisabledRemarks() {
        return returnToServiceDisabledRemarks;
    }

    public void setReturnToServiceDisabledRemarks(String returnToServiceDisabledRemarks) {
        this.returnToServiceDisabledRemarks = returnToServiceDisabledRemarks;
    }

    public Boolean getRestrictReturnToService() {
        return restrictReturnToService;
    }

    public void setRestrictReturnToService(Boolean restrictReturnToService) {
        this.restrictReturnToService = restrictReturnToService;
    }
}
