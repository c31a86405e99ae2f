/*
 * Keeps a cached set of enabled module and functionality pairs, built from the UEMFunctionality
 * table rows whose status is true, with each pair stored as a lowercase "module_functionality"
 * string. The two status-changing methods write the table first and then bring the cache in line,
 * either by patching one entry or by clearing the whole set. isFunctionalityAllowed reads that
 * shared cache and rebuilds it from the table when it is null, so a cleared cache is refilled on
 * the next check.
 */
package com.me.ems.framework.common.api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UEMFunctionalityUtil {

    private static final Logger logger = Logger.getLogger(UEMFunctionalityUtil.class.getName());
    /**
     * Cache key under which the org-level Set of allowed keys is stored.
     */
    private static final String UEMFUNCTIONALITY_CACHE_NAME = "AllowedFunctionalities";

    /**
     * Fills the cache eagerly, doing the same work as the lazy rebuild in isFunctionalityAllowed.
     */
    public UEMFunctionalityUtil() {
        initializeAllowedFunctionalityCache();
    }

    /**
     * Reads every row and keeps only those with a true status, then replaces the cached set as a
     * whole. For example, module "Patch" with functionality "Deploy" becomes "patch_deploy". If
     * anything throws, the error is logged and the cache is left as it was.
     */
    private static void initializeAllowedFunctionalityCache() {
        try {
            Set<String> allowedFunctionalities = new HashSet<>();
            SelectQuery funcQuery = new SelectQueryImpl(Table.getTable("UEMFunctionality"));
            funcQuery.addSelectColumn(Column.getColumn("UEMFunctionality", "*"));
            DataObject funcDO = SyMUtil.getPersistence().get(funcQuery);
            Iterator<Row> iter = funcDO.getRows("UEMFunctionality");
            while (iter.hasNext()) {
                Row row = iter.next();
                String moduleName = (String) row.get("MODULE_NAME");
                String funcName = (String) row.get("FUNCTIONALITY_NAME");
                boolean status = (boolean) row.get("FUNCTIONALITY_STATUS");
                if (status) {
                    allowedFunctionalities.add(moduleName.toLowerCase() + "_" + funcName.toLowerCase());
                }
            }
            CacheAccess.getSetImpl().OrgCache.key(UEMFUNCTIONALITY_CACHE_NAME).set(allowedFunctionalities);
            logger.log(Level.INFO, "Allowed Functionalities list cache is populated - " + allowedFunctionalities);
        } catch (Exception ex) {
            Logger.getLogger(UEMFunctionalityUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Matches rows on both functionality and module using the values exactly as given, while the
     * cache entry uses their lowercase form. The cache is touched only when at least one row
     * changed, so an unknown pair leaves both the table and the cache unchanged.
     */
    public static void changeUEMFunctionalityStatus(String module, String functionality, boolean isEnabled) {
        try {
            UpdateQuery uemFuncUpdate = new UpdateQueryImpl("UEMFunctionality");
            uemFuncUpdate.setCriteria(new Criteria(Column.getColumn("UEMFunctionality", "FUNCTIONALITY_NAME"), functionality, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("UEMFunctionality", "MODULE_NAME"), module, QueryConstants.EQUAL)));
            uemFuncUpdate.setUpdateColumn("FUNCTIONALITY_STATUS", isEnabled);
            int updated = SyMUtil.getPersistence().update(uemFuncUpdate);
            if (updated > 0) {
                logger.log(Level.INFO, "UEMFunctionality status is successfully " + (isEnabled ? "Enabled" : "Disabled") + " for " + functionality);
                Set<String> allowedFunctionalities = CacheAccess.getSetImpl().OrgCache.key(UEMFUNCTIONALITY_CACHE_NAME).get();
                String cacheValue = module.toLowerCase() + "_" + functionality.toLowerCase();
                // Writes to the cache only when membership actually differs, so enabling an
                // already allowed key or disabling an absent one does nothing.
                if (isEnabled && !allowedFunctionalities.contains(cacheValue)) {
                    allowedFunctionalities.add(cacheValue);
                    // Stores the modified set back under the cache key so the change is held
                    // there.
                    CacheAccess.getSetImpl().OrgCache.key(UEMFUNCTIONALITY_CACHE_NAME).set(allowedFunctionalities);
                } else if (!isEnabled && allowedFunctionalities.contains(cacheValue)) {
                    allowedFunctionalities.remove(cacheValue);
                    CacheAccess.getSetImpl().OrgCache.key(UEMFUNCTIONALITY_CACHE_NAME).set(allowedFunctionalities);
                }
            } else {
                logger.log(Level.INFO, "Functionality entry is not present in the UEMFunctionality table for " + functionality);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the status for every functionality of the module in one update, however many rows that
     * matches.
     */
    public static void updateUEMModuleStatus(String module, boolean isEnabled) {
        try {
            UpdateQuery uemFuncUpdate = new UpdateQueryImpl("UEMFunctionality");
            uemFuncUpdate.setCriteria(new Criteria(Column.getColumn("UEMFunctionality", "MODULE_NAME"), module, QueryConstants.EQUAL));
            uemFuncUpdate.setUpdateColumn("FUNCTIONALITY_STATUS", isEnabled);
            SyMUtil.getPersistence().update(uemFuncUpdate);

            // Reset cache to force re-population
            CacheAccess.getSetImpl().OrgCache.key(UEMFUNCTIONALITY_CACHE_NAME).set(null);
        } catch (Exception ex) {
            Logger.getLogger(UEMFunctionalityUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Expects cacheKey in the same lowercase "module_functionality" form built above. It returns
     * false when the rebuild fails and the cache is still null.
     */
    public static boolean isFunctionalityAllowed(String cacheKey) {
        Set<String> allowedFunctionalities = CacheAccess.getSetImpl().OrgCache.key(UEMFUNCTIONALITY_CACHE_NAME).get();
        if (allowedFunctionalities == null) {
            initializeAllowedFunctionalityCache();
            allowedFunctionalities = CacheAccess.getSetImpl().OrgCache.key(UEMFUNCTIONALITY_CACHE_NAME).get();
        }
        return allowedFunctionalities != null && allowedFunctionalities.contains(cacheKey);
    }

}
