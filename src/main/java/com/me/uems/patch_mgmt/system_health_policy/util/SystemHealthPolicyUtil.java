/*
 * Reads and seeds the per-customer system-health policy: which third-party apps are included, the
 * advanced health settings and the health-to-severity counts, all queried by customer ID through
 * the persistence layer. getAdvSystemHealthSettings is the cached read path. It first tries an
 * org-cache entry keyed by "advSystemHealthCacheMap" plus the customer ID, then falls back to
 * getAdvSystemHealthSettingsFromDB, and stores a non-empty database result back in that entry.
 * clearAdvSystemHealthSettingsCache drops the entry, so the next read reloads from the database.
 * addAdvSystemHealthSettingsToDB inserts a default settings row with the same defaults the cached
 * read returns when no row exists.
 */
package com.me.uems.patch_mgmt.system_health_policy.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemHealthPolicyUtil {
    
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    
    /**
     * Each call returns a new instance; the class holds no instance state, so instances are
     * interchangeable.
     */
    public static SystemHealthPolicyUtil getInstance() {
        return new SystemHealthPolicyUtil();
    }
    
    /**
     * Returns every IncludedTPAppForHealthCalc row for the customer, or null if the query throws;
     * the declared exception is never actually propagated.
     */
    public DataObject getInclTPAppDO(long custID) throws Exception {
        DataObject getInclTPAppDO = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("IncludedTPAppForHealthCalc", "CUSTOMER_ID"), Long.valueOf(custID), QueryConstants.EQUAL);
            getInclTPAppDO = SyMUtil.getPersistence().get("IncludedTPAppForHealthCalc", crit);
            return getInclTPAppDO;
        }
        catch (Exception ee) {
            logger.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING INCLUDED THIRD PARTY APPLICATION DO" ,ee);
            return null;
        }
    }
    
    
    
    /**
     * Reads IS_INCL_ONLY_APPROVED_PATCH from the first AdvSysHealthSettings row. The result stays
     * false when there is no row, the flag is false, or any exception is thrown and logged.
     */
    public Boolean getIsHealthOnlyForApprovePatch(Long custID){
        Boolean isOnlyAP = false;
        try {
           DataObject dataObject = getHealthAdvDO(custID);
           if(!dataObject.isEmpty()){
               Row row = dataObject.getFirstRow("AdvSysHealthSettings");
               if(row != null && (Boolean) row.get("IS_INCL_ONLY_APPROVED_PATCH")){
                   isOnlyAP = true;
               }
           }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE CHECKING IF HEALTH POLICY IS ONLY FOR APPROVED PATCHES" ,e);
        }
        return isOnlyAP;
    }
    
    
    /**
     * Fetches the customer's AdvSysHealthSettings rows, returning null instead of throwing if the
     * query fails.
     */
    public DataObject getHealthAdvDO(long custID) throws Exception {
        DataObject getHealthAdvDO = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("AdvSysHealthSettings", "CUSTOMER_ID"), Long.valueOf(custID), QueryConstants.EQUAL);
            getHealthAdvDO = SyMUtil.getPersistence().get("AdvSysHealthSettings", crit);
            return getHealthAdvDO;
        }
        catch (Exception ee) {
            logger.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING ADVANCED HEALTH POLICY SETTINGS DO" ,ee);
            return null;
        }
    }
    
    /**
     * Filters HealthToSeverityCount on both HEALTH_TYPE and CUSTOMER_ID (ANDed), so one health
     * type is returned for one customer; null on failure.
     */
    public DataObject getHealthDO(long custID, int systemHealthType) throws Exception {
        DataObject getHealthDO = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("HealthToSeverityCount", "HEALTH_TYPE"), Integer.valueOf(systemHealthType), QueryConstants.EQUAL);
            final Criteria crit2 = new Criteria(Column.getColumn("HealthToSeverityCount", "CUSTOMER_ID"), Long.valueOf(custID), QueryConstants.EQUAL);
            crit = crit.and(crit2);
            getHealthDO = SyMUtil.getPersistence().get("HealthToSeverityCount", crit);
            return getHealthDO;
        }
        catch (Exception ee) {
            logger.log(Level.SEVERE, "EXCEPTION OCCURRED WHILE GETTING HEALTH POLICY DO" ,ee);
            return null;
        }
    }
    
   
    /**
     * Idempotent seeding: a row is inserted only when none exists for the customer, so repeated
     * calls never add duplicates. Failures are logged and swallowed.
     */
    public void addAdvSystemHealthSettingsToDB(final Long custId){
        try {
            DataObject advHealthDO = DBUtil.getDataObjectFromDB("AdvSysHealthSettings", "CUSTOMER_ID", custId);
            logger.log(Level.INFO, "systemHealthUpdate started");
            if (advHealthDO == null || advHealthDO.isEmpty()) {
                advHealthDO = SyMUtil.getPersistence().constructDataObject();
                final Row advHealthRow = new Row("AdvSysHealthSettings");
                advHealthRow.set("CUSTOMER_ID" , custId);
                advHealthRow.set("IS_INCL_ONLY_APPROVED_PATCH",false);
                advHealthRow.set("IS_EXCLUDE_TP", false);
                advHealthRow.set("IS_INCLUDE_TP_CONFIGURED", false);
                advHealthRow.set("IS_EXCLUDE_BIOS", false);
                // EXCLUDE_PATCH_BASED_ON defaults to 1 and EXCLUDE_DAYS to 0, matching the
                // fallback map in getAdvSystemHealthSettings.
                advHealthRow.set("EXCLUDE_PATCH_BASED_ON", 1);
                advHealthRow.set("EXCLUDE_DAYS", 0);
                advHealthDO.addRow(advHealthRow);
                SyMUtil.getPersistence().add(advHealthDO);
                logger.log(Level.INFO, "generated systemHealthUpdate");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "systemHealthUpdate Error Occurred: ", e);
        }
    }
    
    
    /**
     * Builds a comma-joined list of Product NAME values whose PRODUCTID is in tPList, in the
     * DataObject's row order. Every name is followed by a comma, so IDs for "A" and "B" give
     * "A,B,"; no matches give "".
     */
    public String getTPNameList(Object[] tPList) throws DataAccessException {
        final Criteria crit = new Criteria(Column.getColumn("Product", "PRODUCTID"), tPList, QueryConstants.IN);
        final DataObject TPPatchDO = SyMUtil.getPersistence().get("Product", crit);
        final StringBuilder tpNameListBuilder = new StringBuilder("");
        if (!TPPatchDO.isEmpty()) {
            final Iterator it = TPPatchDO.getRows("Product");
            while (it.hasNext()) {
                final Row patchTypeRow = (Row) it.next();
                tpNameListBuilder.append(patchTypeRow.get("NAME")).append(",");
            }
        }
        final String TPNameList = tpNameListBuilder.toString();
        return TPNameList;
    }
    
    
    /**
     * Returns the cached map only if it holds all five compared keys. isIncludeTPConfigured is not
     * among them, so a cached map lacking only that key is still returned.
     */
    public  Map<String, String> getAdvSystemHealthSettings(final Long customerId) {
        Map<String, String> healthPolicy = new HashMap<String, String>();
        try {
            healthPolicy=CacheAccess.getMapImpl().OrgCache.key("advSystemHealthCacheMap" + customerId.toString()).get();
            if (healthPolicy != null && !healthPolicy.isEmpty()) {
                final String[] compareKeys = { "considerOnlyApprovedPatches", "ignoreTPApplications", "ignoreBIOSApplications", "excludePatchBasedOn", "excludePatchForLast" };
                boolean containsAllValues = true;
                for (final String key : compareKeys) {
                    if (!healthPolicy.containsKey(key)) {
                        containsAllValues = false;
                        break;
                    }
                }
                if (containsAllValues) {
                    return healthPolicy;
                }
            }
            // Reached when the cache is empty, missing, or lacks a compared key; the database
            // result replaces whatever the cache held.
            healthPolicy = new HashMap<String, String>();
            healthPolicy = getAdvSystemHealthSettingsFromDB(customerId);
            if (healthPolicy != null && !healthPolicy.isEmpty()) {
                addOrUpdateAdvSystemHealthSettingsCache(healthPolicy, customerId);
            }
            else {
                healthPolicy.put("considerOnlyApprovedPatches", "false");
                healthPolicy.put("ignoreTPApplications", "false");
                healthPolicy.put("isIncludeTPConfigured", "false");
                healthPolicy.put("ignoreBIOSApplications", "false");
                healthPolicy.put("excludePatchBasedOn", String.valueOf(1));
                healthPolicy.put("excludePatchForLast", String.valueOf(0));
            }
        }
        catch (final Exception e) {
           // If an exception occurs, whatever map was last assigned is returned, which may be the
           // initial empty map.
           logger.log(Level.SEVERE,"EXCEPTION OCCURRED WHILE GETTING getAdvSystemHealthSettings {0}",new Object[] { e });
        }
        return healthPolicy;
    }
    
    
    /**
     * Maps each AdvSysHealthSettings column to its setting key as a string (e.g. Boolean false
     * becomes "false"). Returns an empty map when the row is absent or reading fails.
     */
    public Map<String, String> getAdvSystemHealthSettingsFromDB(final Long customerId) {
        Map<String, String> healthPolicy = new HashMap<String, String>();
        try {
            final Row advHealthRow = DBUtil.getRowFromDB("AdvSysHealthSettings", "CUSTOMER_ID", (Object)customerId);
            if (advHealthRow != null) {
                healthPolicy.put("considerOnlyApprovedPatches", advHealthRow.get("IS_INCL_ONLY_APPROVED_PATCH").toString());
                healthPolicy.put("ignoreTPApplications", advHealthRow.get("IS_EXCLUDE_TP").toString());
                healthPolicy.put("isIncludeTPConfigured", advHealthRow.get("IS_INCLUDE_TP_CONFIGURED").toString());
                healthPolicy.put("ignoreBIOSApplications", advHealthRow.get("IS_EXCLUDE_BIOS").toString());
                healthPolicy.put("excludePatchBasedOn", advHealthRow.get("EXCLUDE_PATCH_BASED_ON").toString());
                healthPolicy.put("excludePatchForLast", advHealthRow.get("EXCLUDE_DAYS").toString());
            }
        }
        catch (final Exception e) {
           logger.log(Level.SEVERE,"EXCEPTION OCCURRED WHILE GETTING getAdvSystemHealthSettingsFromDB {0}",new Object[] { e });
        }
        return healthPolicy;
    }
    
    
    /**
     * The key includes customerId.toString(), so a null customerId throws NullPointerException.
     */
    public static void clearAdvSystemHealthSettingsCache(final Long customerId) {
        CacheAccess.getMapImpl().OrgCache.key("advSystemHealthCacheMap" + customerId.toString()).remove();
    }
    
   
    /**
     * Overwrites the customer's cache entry with the given map.
     */
    private static void addOrUpdateAdvSystemHealthSettingsCache(Map<String, String> healthPolicySettings, Long customerId) {
        CacheAccess.getMapImpl().OrgCache.key("advSystemHealthCacheMap" + customerId.toString()).set((Map)healthPolicySettings);
        logger.log(Level.INFO, "dvSystemHealthSettingsCache values for testing : "+healthPolicySettings.toString());
    }
    
    
   
}
