/*
 * Reads and writes SGC batch settings, which are stored as string parameters through
 * ServiceNowUtil, and falls back to fixed defaults when a parameter is missing or empty. The batch
 * size is also kept in the org-level integer cache: setBatchSize writes both the store and the
 * cache, getBatchSize tries the cache first and refills it on a miss, and deleteBatchParams clears
 * both. The disable time is a millisecond timestamp, and -1 stands for none recorded.
 */
package com.adventnet.sym.server.integration.servicenow.sgc.batch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.integration.servicenow.logger.ServiceNowLoggerConstants;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.logging.Level;

public class SGCBatchUtil {

    public static int getBatchSize() {
        Integer batchSize = CacheAccess.getIntegerImpl().OrgCache.key("SGC_BATCH_SIZE").get();
        // A null or 0 cache value both count as a miss. Example: with an empty cache and a stored
        // "500", this returns 500 and caches it; with no stored value, it caches and returns 2000.
        // A stored "0" is cached as 0, so every call goes back to the store.
        if (batchSize == null || batchSize == 0) {
            batchSize = getBatchSizeFromDB();
            setBatchSizeInCache(batchSize);
        }
        return batchSize;
    }

    public static int getBatchSizeFromDB() {
        final String batchSize = ServiceNowUtil.getInstance().getServiceNowParameter("SGC_BATCH_SIZE");
        // Integer.parseInt throws NumberFormatException on non-numeric text, and nothing here
        // catches it.
        return (batchSize == null || batchSize.isEmpty()) ? 2000 : Integer.parseInt(batchSize);
    }

    public static void setBatchSize(final int batchSize) {
        ServiceNowUtil.getInstance().updateServiceNowParameter("SGC_BATCH_SIZE", String.valueOf(batchSize));
        setBatchSizeInCache(batchSize);
    }

    private static void setBatchSizeInCache(final int batchSize) {
        CacheAccess.getIntegerImpl().OrgCache.key("SGC_BATCH_SIZE").set(batchSize);
    }

    public static int getSchedulerInterval() {
        final String schedulerIntervalStr = ServiceNowUtil.getInstance().getServiceNowParameter("SGC_BATCH_SCHEDULER_INTERVAL");
        return (schedulerIntervalStr == null || schedulerIntervalStr.isEmpty()) ? 15 : Integer.parseInt(schedulerIntervalStr);
    }

    public static Long getDisableTime() {
        final String failedTimeStr = ServiceNowUtil.getInstance().getServiceNowParameter("SGC_BATCH_DISABLE_TIME");
        // -1 signals that no disable time is stored; a non-numeric value throws
        // NumberFormatException from Long.parseLong.
        return (failedTimeStr == null || failedTimeStr.isEmpty()) ? -1L : Long.parseLong(failedTimeStr);
    }

    public static void updateDisableTime(final Long timeInMillis) {
        ServiceNowUtil.getInstance().updateServiceNowParameter("SGC_BATCH_DISABLE_TIME", String.valueOf(timeInMillis));
        ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.INFO, "Scheduler disable time updated : {0} -> {1}", new Object[] {timeInMillis, Utils.getTime(timeInMillis, "yyyy-MM-dd HH:mm:ss")});
    }

    public static void deleteDisableTime() {
        ServiceNowUtil.getInstance().deleteServiceNowParameter("SGC_BATCH_DISABLE_TIME");
        ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.INFO, "Scheduler disable time deleted");
    }

    public static void deleteBatchParams() {
        try {
            ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.INFO, "Deleting SGC_BATCH parameters ...");
            // The LIKE pattern SGC_BATCH_* selects the batch parameters by name prefix; the cached
            // size is removed afterwards so the next getBatchSize reloads from the store.
            final Criteria criteria = new Criteria(Column.getColumn("ServiceNowParams", "PARAM_NAME"), "SGC_BATCH_*", QueryConstants.LIKE);
            DataAccess.delete("ServiceNowParams", criteria);
            CacheAccess.getIntegerImpl().OrgCache.key("SGC_BATCH_SIZE").remove();
        } catch (final Exception ex) {
            ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.SEVERE, "Exception when deleting SGC_BATCH parameters", ex);
        }
    }
}
