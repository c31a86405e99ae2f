package com.me.devicemanagement.onpremise.server.logger.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A closed range of whole numbers: from min to max, both included. The logger settings read it from JSON as
 * {"min": N, "max": M}.
 */
public class Range {
    private final long min;
    private final long max;

    @JsonCreator
    public Range(@JsonProperty("min") long min, @JsonProperty("max") long max) {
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
