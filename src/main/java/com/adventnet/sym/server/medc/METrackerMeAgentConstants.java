/*
 * Holds the short string codes for agent install, upgrade, uninstall and crash outcomes and for
 * computer counts. It also holds two lookup tables: one maps add-on feature names to short codes,
 * and the other maps those codes to Long values.
 */
package com.adventnet.sym.server.medc;

import java.util.HashMap;

public class METrackerMeAgentConstants {
    public static final String INSTALL_FAILURE_CHECKSUM_MISMATCH = "IFCM";
    public static final String INSTALL_FAILURE_EXTRACTION_FAILED = "IFEF";
    public static final String INSTALL_FAILURE_REGISTRATION_FAILED = "IFRF";
    public static final String INSTALL_FAILURE_PROVISION_CRASHED = "IFPC";
    public static final String UNINSTALL_FAILURE_UNREGISTER_FAILED = "UFUF";
    public static final String UNINSTALL_FAILURE_PROVISION_CRASHED = "UFPC";
    public static final String BINARY_CRASH = "BC";
    public static final String LATEST_BUILD_MEAAP_CRASH = "LBMC";
    public static final String INSTALL_FAILURE_DOWNLOAD_FAILURE = "IFDF";
    public static final String LATEST_BUILD_MEAAP_REG_MIGRATION = "LBMRM";
    public static final String UPGRADE_FAILURE_EXTRACTION_FAILED = "UPFEF";
    public static final String UPGRADE_FAILURE_REGISTRATION_FAILED = "UPFRF";
    public static final String UPGRADE_FAILURE_PROVISION_CRASHED = "UPFPC";
    public static final String INSTALL_SUCCESS = "IS";
    public static final String UPGRADE_SUCCESS = "UPS";
    public static final String UNINSTALL_SUCCESS = "US";
    public static final String TOTAL_COMPUTER = "TC";
    public static final String WINDOWS_COMPUTER = "WC";

    /**
     * Double-brace initialization builds an anonymous HashMap subclass that is filled once at
     * class load. The field is final, but the map stays mutable, so any caller can still put or
     * remove entries.
     */
    public static final HashMap<String, String> SUPPORTED_ADDONS = new HashMap<String, String>() {{
        put("ApplicationControl", "ACP");
        put("BitLocker", "BLM");
        put("BrowserSecurity", "BSP");
        put("DeviceControl", "DCP");
        put("EndpointDLP", "DLP");
        put("EDR", "EDR");
        put("Vulnerability", "VMP");
    }};
    /**
     * Keys here are the values of SUPPORTED_ADDONS, so looking up a feature name takes two steps.
     * For example, "BitLocker" gives "BLM" in SUPPORTED_ADDONS, and "BLM" then gives 11223254L
     * here.
     */
    public static final HashMap<String, Long>SUPPORTED_ADDONS_VERSION = new HashMap<String, Long>() {{
        put("ACP", 11223251L);
        put("BLM", 11223254L);
        put("BSP", 111815L);
        put("DCP", 11223221L);
        put("DLP", 11223221L);
        put("EDR", 1040L);
        put("VMP", 0L);

    }};

}
