/*
 * Supplies compliance-scan tuning values read from vulnerability parameters, each with a built-in
 * default, and clears a per-user cached cooling period for one custom group by walking every user
 * ID.
 */
package com.me.dcop.compliance.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.factory.DCComplianceScanUtilAPI;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.vulnerability.core.utils.SMPUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;
import java.util.logging.Level;

public class DCComplianceScanUtilAPIImpl implements DCComplianceScanUtilAPI {

    @Override
    public int getScanAllCoolingPeriod() {
        // The default of 90 is used when the parameter is null or not a valid string; a
        // non-numeric value makes parseInt throw, and nothing here catches it.
        int coolingPeriod = 90;

        String value = SMPUtil.getInstance().getVulnParameterFromDB("compliance.scanall.cooling.period");
        if (SyMUtil.isStringValid(value)) {
            coolingPeriod = Integer.parseInt(value);
        }
        return coolingPeriod;
    }

    @Override
    public void removeCacheEntry(Long customGroupId) {
        LOGGER.log(Level.INFO, "DCComplianceScanUtilAPIImpl: Going to remove cache entry for Custom Group ID: " + customGroupId);
        // Only user IDs are selected, because each cache key embeds a user ID and the group ID
        // alone cannot address every entry.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUser"));
        selectQuery.addSelectColumn(new Column("AaaUser", "USER_ID"));
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if (!dataObject.isEmpty()) {
                List<Long> userIdList = DBUtil.getColumnValuesAsList(dataObject.getRows("AaaUser"), "USER_ID");
                for (Long userId : userIdList) {
                    // For example, user 5 and group 301 give the key
                    // ComplianceScanAllCoolingPeriod_5_301.
                    String cacheName = "ComplianceScanAllCoolingPeriod_" + userId + "_" + customGroupId;
                    CacheAccess.getLongImpl().UserCache.key(cacheName).remove();
                    LOGGER.log(Level.INFO, "DCComplianceScanUtilAPIImpl: Removed cache entry for userID: " + userId + ". Custom Group ID: " + customGroupId);
                }
            }
        } catch (Exception e) {
            // Entries removed before the failure stay removed; the exception is logged with its cause.
            LOGGER.log(Level.SEVERE, "DCComplianceScanUtilAPIImpl: Exception occurred while removing cache for Custom Group ID: " + customGroupId, e);
        }
    }

    @Override
    public int getProfilesPerScan() {
        // The default of 2 applies when the parameter is null; a non-numeric or empty value makes
        // Integer.valueOf throw, which is logged and also leaves 2 in place.
        int profilesPCS = 2;

        try {
            String profPCS = SMPUtil.getVulnParameterFromDB("COMPLIANCE_SCAN_PROFILES_PCS");
            if (profPCS != null) {
                profilesPCS = Integer.valueOf(profPCS);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting profiles required per scan", e);
        }
        return profilesPCS;
    }
}
