/*
 * Stores patch report parameters as name/value rows in the PatchReportDetails table and mirrors
 * them in one String-to-String map kept in the cache under the PATCH_REPORT_DETAILS_CACHE_NAME
 * key. Reads go cache-first: getPatchReportDetailsProps serves what the map holds, queries the
 * table only for names it lacks, then saves the enlarged map back. Writes take two routes. The
 * single-value method writes the row at once and then the cache entry. The Properties method
 * updates only the cache and flushes a fixed set of names to the table through cacheToDBWriteBack
 * once a day has passed since the last flush. Most methods catch and log their exceptions rather
 * than throwing them.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchResourceSummaryUtil {

    private static final String sourceClass = "PatchResourceSummaryUtil";
    /**
     * Shared logger for every method here; failures are reported through it instead of being
     * thrown to callers.
     */
    private static final Logger logger = Logger.getLogger("PatchSummaryLogger");

    /**
     * Writes one parameter straight to the table and then mirrors the value into the cache map. It
     * inserts a row when no row has this PARAM_NAME and otherwise overwrites the first matching
     * row. Any failure is logged and swallowed, so callers cannot tell whether the write happened.
     */
    public static void addOrUpdatePatchReportDetails(String paramName, Object paramValue) {
        String methodName = "addOrUpdatePatchReportDetails";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchReportDetails"));
            selectQuery.addSelectColumn(new Column("PatchReportDetails", "PARAM_ID"));
            selectQuery.addSelectColumn(new Column("PatchReportDetails", "PARAM_NAME"));
            selectQuery.addSelectColumn(new Column("PatchReportDetails", "PARAM_VALUE"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null) {
                Row row;
                if (dataObject.isEmpty()) {
                    row = new Row("PatchReportDetails");
                    row.set("PARAM_NAME", paramName);
                    row.set("PARAM_VALUE", paramValue);
                    dataObject.addRow(row);
                    logger.log(Level.INFO, "Adding Patch Report Details Data :: ParamName: {0}, ParamValue: {1}", new Object[]{paramName, paramValue});
                } else {
                    // Only the first row is changed; if several rows share the name, the others
                    // keep their old values.
                    row = dataObject.getFirstRow("PatchReportDetails");
                    row.set("PARAM_VALUE", paramValue);
                    dataObject.updateRow(row);
                    logger.log(Level.INFO, "Updating Patch Report Details Data :: ParamName: {0}, ParamValue: {1}", new Object[]{paramName, paramValue});
                }
                if (!dataObject.isEmpty()) {
                    DataAccess.update(dataObject);
                }
                // The cache is touched only after the table update returned, so a failed write
                // leaves the cache unchanged; String.valueOf turns a null value into the text
                // "null" in the cache.
                addOrUpdatePatchReportsCache(paramName, String.valueOf(paramValue));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in: PatchResourceSummaryUtil : addOrUpdatePatchReportDetails : " + e);
        }
    }

    /**
     * Looks up a single name through the cache-first path and returns its value as text.
     */
    public static String getPatchReportDetails(String paramName) {
        String methodName = "getPatchReportDetails";
        try {
            // This chain throws when the name exists in neither the cache nor the table, or when
            // the props lookup failed and returned null; the catch turns that into a SEVERE log
            // entry and a null result.
            String paramValue = getPatchReportDetailsProps(paramName).get(paramName).toString();
            return paramValue;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in: PatchResourceSummaryUtil : " + methodName + " : ", e);
            return null;
        }
    }

    /**
     * Returns a Properties holding each requested name that has a value, taken from the cache when
     * present there and from the table otherwise. Names found nowhere are simply absent, and the
     * whole result is null if anything throws.
     */
    public static Properties getPatchReportDetailsProps(String... params) {
        Properties props = new Properties();
        Set<String> paramTobeFetchedFromDB = new HashSet<>();
        String methodName = "getPatchReportDetails";
        try {
            Map<String, String> reportCacheMap = (Map<String, String>) CacheAccess.getMapImpl().OrgCache.key("PATCH_REPORT_DETAILS_CACHE_NAME").get();
            // A missing or empty map is treated as a cold cache: every requested name goes to the
            // table, and a new map is started that will replace the cached one.
            if (reportCacheMap == null || reportCacheMap.isEmpty()) {
                reportCacheMap = new HashMap<>();
                paramTobeFetchedFromDB.addAll(Arrays.asList(params));
            } else {
                for (String param : params) {
                    // A key mapped to null counts as missing and is reloaded. Example: params {A,
                    // B} with cache {A=1} put A=1 in the result and send only B to the query.
                    if (reportCacheMap.containsKey(param) && reportCacheMap.get(param) != null) {
                        props.put(param, reportCacheMap.get(param));
                    } else {
                        paramTobeFetchedFromDB.add(param);
                    }
                }
            }
            // Load the params missing from the cache and store them back into it
            if (!paramTobeFetchedFromDB.isEmpty()) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchReportDetails"));
                selectQuery.addSelectColumn(new Column("PatchReportDetails", "PARAM_ID"));
                selectQuery.addSelectColumn(new Column("PatchReportDetails", "PARAM_NAME"));
                selectQuery.addSelectColumn(new Column("PatchReportDetails", "PARAM_VALUE"));
                // One IN query covers every missing name, and the set drops duplicates passed in
                // params.
                selectQuery.setCriteria(new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), paramTobeFetchedFromDB.toArray(new String[0]), QueryConstants.IN));
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("PatchReportDetails");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        String paramName = (String) row.get("PARAM_NAME");
                        String paramValue = (String) row.get("PARAM_VALUE");
                        // Properties rejects null values, so a row whose PARAM_VALUE is null
                        // throws here and the whole call returns null.
                        props.put(paramName, paramValue);
                        reportCacheMap.put(paramName, paramValue);
                    }
                }
            }
            // The map is written back only when a query ran; names absent from the table stay
            // absent from the cache and are queried again on every call.
            if (!paramTobeFetchedFromDB.isEmpty()) {
                CacheAccess.getMapImpl().OrgCache.key("PATCH_REPORT_DETAILS_CACHE_NAME").set(reportCacheMap);
            }
            return props;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in: PatchResourceSummaryUtil : " + methodName + " : ", e);
            return null;
        }
    }

    /**
     * Reads one value directly from the table, skipping the cache and never updating it; returns
     * null when no row matches or the query fails.
     */
    public static String getPatchReportDetailsFromDB(String paramName) {
        String methodName = "getPatchReportDetails";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchReportDetails"));
            selectQuery.addSelectColumn(new Column("PatchReportDetails", "PARAM_ID"));
            selectQuery.addSelectColumn(new Column("PatchReportDetails", "PARAM_VALUE"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject == null || dataObject.isEmpty()) {
                return null;
            }
            Iterator iterator = dataObject.getRows("PatchReportDetails");
            // Only the first matching row is used.
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String data = (String) row.get("PARAM_VALUE");
                return data;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in: PatchResourceSummaryUtil : " + methodName + " : ", e);
            return null;
        }
        return null;
    }

    /**
     * Merges every entry of patchReportProps into the cached map as text and stores the map again.
     * The table is written only through the periodic flush below, so until then these values live
     * in the cache alone.
     */
    public static void addOrUpdatePatchReportDetails(Properties patchReportProps) {
        String methodName = "addOrUpdatePatchReportDetails::patchReportProps";
        try {
            Map<String, String> reportCacheMap = (Map<String, String>) CacheAccess.getMapImpl().OrgCache.key("PATCH_REPORT_DETAILS_CACHE_NAME").get();
            // Unlike the read path, an empty map is kept and extended rather than replaced.
            if (reportCacheMap == null) {
                reportCacheMap = new HashMap<>();
            }
            Enumeration enumeration = patchReportProps.propertyNames();
            while (enumeration.hasMoreElements()) {
                String paramName = enumeration.nextElement().toString();
                reportCacheMap.put(paramName, patchReportProps.get(paramName).toString());
            }
            CacheAccess.getMapImpl().OrgCache.key("PATCH_REPORT_DETAILS_CACHE_NAME").set(reportCacheMap);
            // Persist the cached values to the database at most once a day
            if (!reportCacheMap.containsKey("LAST_PATCH_REPORT_DETAILS_CACHE_DB_WRITE_BACK") || System.currentTimeMillis() - Long.parseLong(reportCacheMap.get("LAST_PATCH_REPORT_DETAILS_CACHE_DB_WRITE_BACK").toString()) >= 86400000L) {
                cacheToDBWriteBack();
                // The stamp is recorded even if the flush failed, because cacheToDBWriteBack logs
                // and swallows its errors, so the next attempt waits another day. This key is not
                // among the flushed names, so it exists only in the cache.
                addOrUpdatePatchReportsCache("LAST_PATCH_REPORT_DETAILS_CACHE_DB_WRITE_BACK", Long.toString(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in: PatchResourceSummaryUtil : addOrUpdatePatchReportDetails::patchReportProps : ", e);
        }
    }

    /**
     * Copies a fixed list of seven names from the cache into the table, updating rows that exist
     * and inserting the rest in one DataAccess.update.
     */
    public static void cacheToDBWriteBack() {
        String methodName = "cacheToDBWriteBack::patchReportProps";
        try {
            // Names missing from the cache are first filled from the table. Names found nowhere
            // are not in the result, so they are neither updated nor inserted. If this call
            // returns null, the next line throws and the catch logs it.
            Properties patchReportProps = getPatchReportDetailsProps(new String[]{"PatchSummaryInterval", "noResourceSummarySchedulerExec", "LastSummaryGenTime", "checkAndUpdateApdCountData", "fallBackResSummary", "APD_TARGETS_LAST_POPULATION_TIME", "PATCH_FULL_SCAN_DIFF_DO_PARAM"});
            // A mutable copy of the names found; each name that already has a row is removed
            // during the update loop, leaving only names that need new rows.
            Set<String> paramNameList = new HashSet<>(patchReportProps.stringPropertyNames());
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchReportDetails"));
            selectQuery.addSelectColumn(new Column("PatchReportDetails", "PARAM_ID"));
            selectQuery.addSelectColumn(new Column("PatchReportDetails", "PARAM_NAME"));
            selectQuery.addSelectColumn(new Column("PatchReportDetails", "PARAM_VALUE"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), paramNameList.toArray(new String[0]), QueryConstants.IN));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            StringBuilder paramAddOrUpdateLog = new StringBuilder();
            if (dataObject != null) {
                // Update existing rows, then insert the params that have no row yet
                Iterator<Row> patchReportRows = dataObject.getRows("PatchReportDetails");
                paramAddOrUpdateLog.append(patchReportRows.hasNext() ? "Updating Params:: " : "");
                while (patchReportRows.hasNext()) {
                    Row patchReportRow = patchReportRows.next();
                    // The value is looked up by the row's own name, and the query returns only
                    // names in paramNameList, so each lookup finds a value.
                    patchReportRow.set("PARAM_VALUE", patchReportProps.get(patchReportRow.get("PARAM_NAME")));
                    paramNameList.remove(patchReportRow.get("PARAM_NAME"));
                    dataObject.updateRow(patchReportRow);
                    paramAddOrUpdateLog.append(" Param Name:: " + patchReportRow.get("PARAM_NAME") + " Param Value:: " + patchReportRow.get("PARAM_VALUE"));
                }
                paramAddOrUpdateLog.append(!paramNameList.isEmpty() ? " ::Inserting Params:: " : "");
                // Example: names {A, B} with only A in the table update A's row above and add a
                // new row for B here.
                for (String paramName : paramNameList) {
                    Row patchReportRow = new Row("PatchReportDetails");
                    patchReportRow.set("PARAM_NAME", paramName);
                    patchReportRow.set("PARAM_VALUE", patchReportProps.get(paramName));
                    dataObject.addRow(patchReportRow);
                    paramAddOrUpdateLog.append(" Param Name:: " + paramName + " Param Value:: " + patchReportProps.get(paramName));
                }
                // The update runs and the log line is written only when at least one row was
                // fetched or added.
                if (!dataObject.isEmpty()) {
                    DataAccess.update(dataObject);
                    logger.log(Level.INFO, paramAddOrUpdateLog.toString());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in: PatchResourceSummaryUtil : cacheToDBWriteBack::patchReportProps : ", e);
        }
    }

    /**
     * Sets one key in the cached map; if that fails, the key is removed so the cache does not keep
     * an older value for it. A failure of the removal itself propagates to the caller.
     */
    private static void addOrUpdatePatchReportsCache(String paramKey, String paramValue) {
        try {
            CacheAccess.getMapImpl().OrgCache.key("PATCH_REPORT_DETAILS_CACHE_NAME").put(paramKey, paramValue);
        } catch (Exception e) {
            CacheAccess.getMapImpl().OrgCache.key("PATCH_REPORT_DETAILS_CACHE_NAME").removeCache(paramKey);
        }
    }

    /**
     * Removes a name from the cache map and then deletes its row. The cache is cleared first, so
     * if the delete fails and is only logged, the next cache-first read finds the name missing,
     * reloads the old value from the table and caches it again.
     */
    public static void unsetParamFromPatchReportsDetails(final String paramKey) {
        final Map<String, String> patchReportsDetailsCache = (Map<String, String>) CacheAccess.getMapImpl().OrgCache.key("PATCH_REPORT_DETAILS_CACHE_NAME").get();
        // With no cached map there is nothing to remove, and the delete still runs.
        if (patchReportsDetailsCache != null) {
            patchReportsDetailsCache.remove(paramKey);
            CacheAccess.getMapImpl().OrgCache.key("PATCH_REPORT_DETAILS_CACHE_NAME").set(patchReportsDetailsCache);
        }
        DeleteQuery deleteQuery = new DeleteQueryImpl("PatchReportDetails");
        deleteQuery.setCriteria(new Criteria(new Column("PatchReportDetails", "PARAM_NAME"), paramKey, QueryConstants.EQUAL));
        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            // Only DataAccessException is caught here; other exceptions from this method reach the
            // caller, unlike most methods in this class.
            PatchResourceSummaryUtil.logger.log(Level.WARNING, e, () -> new StringBuilder().append("Unable to delete param ").append(paramKey).append(" from table ").append("PatchReportDetails").toString());
        }
    }

}
