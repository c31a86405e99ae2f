package com.me.devicemanagement.framework.utils.unit;

import java.util.Locale;

/**
 * Units of data size, each 1024 of the one before it.
 */
public enum SizeUnit {
    BYTE("Bytes"), KB("KB"), MB("MB"), GB("GB"), TB("TB");

    private final String label;

    SizeUnit(String label) {
        this.label = label;
    }

    /** The size, given in this unit, in bytes. */
    public double toBytes(double size) {
        return size * Math.pow(1024, ordinal());
    }

    /**
     * The size (in this unit) in the largest unit it makes at least one of, with two decimals, such as
     * "1.50 MB"; a size under one kilobyte stays in bytes.
     */
    public String toReadableFormat(double size) {
        double bytes = toBytes(size);
        SizeUnit unit = BYTE;
        for (SizeUnit candidate : values()) {
            if (Math.abs(bytes) >= Math.pow(1024, candidate.ordinal())) {
                unit = candidate;
            }
        }
        double value = bytes / Math.pow(1024, unit.ordinal());
        return unit == BYTE ? String.format(Locale.ROOT, "%.0f %s", value, unit.label) : String.format(Locale.ROOT, "%.2f %s", value, unit.label);
    }
}
