/*
 * Mutable per-logger record of size in megabytes, file count and total duration in days, filled
 * through setters that return the same instance so calls can be chained. Its array form feeds the
 * JSON report built in MeTrackDetails, and the LogRules predicates test its size and duration.
 */
package com.me.devicemanagement.onpremise.server.logger.entity;

public class FileMetrics {
    private String loggerName;
    private double sizeInMB;
    private int count;
    private long totalLogsDurationInDays;

    public String getLoggerName() {
        return loggerName;
    }

    public FileMetrics setLoggerName(String loggerName) {
        this.loggerName = loggerName;
        return this;
    }

    public double getSizeInMB() {
        return sizeInMB;
    }

    public FileMetrics setSizeInMB(double sizeInMB) {
        this.sizeInMB = sizeInMB;
        return this;
    }

    public int getCount() {
        return count;
    }

    public FileMetrics setCount(int count) {
        this.count = count;
        return this;
    }

    public long getTotalLogsDurationInDays() {
        return totalLogsDurationInDays;
    }

    public FileMetrics setTotalLogsDurationInDays(long totalLogsDurationInDays) {
        this.totalLogsDurationInDays = totalLogsDurationInDays;
        return this;
    }

    /**
     * Element order is loggerName, sizeInMB, count, totalLogsDurationInDays; MeTrackDetails writes
     * each row into its JSON in this order, so reordering changes the report layout.
     */
    public Object[] toArray() {
        return new Object[]{loggerName, sizeInMB, count, totalLogsDurationInDays};
    }

    @Override
    public String toString() {
        return "FileMetrics{" +
                "loggerName='" + loggerName + '\'' +
                ", sizeInMB=" + sizeInMB +
                ", count=" + count +
                ", totalLogsDuration=" + totalLogsDurationInDays +
                '}';
    }
}
