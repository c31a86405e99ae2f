package com.adventnet.sym.server.mdm.util;

/**
 * Compares OS versions such as "16.4.1" part by part as numbers; a missing part counts as 0, so
 * "16" equals "16.0". A part that is not a number counts as 0, and so does a null or empty version.
 */
public class VersionChecker {

    public boolean isGreaterOrEqual(String version, String otherVersion) {
        return compare(version, otherVersion) >= 0;
    }

    public boolean isGreater(String version, String otherVersion) {
        return compare(version, otherVersion) > 0;
    }

    private int compare(String version, String otherVersion) {
        String[] parts = split(version);
        String[] otherParts = split(otherVersion);
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int result = Long.compare(part(parts, i), part(otherParts, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static String[] split(String version) {
        return version == null || version.trim().isEmpty() ? new String[0] : version.trim().split("\\.");
    }

    private static long part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0L;
        }
        try {
            return Long.parseLong(parts[index].trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
