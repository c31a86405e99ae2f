package com.me.devicemanagement.framework.server.util;

/**
 * The role of this server in a distributed setup, as a URL rule's "ems_server_type" names it:
 * "probe", "summary" or "standalone" (SyMUtil's server type; the same names the home page entries use).
 */
public class EMSServerUtil {

    private EMSServerUtil() {
    }

    /** Whether this server's role is one of the comma-separated types given. */
    public static boolean isMatchingServerType(String serverTypes) {
        String current = SyMUtil.isProbeServer() ? "probe" : SyMUtil.isSummaryServer() ? "summary" : "standalone";
        for (String type : serverTypes.split(",")) {
            if (type.trim().equalsIgnoreCase(current)) {
                return true;
            }
        }
        return false;
    }
}
