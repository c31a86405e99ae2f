// Stand-in for the maker's request-security library: a threshold over fixed windows.
package com.adventnet.iam.security;

public class FixedWindowThrottleRule extends ThrottleRule {

    public FixedWindowThrottleRule(String duration, int threshold) {
        super(duration, threshold);
    }
}
