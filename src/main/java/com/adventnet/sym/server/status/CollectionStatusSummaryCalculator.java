/*
 * Maintains two summary tables: ResToCfgSummary, holding per-resource configuration counts and
 * latest history id, and ConfigTypeSummary, holding per-configuration deployed counts and latest
 * config data id. The incremental path goes updateCollectionStatusSummary, then
 * getModifiedResourceIdList to find resources with history applied after a given time, then
 * updateCollectionStatusSummaryForResources to split them into batches of 100, then
 * updateResToCfgSummary to delete and re-insert each batch's rows. updateConfigReportsTables
 * instead empties both tables and rebuilds them, picking a SQL string by the configured database
 * name. One shared instance comes from getInstance. The incremental path logs and swallows errors,
 * while the full rebuild lets them propagate to its caller.
 */
package com.adventnet.sym.server.status;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class CollectionStatusSummaryCalculator {

    /**
     * Looked up by name, so any other code asking for "CollectionStatusLogger" writes to the same
     * logger.
     */
    private static Logger logger = Logger.getLogger("CollectionStatusLogger");
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static CollectionStatusSummaryCalculator collnStatusSumCal = null;
    /**
     * Passed as the source class to every SyMLogger call in this class.
     */
    private static String className = "CollectionStatusSummaryCalculator";

    /**
     * Private Constructor for singleton class
     */
    private CollectionStatusSummaryCalculator(){
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized CollectionStatusSummaryCalculator getInstance() {

        if(collnStatusSumCal == null) {
            collnStatusSumCal = new CollectionStatusSummaryCalculator();
        }

        return collnStatusSumCal;
    }

    /**
     * This method is used for update for Resource vs Config status summary.
     *
     * @param lastUpdatedTime - Only history details added after this time will
     * be considered for updating the table details.
     */
    public void updateCollectionStatusSummary(long lastUpdatedTime) {

        String methodName = "updateCollectionStatusSummary";
        // Logged as raw epoch milliseconds, not as a formatted date.
        long startTime = System.currentTimeMillis();
        SyMLogger.info(logger, className, methodName, "Starting Resource to Configuration Status update "
                + "computation at: " + startTime + " with last updated time: " + lastUpdatedTime);

        // getModifiedResourceIdList catches its own errors and returns a possibly empty list, so a
        // failed lookup leads to an early return in the batching step rather than to this catch.
        try {
            List resIds = getModifiedResourceIdList(lastUpdatedTime);
            updateCollectionStatusSummaryForResources(resIds);
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Caught exception while updating ResToCfgSummary details.", ex);
        } finally {
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, className, methodName, "Completing Resource to Configuration Status update "
                    + "computation computation at: " + endTime + "\n");
        }
    }

    /**
	 * Updates ResToCfgSummary details for all the resources in the list. This
	 * list is chunked and updated using multiple queries.
	 *
	 * @param resourceIdList - List of resources for which the summary details
	 * needs to be updated.
	 */
    private void updateCollectionStatusSummaryForResources(List resourceIdList) {

        String methodName = "updateCollectionStatusSummaryForResources";
        try {
            int totalCnt = resourceIdList.size();
            SyMLogger.debug(logger, className, methodName, "ResourceIds for which the summary to be calculated: {0}", new Object[]{resourceIdList});
            // With no modified resources, no delete or insert is issued at all.
            if (totalCnt <= 0) {
                return;
            }

            // Batch size. With 250 ids the slices are [0,100), [100,200) and [200,250); processed
            // reaches 100, 200 and 250, and the loop stops.
            int updateSize = 100;
            int startPos = 0, endPos = updateSize, processed = 0;
            List subResIds;
            do {
                // Clamps the last slice so subList never runs past the end of the list.
                if (totalCnt < endPos) {
                    endPos = totalCnt;
                }
                // subList returns a view backed by the original list, which updateResToCfgSummary
                // only reads through toArray.
                subResIds = resourceIdList.subList(startPos, endPos);
                // updateResToCfgSummary catches its own exceptions, so one failed batch does not
                // stop the later batches.
                updateResToCfgSummary(subResIds);
                processed += subResIds.size();
                startPos = endPos;
                endPos += updateSize;
            } while (processed < totalCnt);

        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Caught exception while updating ResToCfgSummary details for resource ids: " + resourceIdList, ex);
        }
    }

    /**
     * Used to get the list of resource ids for which the history entry is added
     * after the given time.
     *
     * @param lastUpdateTime - Time for comparing the added time of history
     * details.
     * @return List - used for holding resource ids.
     */
    private List getModifiedResourceIdList(long lastUpdateTime) {
        String methodName = "getModifiedResourceIdList";
        List resIds = new ArrayList();
        try {
            String baseTableName = "UpdatedConfigHistory";
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            // Inner join: only history rows that have a matching AppliedConfigHistory row are
            // considered, and that table supplies the APPLIED_TIME used in the filter.
            query.addJoin(new Join("UpdatedConfigHistory", "AppliedConfigHistory", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.INNER_JOIN));

            query.addSelectColumn(new Column("UpdatedConfigHistory", "RESOURCE_ID"));
            query.addSelectColumn(new Column("UpdatedConfigHistory", "CONFIG_DATA_ID"));

            Column col = Column.getColumn("AppliedConfigHistory", "APPLIED_TIME");
            // Strictly greater than, so history applied exactly at lastUpdateTime is not picked up
            // again.
            Criteria criteria = new Criteria(col, new Long(lastUpdateTime), QueryConstants.GREATER_THAN);
            query.setCriteria(criteria);

            DataObject resultDO = SyMUtil.getPersistence().get(query);
            if (!resultDO.isEmpty()) {
                // Only the UpdatedConfigHistory rows are read; the joined table serves just for
                // filtering.
                Iterator uchRows = resultDO.getRows(baseTableName);

                while (uchRows.hasNext()) {
                    Row row = (Row) uchRows.next();
                    Long resId = (Long) row.get("RESOURCE_ID");
                    // A resource with several new history entries is listed once, in first-seen
                    // order. The check is a linear scan of the list.
                    if (!resIds.contains(resId)) {
                        resIds.add(resId);
                    }
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Caught exception while retrieving history records for updating resource to config summary.", ex);
        }

        // After an exception this holds whatever was gathered before the failure, which may be
        // nothing.
        return resIds;
    }

    /**
     * This API updates ResToCfgSummary table details for all the resource ids
     * given. Before adding the summary details, previously stored summary
     * details of all the resources available in resIds list will be deleted.
     * Then the new summary will be calculated and inserted for all the resource
     * ids.
     *
     * @param resIds List to hold the resource ids for which the summary to be
     * calculated.
     */
    private void updateResToCfgSummary(List resIds) {

        String methodName = "updateResToCfgSummary";
        try {
            SyMLogger.debug(logger, className, methodName, "ResourceIds list for which the summary to be calculated: {0}", new Object[]{resIds});
            SyMLogger.info(logger, className, methodName, "ResourceIds count for which the summary to be calculated: " + resIds.size());

            String sqlString = "";
            // The list elements must be Long, as built by getModifiedResourceIdList, or this cast
            // fails.
            Long res_ids[] = (Long[]) resIds.toArray(new Long[resIds.size()]);
            RelationalAPI relapi = RelationalAPI.getInstance();

            Criteria res_list_crit = new Criteria(Column.getColumn("ResToCfgSummary", "RESOURCE_ID"), res_ids,
                    QueryConstants.IN);
            // Existing summary rows for these resources are removed first, so the insert below
            // does not add a second row for a resource already present.
            DataAccess.delete("ResToCfgSummary", res_list_crit);

            // ConfigUtil supplies the SELECT for these resources, and DBUtil wraps it into an
            // INSERT INTO ... SELECT. The three column names must match the SELECT's output
            // columns in order.
            sqlString = DBUtil.getInsertIntoSelectQuery("ResToCfgSummary", ConfigUtil.getUpdateResourceToCfgSummary(res_ids),
                    new String[]{"RESOURCE_ID", "TOTAL_CONFIG_COUNT", "RECENT_HISTORY_ID"});

            SyMLogger.debug(logger, className, methodName, "SQL to update summary for ResourceIds: {0}", new Object[]{sqlString});
            relapi.execute(sqlString);
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Caught exception while updating updateResToCfgSummary table for resource ids: " + resIds, ex);
        }
    }
    
    /**
     * This method rebuilds the ResToCfgSummary and ConfigTypeSummary tables.
     */
    
    public void updateConfigReportsTables() throws Exception{
        // Log lines from this method carry the label "updateResToCfgTable".
        String sourceMethod = "updateResToCfgTable";
        String sqlString = "";
        RelationalAPI relapi = RelationalAPI.getInstance();
        
        // The inner query groups history by collection, configuration and resource, keeping the
        // highest HISTORY_ID per group and skipping the listed CONFIG_IDs. The outer query keeps
        // groups whose collection is a config collection with COLLECTION_STATE 0, then per
        // resource counts the groups and takes the maximum history id. Example: resource 5 with
        // groups (C1, A, 10), (C1, B, 12) and (C2, A, 7), all qualifying, gives the row (5, 3,
        // 12).
        String mysqlQuery = "INSERT INTO ResToCfgSummary(RESOURCE_ID, TOTAL_CONFIG_COUNT, RECENT_HISTORY_ID) SELECT sub.RESOURCE_ID, COUNT(*) , MAX(sub.max_HISTORY_ID) FROM " +
                "(SELECT cfgdc.COLLECTION_ID, MAX(uch.HISTORY_ID) AS max_HISTORY_ID, uch.RESOURCE_ID FROM UpdatedConfigHistory AS uch INNER JOIN ConfigData AS cdata " 
                + "ON cdata.CONFIG_DATA_ID=uch.CONFIG_DATA_ID INNER JOIN CfgDataToCollection AS cfgdc ON cfgdc.CONFIG_DATA_ID=uch.CONFIG_DATA_ID " 
                + "WHERE cdata.CONFIG_ID NOT IN (161,162,251,402,403) GROUP BY cfgdc.COLLECTION_ID, cdata.CONFIG_ID, uch.RESOURCE_ID) AS sub " 
                + "INNER JOIN Collection AS Collection ON Collection.COLLECTION_ID=sub.COLLECTION_ID " 
                +"WHERE Collection.IS_CONFIG_COLLECTION=true AND Collection.COLLECTION_STATE = 0 GROUP BY sub.RESOURCE_ID";
        
        // Same as the MySQL text except that IS_CONFIG_COLLECTION is compared with the string
        // literal 'true'.
        String mssqlQuery = "INSERT INTO ResToCfgSummary(RESOURCE_ID, TOTAL_CONFIG_COUNT, RECENT_HISTORY_ID) SELECT sub.RESOURCE_ID, COUNT(*) , MAX(sub.max_HISTORY_ID) FROM " +
                "(SELECT cfgdc.COLLECTION_ID, MAX(uch.HISTORY_ID) AS max_HISTORY_ID, uch.RESOURCE_ID FROM UpdatedConfigHistory AS uch INNER JOIN ConfigData AS cdata " 
                + "ON cdata.CONFIG_DATA_ID=uch.CONFIG_DATA_ID INNER JOIN CfgDataToCollection AS cfgdc ON cfgdc.CONFIG_DATA_ID=uch.CONFIG_DATA_ID " 
                + "WHERE cdata.CONFIG_ID NOT IN (161,162,251,402,403) GROUP BY cfgdc.COLLECTION_ID, cdata.CONFIG_ID, uch.RESOURCE_ID) AS sub " 
                + "INNER JOIN Collection AS Collection ON Collection.COLLECTION_ID=sub.COLLECTION_ID " 
                +"WHERE Collection.IS_CONFIG_COLLECTION='true' AND Collection.COLLECTION_STATE = 0 GROUP BY sub.RESOURCE_ID";
        
        // Text identical to the SQL Server variant.
        String pgsqlQuery = "INSERT INTO ResToCfgSummary(RESOURCE_ID, TOTAL_CONFIG_COUNT, RECENT_HISTORY_ID) SELECT sub.RESOURCE_ID, COUNT(*) , MAX(sub.max_HISTORY_ID) FROM " +
                "(SELECT cfgdc.COLLECTION_ID, MAX(uch.HISTORY_ID) AS max_HISTORY_ID, uch.RESOURCE_ID FROM UpdatedConfigHistory AS uch INNER JOIN ConfigData AS cdata " 
                + "ON cdata.CONFIG_DATA_ID=uch.CONFIG_DATA_ID INNER JOIN CfgDataToCollection AS cfgdc ON cfgdc.CONFIG_DATA_ID=uch.CONFIG_DATA_ID " 
                + "WHERE cdata.CONFIG_ID NOT IN (161,162,251,402,403) GROUP BY cfgdc.COLLECTION_ID, cdata.CONFIG_ID, uch.RESOURCE_ID) AS sub " 
                + "INNER JOIN Collection AS Collection ON Collection.COLLECTION_ID=sub.COLLECTION_ID " 
                +"WHERE Collection.IS_CONFIG_COLLECTION='true' AND Collection.COLLECTION_STATE = 0 GROUP BY sub.RESOURCE_ID";

        // The configured database name picks the dialect and is compared case-insensitively below.
        String dbname = PersistenceInitializer.getConfigurationValue("DBName");
        // A null criteria deletes every row, so the INSERT below rebuilds the whole table rather
        // than topping it up.
        DataAccess.delete("ResToCfgSummary",(Criteria)null);
        
        if (dbname.equalsIgnoreCase("mysql")) {
            sqlString = mysqlQuery;
        } else if (dbname.equalsIgnoreCase("mssql")) {
            sqlString = mssqlQuery;
        } else if (dbname.equalsIgnoreCase("postgres")) {
            sqlString = pgsqlQuery;
        }

        Long startTime = System.currentTimeMillis();
        SyMLogger.debug(logger, className, sourceMethod, "ResToCfgSummary update : START TIME : [{0}]", new Object[]{new Date(startTime).toString()});

        relapi.execute(sqlString);
        Long endTime = System.currentTimeMillis();
        SyMLogger.debug(logger, className, sourceMethod, "ResToCfgSummary update : END TIME : [{0}]", new Object[]{new Date(endTime).toString()});
        long totaltime = endTime - startTime;
        // Splits the elapsed milliseconds for display: 125340 ms gives 2m 5s 340ms.
        SyMLogger.debug(logger, className, sourceMethod, "ResToCfgSummary update : TOTAL TIME : {0}m {1}s {2}ms", new Object[]{totaltime / 60000, (totaltime % 60000)/1000, totaltime % 1000});

        //update config summary table
        startTime = System.currentTimeMillis();
        SyMLogger.debug(logger, className, sourceMethod, "ConfigTypeSummary update : START TIME : [{0}]", new Object[]{new Date(startTime).toString()});
        // Cleared fully before being recomputed from every configuration.
        DataAccess.delete("ConfigTypeSummary",(Criteria)null);
        SelectQuery query = new SelectQueryImpl(new Table("Configuration"));
        query.addSelectColumn(new Column("Configuration", "CONFIG_ID"));
        DataObject configDO = SyMUtil.getPersistence().get(query);
        DataObject summaryDO = SyMUtil.getPersistence().constructDataObject();
        Iterator configIter = configDO.getRows("Configuration");
        boolean rowsAdded = false;
        while(configIter.hasNext()){
            Row configRow = (Row)configIter.next();
            Integer configID = (Integer)configRow.get("CONFIG_ID");
            // One ConfigUtil call per configuration, plus a second call for each one that has
            // deployments.
            int deployedCount = ConfigUtil.getDeployedConfigCount(configID);
            // Configurations with no deployments get no summary row.
            if(deployedCount>0){
                Long lastConfigDataID = ConfigUtil.getLastDefinedConfigDataID(configID);
                Row ctsRow = new Row("ConfigTypeSummary");
                ctsRow.set("CONFIG_ID", configID);
                ctsRow.set("CONFIG_COUNT", deployedCount);
                ctsRow.set("RECENT_CONFIG_DATA_ID", lastConfigDataID);
                summaryDO.addRow(ctsRow);
                rowsAdded = true;
                
            }
        }
        // The data object is added only when it holds at least one row, so an empty one is never
        // passed to add.
        if(rowsAdded){
            // All summary rows go to persistence in a single add call.
            SyMUtil.getPersistence().add(summaryDO);
        }
        endTime = System.currentTimeMillis();
        SyMLogger.debug(logger, className, sourceMethod, "ConfigTypeSummary update : END TIME : [{0}]", new Object[]{new Date(endTime).toString()});
        totaltime = endTime - startTime;
        SyMLogger.debug(logger, className, sourceMethod, "ConfigTypeSummary update : TOTAL TIME : {0}m {1}s {2}ms", new Object[]{totaltime / 60000, (totaltime % 60000)/1000, totaltime % 1000});
    }
}
