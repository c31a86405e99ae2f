/*
 * Holds one AFW device policy: an auto app update mode for each package, plus an update window
 * start, end and time zone. Modes can be set one package at a time or by swapping in a whole map.
 */
package com.me.mdm.server.apps.appupdatepolicy.model;

import java.util.HashMap;
import java.util.Map;

public class AFWDevicePolicyModel {

    private Map<Long, Integer> appToAppUpdateMode = new HashMap<>();
    /**
     * The window bounds and time zone stay null until their setters are called.
     */
    private Long windowStartTime  = null;
    private Long windowEndTime    = null;
    private String timeZone       = null;

    public AFWDevicePolicyModel() {
    }

    public void setAppToAppUpdateMode(Long packageId, Integer autoAppUdpateMode) {
        appToAppUpdateMode.put(packageId, autoAppUdpateMode);
    }

    public Integer getAutoAppUpdateMode(Long packageId) {
        // A package with no entry reads as mode 0, so this getter never returns null for an
        // unknown package.
        return appToAppUpdateMode.getOrDefault(packageId, 0);
    }

    /**
     * Keeps the caller's map object itself, so later single-package puts and reads go through that
     * same map.
     */
    public void setAppToAppUpdateMode(Map<Long, Integer> appToAppUpdateMode) {
        this.appToAppUpdateMode = appToAppUpdateMode;
    }

    public Map<Long, Integer> getAppToAppUpdateMode() {
        return appToAppUpdateMode;
    }


    public void setWindowStartTime(Long windowStartTime) {
        this.windowStartTime = windowStartTime;
    }

    public Long getWindowStartTime() {
        return this.windowStartTime;
    }

    public void setWindowEndTime(Long windowEndTime) {
        this.windowEndTime = windowEndTime;
    }

    public Long getWindowEndTime() {
        return this.windowEndTime;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

}
