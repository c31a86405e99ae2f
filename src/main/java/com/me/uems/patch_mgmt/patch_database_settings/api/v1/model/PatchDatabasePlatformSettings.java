/*
 * Holds the patch database settings for each platform plus shared superseded-patch and
 * notification options, filled by the controller's conversion of the PUT payload. Each of the
 * three platform slots takes a PatchDatabaseSettings and stays null when the payload omits it.
 */
package com.me.uems.patch_mgmt.patch_database_settings.api.v1.model;

import com.me.dc.patch.api.v1.model.settings.PushNotificationSettings;

import java.util.List;

public class PatchDatabasePlatformSettings {
    private PatchDatabaseSettings windows;
    private PatchDatabaseSettings linux;
    private PatchDatabaseSettings mac;
    private Boolean enableSupersededPatches;
    /**
     * Kept as a String; nothing in this class parses or range-checks it.
     */
    private String supersededMonths;
    private Boolean enableNotification;
    /**
     * email and pushNotificationSettings share their names with fields in
     * PatchDatabaseSchedulerDetails, so the controller's two conversions of one payload fill both
     * copies with the same values.
     */
    private List<String> email;
    private PushNotificationSettings pushNotificationSettings;

    public String getSupersededMonths() {
        return supersededMonths;
    }

    public void setSupersededMonths(String supersededMonths) {
        this.supersededMonths = supersededMonths;
    }

    public PatchDatabaseSettings getWindows() {
        return windows;
    }

    public void setWindows(PatchDatabaseSettings windows) {
        this.windows = windows;
    }

    public PatchDatabaseSettings getLinux() {
        return linux;
    }

    public void setLinux(PatchDatabaseSettings linux) {
        this.linux = linux;
    }

    public PatchDatabaseSettings getMac() {
        return mac;
    }

    public void setMac(PatchDatabaseSettings mac) {
        this.mac = mac;
    }

    public Boolean getEnableSupersededPatches() {
        return enableSupersededPatches;
    }

    public void setEnableSupersededPatches(Boolean enableSupersededPatches) {
        this.enableSupersededPatches = enableSupersededPatches;
    }

    public Boolean getEnableNotification() {
        return enableNotification;
    }

    public void setEnableNotification(Boolean enableNotification) {
        this.enableNotification = enableNotification;
    }

    public PushNotificationSettings getPushNotificationSettings() {
        return pushNotificationSettings;
    }

    public void setPushNotificationSettings(PushNotificationSettings pushNotificationSettings) {
        this.pushNotificationSettings = pushNotificationSettings;
    }

    public List<String> getEmail() {
        return email;
    }

    public void setEmail(List<String> email)  {
        this.email = email;
    }

}
