/*
 * Holds patch-window, reboot and skip settings as public fields with preset defaults. Callers can
 * read and write the fields directly or through the getters and setters. oldPatchConfigProps
 * flattens the current values into a HashMap whose keys are the exact field names.
 */
package com.me.dc.configuration.api.v1.model;

import java.util.HashMap;

public class OldPatchConfigCollection {
    /**
     * Both window bounds are strings in HH:mm:ss form, and together the defaults span a full day,
     * from 00:00:00 to 23:59:59.
     */
    public String windowStartTime ="00:00:00";
    public String windowStopTime ="23:59:59";
    /**
     * The integer settings default to 0, 1 or 5 and are boxed, so a setter can store null; that
     * null then appears as a null value in the map.
     */
    public Integer rebootValue = 0;
    public Integer excludeServer = 1;
    public Integer rebootTimeOut = 5;
    public String rebootMessage = "";
    public Integer showProgress = 0;
    public Integer skipCollection = 0;
    /**
     * skipTillTime is a Long defaulting to -1, while skipCollTime is a String defaulting to "0",
     * so map consumers get different value types for the two.
     */
    public Long skipTillTime = -1L;
    public String skipCollTime = "0";
    public String skipScheduleDate = "";
    /**
     * The spelling skipShceduleTime is shared by the field, its getter and setter, and its map
     * key, so renaming only one of them breaks the match.
     */
    public String skipShceduleTime = "";

    public String getWindowStartTime() {
        return windowStartTime;
    }

    public void setWindowStartTime(String windowStartTime) {
        this.windowStartTime = windowStartTime;
    }

    public String getWindowStopTime() {
        return windowStopTime;
    }

    public void setWindowStopTime(String windowStopTime) {
        this.windowStopTime = windowStopTime;
    }

    public Integer getRebootValue() {
        return rebootValue;
    }

    public void setRebootValue(Integer rebootValue) {
        this.rebootValue = rebootValue;
    }

    public Integer getExcludeServer() {
        return excludeServer;
    }

    public void setExcludeServer(Integer excludeServer) {
        this.excludeServer = excludeServer;
    }

    public Integer getRebootTimeOut() {
        return rebootTimeOut;
    }

    public void setRebootTimeOut(Integer rebootTimeOut) {
        this.rebootTimeOut = rebootTimeOut;
    }

    public String getRebootMessage() {
        return rebootMessage;
    }

    public void setRebootMessage(String rebootMessage) {
        this.rebootMessage = rebootMessage;
    }

    public Integer getShowProgress() {
        return showProgress;
    }

    public void setShowProgress(Integer showProgress) {
        this.showProgress = showProgress;
    }

    public Integer getSkipCollection() {
        return skipCollection;
    }

    public void setSkipCollection(Integer skipCollection) {
        this.skipCollection = skipCollection;
    }

    public Long getSkipTillTime() {
        return skipTillTime;
    }

    public void setSkipTillTime(Long skipTillTime) {
        this.skipTillTime = skipTillTime;
    }

    public String getSkipCollTime() {
        return skipCollTime;
    }

    public void setSkipCollTime(String skipCollTime) {
        this.skipCollTime = skipCollTime;
    }

    public String getSkipScheduleDate() {
        return skipScheduleDate;
    }

    public void setSkipScheduleDate(String skipScheduleDate) {
        this.skipScheduleDate = skipScheduleDate;
    }

    public String getSkipShceduleTime() {
        return skipShceduleTime;
    }

    public void setSkipShceduleTime(String skipShceduleTime) {
        this.skipShceduleTime = skipShceduleTime;
    }

    /**
     * Builds a new raw HashMap on every call, with twelve entries keyed by field name. The values
     * are the field contents at call time, all immutable Strings or boxed numbers, so later setter
     * calls do not alter a map already returned.
     */
    public HashMap oldPatchConfigProps() {
        HashMap props = new HashMap();
        props.put("windowStartTime", this.windowStartTime);
        props.put("windowStopTime", this.windowStopTime);
        props.put("rebootValue", this.rebootValue);
        props.put("excludeServer", this.excludeServer);
        props.put("rebootTimeOut", this.rebootTimeOut);
        props.put("rebootMessage", this.rebootMessage);
        props.put("showProgress", this.showProgress);
        props.put("skipCollection", this.skipCollection);
        props.put("skipTillTime", this.skipTillTime);
        props.put("skipCollTime", this.skipCollTime);
        props.put("skipScheduleDate", this.skipScheduleDate);
        props.put("skipShceduleTime", this.skipShceduleTime);
        return props;
    }
}
