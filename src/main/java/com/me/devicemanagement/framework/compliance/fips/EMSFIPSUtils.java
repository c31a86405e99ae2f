/*
 * Reports whether FIPS mode is configured, reading the setting once and caching the answer.
 */
package com.me.devicemanagement.framework.compliance.fips;

import com.adventnet.persistence.PersistenceInitializer;

public class EMSFIPSUtils {
    private static Boolean isFIPSEnabled;
    public static boolean isFIPSModeEnabled(){
        if(isFIPSEnabled == null) {
            String fips = PersistenceInitializer.getConfigurationValue("fips.file.changes.configured");
            // parseBoolean gives true only for "true" in any letter case; null or any other value
            // gives false, and that result is then cached.
            isFIPSEnabled = Boolean.parseBoolean(fips);
        }
        return isFIPSEnabled;
    }
}
