/*
 * Holds install-after and expiry settings as two boolean flags, each paired with a date string and
 * a time string that default to empty. patchConfigProps exposes these values as a HashMap keyed by
 * the field names.
 */
package com.me.dc.configuration.api.v1.model;

import java.util.HashMap;

public class PatchConfigCollection {
    /**
     * The public boolean fields carry the "is" prefix, so the accessor isInsAfterEnabled shares
     * its name with the field, and the setter drops the prefix.
     */
    public boolean isInsAfterEnabled = false;
    public String insAfterDate = "";
    public String insAfterTime = "";
    public boolean isExpiryEnabled = false;
    public String expiryDate = "";
    public String expiryTime = "";

    public boolean isInsAfterEnabled() {
        return isInsAfterEnabled;
    }

    public void setInsAfterEnabled(boolean insAfterEnabled) {
        isInsAfterEnabled = insAfterEnabled;
    }

    public String getInsAfterDate() {
        return insAfterDate;
    }

    public void setInsAfterDate(String insAfterDate) {
        this.insAfterDate = insAfterDate;
    }

    public String getInsAfterTime() {
        return insAfterTime;
    }

    public void setInsAfterTime(String insAfterTime) {
        this.insAfterTime = insAfterTime;
    }

    public boolean isExpiryEnabled() {
        return isExpiryEnabled;
    }

    public void setExpiryEnabled(boolean expiryEnabled) {
        isExpiryEnabled = expiryEnabled;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(String expiryTime) {
        this.expiryTime = expiryTime;
    }

    /**
     * Returns a new six-entry raw HashMap on each call. The boolean flags are autoboxed to Boolean
     * values, and the date and time entries are empty strings unless a setter has been called.
     */
    public HashMap patchConfigProps() {
        HashMap props = new HashMap();
        props.put("isInsAfterEnabled", this.isInsAfterEnabled);
        props.put("insAfterDate", this.insAfterDate);
        props.put("insAfterTime", this.insAfterTime);
        props.put("isExpiryEnabled", this.isExpiryEnabled);
        props.put("expiryDate", this.expiryDate);
        props.put("expiryTime", this.expiryTime);
        return props;
    }
}
