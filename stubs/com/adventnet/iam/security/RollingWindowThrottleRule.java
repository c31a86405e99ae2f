// Stand-in for the maker's request-security library: a threshold over a rolling window, with a lock
// period once it is passed.
package com.adventnet.iam.security;

import java.time.Duration;

public class RollingWindowThrottleRule extends ThrottleRule {

    private final Duration lockPeriod;

    public RollingWindowThrottleRule(String duration, int threshold, String lockPeriod) {
        super(duration, threshold);
        this.lockPeriod = parse(lockPeriod);
    }

    public Duration getLockPeriod() {
        return lockPeriod;
    }
}
