/*
 * Per-platform switches used for the windows, linux and mac slots of
 * PatchDatabasePlatformSettings, with NON_NULL so unset flags are left out when written as JSON.
 * Every field is a boxed type, so an omitted flag stays null rather than false.
 */
package com.me.uems.patch_mgmt.patch_database_settings.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PatchDatabaseSettings {
    private Boolean osEnabled;
    private Boolean tpEnabled;
    /**
     * Integer identifiers with no range or duplicate check here; null when omitted, which is not
     * the same as an empty list.
     */
    private List<Integer> osUpdates;
    /**
     * The same class serves all three platforms, so a flag can be set for any of them and nothing
     * here rejects it.
     */
    private Boolean biosUpdateEnabled;
    private Boolean driverUpdateEnabled;
    private Boolean settingsEnabled;

    public Boolean getOsEnabled() {
        return osEnabled;
    }

    public void setOsEnabled(Boolean osEnabled) {
        this.osEnabled = osEnabled;
    }

    public Boolean getTpEnabled() {
        return tpEnabled;
    }

    public void setTpEnabled(Boolean tpEnabled) {
        this.tpEnabled = tpEnabled;
    }

    public List<Integer> getOsUpdates() {
        return osUpdates;
    }

    public void setOsUpdates(List<Integer> osUpdates) {
        this.osUpdates = osUpdates;
    }

    public Boolean getBiosUpdateEnabled() {
        return biosUpdateEnabled;
    }

    public void setBiosUpdateEnabled(Boolean biosUpdateEnabled) {
        this.biosUpdateEnabled = biosUpdateEnabled;
    }

    public Boolean getDriverUpdateEnabled() {
        return driverUpdateEnabled;
    }

    public void setDriverUpdateEnabled(Boolean driverUpdateEnabled) {
        this.driverUpdateEnabled = driverUpdateEnabled;
    }

    public Boolean getSettingsEnabled() {
        return settingsEnabled;
    }

    public void setSettingsEnabled(Boolean settingsEnabled) {
        this.settingsEnabled = settingsEnabled;
    }
}
