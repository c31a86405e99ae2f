/*
 * Holds boolean security flags for a device and converts them to a JSONObject with fixed keys.
 * Every field is a primitive boolean defaulting to false, so the NON_NULL Jackson rule never drops
 * one when Jackson serialises this class. toJSON builds its object by hand with org.json and does
 * not use that annotation.
 */
package com.me.mdm.googlemgmt.Model;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.json.JSONObject;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceSecurityInfoModel {


    private boolean developerSettingsEnabled =false;
    private boolean passcodePresent = false;
    private boolean deviceEncrypted = false;
    private boolean playProtectEnabled = false;
    private boolean unknownSourcesEnabled = false;
    private boolean adbEnabled = false;
    private boolean basicIntegrity=false;


    /**
     * Reads the basicIntegrity flag. toJSON writes it under the SAFETYNET_BASIC_INTEGRITY key.
     */
    public boolean isBasicIntegritySuccess() {
        return basicIntegrity;
    }

    public void setBasicIntegrity(boolean basicIntegrity) {
      this.basicIntegrity=basicIntegrity  ;
    }


    public boolean isDeveloperSettingsEnabled() {
        return developerSettingsEnabled;
    }

    public void setDeveloperSettingsEnabled(boolean developeSettingsEnabled) {
        this.developerSettingsEnabled = developeSettingsEnabled;
    }

    public boolean isPasscodePresent() {
        return passcodePresent;
    }

    public boolean isUnknownSourcesEnabled() {
        return unknownSourcesEnabled;
    }

    public void setUnknownSourcesEnabled(boolean unknownSourcesEnabled) {
        this.unknownSourcesEnabled = unknownSourcesEnabled;
    }

    public boolean isAdbEnabled() { return adbEnabled; }

    public void setAdbEnabled(boolean adbEnabled) {
        this.adbEnabled = adbEnabled;
    }

    public void setPasscodePresent(boolean passcodePresent) {
        this.passcodePresent = passcodePresent;
    }

    public boolean isDeviceEncrypted() {
        return deviceEncrypted;
    }

    public void setDeviceEncrypted(boolean deviceEncrypted) {
        this.deviceEncrypted = deviceEncrypted;
    }

    public boolean isPlayProtectEnabled() {
        return playProtectEnabled;
    }

    public void setPlayProtectEnabled(boolean playProtectEnabled) {
        this.playProtectEnabled = playProtectEnabled;
    }

    /**
     * Builds a new object on each call, with keys that differ from the field names. For example,
     * deviceEncrypted goes to StorageEncryption and adbEnabled to Adb. A freshly constructed model
     * yields all seven keys as false.
     */
    public JSONObject toJSON() {
        JSONObject securityInfo = new JSONObject();
        securityInfo.put("StorageEncryption", this.isDeviceEncrypted());
        securityInfo.put("PasscodePresent", this.isPasscodePresent());
        securityInfo.put("PlayProtect", this.isPlayProtectEnabled());
        securityInfo.put("Adb", this.isAdbEnabled());
        securityInfo.put("DeveloperSettings", this.isDeveloperSettingsEnabled());
        securityInfo.put("UnknownSources",this.isUnknownSourcesEnabled());
        securityInfo.put("SAFETYNET_BASIC_INTEGRITY", this.isBasicIntegritySuccess());
        return securityInfo;
    }
}
