/*
 * Mutable settings holder for two Range bounds and two integer limits, each set through a chained
 * setter that returns this instance; integers left unset stay 0 and ranges left unset stay null.
 */
package com.me.devicemanagement.onpremise.server.logger.entity;

public class LoggerSettings {
    /**
     * Stays null until setValidDaysRange is called, and toString then prints "null" for it rather
     * than failing.
     */
    private Range validDaysRange;
    private Range validSizeRange;
    private int maximumMeTrackLimit;
    private int schedulerDaysInterval;

    public Range getValidDaysRange() {
        return validDaysRange;
    }

    public LoggerSettings setValidDaysRange(Range validDaysRange) {
        this.validDaysRange = validDaysRange;
        return this;
    }

    public Range getValidSizeRange() {
        return validSizeRange;
    }

    public LoggerSettings setValidSizeRange(Range validSizeRange) {
        this.validSizeRange = validSizeRange;
        return this;
    }

    public int getMaximumMeTrackLimit() {
        return maximumMeTrackLimit;
    }

    public LoggerSettings setMaximumMeTrackLimit(int maximumMeTrackLimit) {
        this.maximumMeTrackLimit = maximumMeTrackLimit;
        return this;
    }

    public int getSchedulerDaysInterval() {
        return schedulerDaysInterval;
    }

    public LoggerSettings setSchedulerDaysInterval(int schedulerDaysInterval) {
        this.schedulerDaysInterval = schedulerDaysInterval;
        return this;
    }

    /**
     * Both ranges are rendered through their own toString, so this text depends on how the Range
     * class formats itself.
     */
    @Override
    public String toString() {
        return "LoggerSettings{" +
                "validDaysRange=" + validDaysRange +
                ", validSizeRange=" + validSizeRange +
                ", maximumMeTrackLimit=" + maximumMeTrackLimit +
                ", schedulerDaysInterval=" + schedulerDaysInterval +
                '}';
    }
}
