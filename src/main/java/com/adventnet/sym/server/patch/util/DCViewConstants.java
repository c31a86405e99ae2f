/*
 * Holds numeric identifiers for patch, system and office views and reports, so code can refer to a
 * view by name rather than by number.
 */
package com.adventnet.sym.server.patch.util;

public class DCViewConstants {
    /**
     * These are boxed Long values, so compare them with equals. Since == compares references, it
     * can be true for small values such as 74L that fall in Java's -128..127 Long cache, yet false
     * for two separately boxed 10001L.
     */
    public static final Long PATCH_SCAN_STATUS = 10001L;
    public static final Long HIGH_RISK_SOFTWARE = 859L;
    public static final Long HIGH_RISK_SOFTWARE_DETAILED_VIEW = 866L;
    public static final Long APPLICABLE_SYSTEM_FILTER_VIEW = 17261L;
    public static final Long DOWNLOAD_PATCHES = 17011L;
    public static final Long DETAILED_VIEW = 17262L;
    public static final Long LATEST_PATCHES = 17054L;
    public static final Long MISSING_PATCHES = 17251L;
    public static final Long INSTALLED_PATCHES = 17252L;
    public static final Long WIN10_EOL_SYSTEMS = 15013L;
    public static final Long WIN_LEGACY_EOL_SYSTEMS = 15014L;
    public static final Long SYSTEM_COMPLIANCE = 15015L;
    public static final Long RO_COMPLIANCE = 15016L;
    public static final Long REBOOT_PENDING_SYSTEMS_VIEW = 74L;
    public static final Long SYSTEM_HEALTH_REPORT = 15009L;
    public static final Long APPLICABLE_PATCHES = 17253L;
    public static final Long SUPPORTED_PATCHES = 17055L;
    public static final Long RO_PATCH_SUMMARY = 81L;
    public static final Long MISSING_PATCH_AWAITING_APPROVAL = 73L;
    public static final Long APD_MAPPED_SYSTEM_VIEW = 91014L;
    public static final Long APD_NOT_MAPPED_SYSTEM_VIEW = 91015L;
    public static final Long SSP_PATCH_VIEW = 17265L;
    public static final Long SSP_DEPLOYMENT_LIST = 17267L;
    public static final Long SSP_DETAILED_VIEW = 17268L;
    public static final Long APD_SYSTEM_VIEW = 91004L;
}
