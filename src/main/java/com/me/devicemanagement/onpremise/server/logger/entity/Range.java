package com.me.devicemanagement.onpremise.server.logger.entity;

/**
 * A closed range of whole numbers: from min to max, both included.
 */
public class Range {
    private final long min;
    private final long max;

    public Range(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }
}
