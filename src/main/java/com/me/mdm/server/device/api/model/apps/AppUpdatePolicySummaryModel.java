/*
 * Holds seven integer counts for an app update policy summary, each written under its own
 * snake_case JSON key.
 */
package com.me.mdm.server.device.api.model.apps;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AppUpdatePolicySummaryModel {

    /**
     * Each count starts at 0, so a summary with nothing set serializes all seven keys as 0 instead
     * of null.
     */
    @JsonProperty("policies_count")
    private Integer countOfPolicies = 0;

    @JsonProperty("all_apps_count")
    private Integer allApps = 0;
    @JsonProperty("all_store_apps_count")
    private Integer allStoreApps = 0;
    @JsonProperty("all_device_policy_count")
    private Integer allDeviceCount = 0;
    @JsonProperty("all_apps_all_device_count")
    private Integer allAppsAllDevice = 0;
    @JsonProperty("all_store_apps_all_device_count")
    private Integer allStoreAppsAllDevice = 0;
    @JsonProperty("scheduled_policies_count")
    private Integer scheduledPoliciesCount = 0;

    public Integer getAllApps() {
        return allApps;
    }

    public Integer getAllAppsAllDevice() {
        return allAppsAllDevice;
    }

    public Integer getAllDeviceCount() {
        return allDeviceCount;
    }

    public Integer getAllStoreApps() {
        return allStoreApps;
    }

    public Integer getAllStoreAppsAllDevice() {
        return allStoreAppsAllDevice;
    }

    public Integer getCountOfPolicies() {
        return countOfPolicies;
    }

    /**
     * Setters take snake_case parameter names matching the JSON keys and assign straight to the
     * camel-case fields without checks.
     */
    public void setAllApps(Integer all_apps) {
        this.allApps = all_apps;
    }

    public void setAllAppsAllDevice(Integer all_apps_all_device) {
        this.allAppsAllDevice = all_apps_all_device;
    }

    public void setAllDeviceCount(Integer all_device_policy_count) {
        this.allDeviceCount = all_device_policy_count;
    }

    public void setAllStoreApps(Integer all_store_apps) {
        this.allStoreApps = all_store_apps;
    }

    public void setAllStoreAppsAllDevice(Integer all_store_apps_all_device) {
        this.allStoreAppsAllDevice = all_store_apps_all_device;
    }

    /**
     * There is no NON_NULL inclusion here, so passing null to a setter writes the key with a null
     * value rather than dropping it.
     */
    public void setCountOfPolicies(Integer count_of_policies) {
        this.countOfPolicies = count_of_policies;
    }

    public Integer getScheduledPoliciesCount() {
        return scheduledPoliciesCount;
    }

    public void setScheduledPoliciesCount(Integer scheduledPoliciesCount) {
        this.scheduledPoliciesCount = scheduledPoliciesCount;
    }
}
