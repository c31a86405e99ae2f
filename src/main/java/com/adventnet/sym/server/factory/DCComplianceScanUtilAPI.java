package com.adventnet.sym.server.factory;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface DCComplianceScanUtilAPI {

    Logger LOGGER = Logger.getLogger(DCComplianceScanUtilAPI.class.getName());

    String COMPLIANCE_SCAN_ALL_COOLING_PERIOD = "compliance.scanall.cooling.period";
    String COOLING_PERIOD_CACHE = "ComplianceScanAllCoolingPeriod";
    String UNDERSCORE = "_";

    /**
     * Returns the cooling period during which scan-all is disabled.
     */
    int getScanAllCoolingPeriod();

    /**
     * Returns whether scan-all is frozen for the given {@link CustomGroup}
     * 
     * @param cgID
     * @return {@code true} if {@code cgID} is under freezing period or {@code false} otherwise
     */
    default boolean isScanAllFrozen(Long cgID, Long loginID) {
        // SAS keys by group only, so every login shares one freeze per group; otherwise each login
        // has its own, e.g. "ComplianceScanAllCoolingPeriod_42_7" for login 42, group 7. Must
        // match the key built in addCacheEntry.
        String cacheKey;
        if (CustomerInfoUtil.isSAS()) {
            cacheKey = COOLING_PERIOD_CACHE + UNDERSCORE + cgID;
        } else {
            cacheKey = COOLING_PERIOD_CACHE + UNDERSCORE + loginID + UNDERSCORE + cgID;
        }
        Object endTime = CacheAccess.getLongImpl().UserCache.key(cacheKey).get();
        // The cached value is an absolute end time in epoch millis. A missing or past entry means
        // not frozen, and it is not removed here.
        if (endTime != null && (Long) endTime > System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Adds an entry to the cache for the scan-all freezing period (if set)
     * 
     * @param freezePeriod Freeze period
     * @param cgID {@link CustomGroup} ID
     */
    default void addCacheEntry(int freezePeriod, Long cgID, Long loginID) {

        LOGGER.log(Level.INFO, "DCComplianceScanUtilAPI: Going to add cache entry for scan-all cooling period of " + freezePeriod + 
            " mins. Custom Group ID: " + cgID);
        // Same key scheme as isScanAllFrozen, or the freeze set here is never seen there.
        String cacheKey;
        if (CustomerInfoUtil.isSAS()) {
            cacheKey = COOLING_PERIOD_CACHE + UNDERSCORE + cgID;
        } else {
            cacheKey = COOLING_PERIOD_CACHE + UNDERSCORE + loginID + UNDERSCORE + cgID;
        }
        try {
            // freezePeriod is in minutes: 30 gives now + 1,800,000 ms. The product is int, so
            // values above 35791 minutes overflow before being added.
            CacheAccess.getLongImpl().UserCache.key(cacheKey).set(System.currentTimeMillis() + (freezePeriod * 60 * 1000));
            LOGGER.log(Level.INFO, "ComplianceScanAllCoolingPeriod Cache : " + cacheKey +" : " +CacheAccess.getLongImpl().UserCache.key(cacheKey).get());
            LOGGER.log(Level.INFO, "DCComplianceScanUtilAPI: Added cache entry for scan-all cooling period of " + freezePeriod + 
                " mins. Custom Group ID: " + cgID);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "DCComplianceScanUtilAPI: Exception occurred while adding cache entry. Custom Group ID: " + cgID);
        }        
    }

    void removeCacheEntry(Long loginID);

    int getProfilesPerScan();
}
