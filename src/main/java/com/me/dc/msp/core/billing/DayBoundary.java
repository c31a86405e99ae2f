package com.me.dc.msp.core.billing;

/**
 * Which end of a day a billing time stands for: its first or its last millisecond.
 */
public enum DayBoundary {
    START,
    END
}
