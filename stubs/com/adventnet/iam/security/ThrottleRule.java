// Stand-in for the maker's request-security library: how many requests a window allows.
package com.adventnet.iam.security;

import java.time.Duration;

public abstract class ThrottleRule {

    protected final Duration window;
    protected final int threshold;

    protected ThrottleRule(String duration, int threshold) {
        this.window = parse(duration);
        this.threshold = threshold;
    }

    public Duration getWindow() {
        return window;
    }

    public int getThreshold() {
        return threshold;
    }

    /** Durations as configured: a number followed by S, M (minutes) or H, for example "5M". */
    static Duration parse(String duration) {
        long amount = Long.parseLong(duration.substring(0, duration.length() - 1));
        switch (Character.toUpperCase(duration.charAt(duration.length() - 1))) {
            case 'S':
                return Duration.ofSeconds(amount);
            case 'H':
                return Duration.ofHours(amount);
            default:
                return Duration.ofMinutes(amount);
        }
    }
}
