package com.me.mdm.server.apps;

/**
 * Compares app version strings such as "23.09.01" part by part: parts that are both numbers
 * compare as numbers (so "10" is above "9"), others as text, and a version that runs out of parts
 * first is the lower one when the rest are equal ("1.2" is below "1.2.1").
 */
public class IOSAppVersionChecker {

    /** Whether the first version is above the second. */
    public boolean isVersionNumberGreater(String version, String otherVersion) {
        return compare(version, otherVersion) > 0;
    }

    /** Whether the first version is the second or above it. */
    public boolean isVersionNumberGreaterOrEqual(String version, String otherVersion) {
        return compare(version, otherVersion) >= 0;
    }

    private int compare(String version, String otherVersion) {
        String[] parts = version.trim().split("\\.");
        String[] otherParts = otherVersion.trim().split("\\.");
        for (int i = 0; i < Math.min(parts.length, otherParts.length); i++) {
            int result;
            if (parts[i].matches("\\d+") && otherParts[i].matches("\\d+")) {
                result = new java.math.BigInteger(parts[i]).compareTo(new java.math.BigInteger(otherParts[i]));
            } else {
                result = parts[i].compareTo(otherParts[i]);
            }
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(parts.length, otherParts.length);
    }
}
