/*
 * Prunes System Tools log history, where each entry is a ToolStatusHistory row joined by
 * HISTORY_ID to an AppliedConfigHistory row and may name a log file stored relative to the client
 * data parent directory. A per-customer MAX_HISTORY_COUNT in ToolsLogHistorySettings is read and
 * written here. deleteLogFilesForAllCustomers hands each stored count to deleteLogFiles, which
 * keeps only the newest entries for each configuration and resource pair. The other delete methods
 * remove all history for one collection, resource, customer or domain. Some of them remove a whole
 * directory and touch the database only if that succeeds; others delete each file and then its
 * record. Failures from queries and deletions are logged rather than thrown.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtilCore;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemToolsLogUtil
{
    private static Logger logger = Logger.getLogger(SystemToolsLogUtil.class.getName());
    
    /**
     * method to get Maximum number of history entries for the given customer.
     *
     * @param custId Customer Id
     *
     */
    public static Integer getSystemToolsMaxHistory(Long custId)
    {
        // Stays null when the customer has no settings row or the query fails, so callers must be
        // ready for a null result.
        Integer count = null;
        try {
            SelectQuery select = new SelectQueryImpl(Table.getTable("ToolsLogHistorySettings"));
            Criteria cri = new Criteria(Column.getColumn("ToolsLogHistorySettings", "CUSTOMER_ID"), custId,
                QueryConstants.EQUAL);
            select.addSelectColumn(Column.getColumn("ToolsLogHistorySettings", "CUSTOMER_ID"));
            select.addSelectColumn(Column.getColumn("ToolsLogHistorySettings", "MAX_HISTORY_COUNT"));
            select.setCriteria(cri);
            DataObject dataObj = SyMUtil.getPersistence().get(select);
            // An empty result leaves count null; otherwise the first row's MAX_HISTORY_COUNT is
            // returned, and that value may itself be null.
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ToolsLogHistorySettings");
                count = (Integer)row.get("MAX_HISTORY_COUNT");
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING,"Exception while getting data from table ToolsLogHistorySettings ",e);
        }
        return count;
    }
    
    /**
     * @param custId customer id
     */
    public static void updateSystemToolsHistorySettings(final Long custId)
    {
        // Delegates with a null count, which blanks MAX_HISTORY_COUNT on an existing row or
        // inserts a row holding only CUSTOMER_ID.
        updateSystemToolsHistorySettings(custId, null);
    }
    
    public static void updateSystemToolsHistorySettings(final Long custId, final Integer maxHistory)
    {
       try{
           // A null custId makes the call do nothing.
           if(custId!= null){
               DataObject updateDO = null;
               Criteria updateCri = new Criteria(Column.getColumn("ToolsLogHistorySettings","CUSTOMER_ID"),custId,QueryConstants.EQUAL);
               updateDO = SyMUtil.getPersistence().get("ToolsLogHistorySettings", updateCri );
               // An existing row is changed in place, while a missing one is added to the same
               // DataObject, so the single update call below persists either case.
               if(!updateDO.isEmpty()){
                   Row r = updateDO.getRow("ToolsLogHistorySettings");
                   // The count is written even when it is null, so the one-argument overload
                   // clears a stored value.
                   r.set("MAX_HISTORY_COUNT",maxHistory);
                   updateDO.updateRow(r);
               }
               else{
                   Row r = new Row("ToolsLogHistorySettings");
                   r.set("CUSTOMER_ID",custId);
                   // On insert a null count is simply not set, leaving the column unset on the new
                   // row.
                   if(maxHistory!=null){
                       r.set("MAX_HISTORY_COUNT",maxHistory);
                   }
                   updateDO.addRow(r);
               }
               // Writes the changed or added row back in one persistence call.
               SyMUtil.getPersistence().update(updateDO);
           }
       }catch(Exception ex){
           logger.log(Level.WARNING,"Exception while updating System Tools History settings ",ex);
       }
   }
    
    /* Method to delete the corresponding log files for all customer entries from ToolsLogHistorySettings table. */
    public static void deleteLogFilesForAllCustomers() {
        try {
            String tableName = "ToolsLogHistorySettings";
            // A null criteria fetches every settings row, so only customers that have a settings
            // row are pruned.
            DataObject toolsHistDo = SyMUtil.getPersistence().get(tableName, (Criteria)null);
            for (Iterator it = toolsHistDo.getRows(tableName); it.hasNext();) {
                Row histRow = (Row) it.next();
                Long custId = (Long) histRow.get("CUSTOMER_ID");
                // Each customer is pruned on its own, with deleteLogFiles opening and closing its
                // own database connection for every call.
                Integer maxCount = (Integer) histRow.get("MAX_HISTORY_COUNT");
                // deleting the log files for requested customer id and max entries.
                SystemToolsLogUtil.deleteLogFiles(custId, maxCount);
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.WARNING, "Exception while deleting tools log files", e);
        }
    }
    
    /**
     * Deletes the log files and history entries of the given customer beyond the latest maxHistCount
     * entries of each configuration and resource.
     *
     * @param customerID customer id
     * @param maxHistCount number of latest history entries to keep
     */
    public static void deleteLogFiles(Long customerID, Integer maxHistCount) {
        // The client data parent directory is the root that every stored LOG_FILE_PATH is resolved
        // against.
        RelationalAPI relApi = RelationalAPI.getInstance();
        String baseDir = DCMetaDataUtil.getInstance().getClientDataParentDir();
        Connection conn = null;
        DataSet aggregateDS = null;
        String fs = File.separator;
        try {
            // This one connection serves the aggregate query and every per-pair query, and it is
            // closed in the outer finally after the aggregate DataSet.
            conn = relApi.getConnection();
            Table statusTable = Table.getTable("ToolStatusHistory");
            Table configTable = Table.getTable("AppliedConfigHistory");
            /* Query to get the required resources having more than maxHistory count */
            SelectQuery aggregateQuery = new SelectQueryImpl(statusTable);
            // Joins run from the status row through its configuration and collection to the owning
            // customer. The last inner join with ToolsLogHistorySettings drops customers that have
            // no settings row.
            aggregateQuery.addJoin(new Join(statusTable, configTable,
                    new String[] { "HISTORY_ID" }, new String[] { "HISTORY_ID" }, Join.INNER_JOIN));
            aggregateQuery.addJoin(new Join(configTable, Table.getTable("CfgDataToCollection"),
                    new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
            aggregateQuery.addJoin(new Join(Table.getTable("CfgDataToCollection"),
                    Table.getTable("CollnToCustomerRel"), new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
            aggregateQuery.addJoin(new Join(Table.getTable("CollnToCustomerRel"), Table
                    .getTable("ToolsLogHistorySettings"), new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
            Column c1 = Column.getColumn("AppliedConfigHistory", "CONFIG_DATA_ID");
            Column c2 = Column.getColumn("AppliedConfigHistory", "RESOURCE_ID");
            Column c3 = Column.getColumn("CollnToCustomerRel","CUSTOMER_ID");
            // Counting CONFIG_DATA_ID per RESOURCE_ID and CONFIG_DATA_ID group is used as the
            // group condition, so only pairs with more entries than allowed are returned. For
            // example, with maxHistCount 3, a pair with 5 entries qualifies and a pair with 3 does
            // not.
            Column funCol = c1.count();
            Criteria aggregateCri = (new Criteria(funCol, maxHistCount, QueryConstants.GREATER_THAN));
            // The WHERE condition narrows the join to the requested customer before grouping.
            Criteria cri = new Criteria(c3, customerID, QueryConstants.EQUAL);
            aggregateQuery.setCriteria(cri);
            
            List colList = new ArrayList();
            colList.add(c1);
            colList.add(c2);
            aggregateQuery.addSelectColumns(colList);
            List grpList = new ArrayList();
            grpList.add(c2);
            grpList.add(c1);
            // Grouping on both columns makes each result row one configuration applied to one
            // resource.
            GroupByClause grp = new GroupByClause(grpList, aggregateCri);
            aggregateQuery.setGroupByClause(grp);

            aggregateDS = relApi.executeQuery(aggregateQuery, conn);
            logger.log(Level.INFO, "Tools Log Delete Task Query : {0}", RelationalAPI.getInstance()
                    .getSelectSQL(aggregateQuery));
            /* Now we have the required resource list. Query again to get the records required for deletion for a particular resource.*/
            SelectQuery toolsLogQuery = new SelectQueryImpl(statusTable);
            // The second query is built once outside the loop. Only its criteria change per pair,
            // so the joins, columns and descending sort are shared by every pass.
            DataSet toolsLogDS = null;
            toolsLogQuery.addJoin(new Join(statusTable, configTable,
                    new String[] { "HISTORY_ID" }, new String[] { "HISTORY_ID" }, Join.INNER_JOIN));
            //Required Columns
            Column c4 = Column.getColumn("AppliedConfigHistory", "HISTORY_ID");
            Column c5 = Column.getColumn("ToolStatusHistory", "LOG_FILE_PATH");
            Column c6 = Column.getColumn("ToolStatusHistory", "HISTORY_ID");
            List toolsLogColList = new ArrayList();
            toolsLogColList.add(c1);
            toolsLogColList.add(c2);
            toolsLogColList.add(c4);
            toolsLogColList.add(c5);
            toolsLogColList.add(c6);
            toolsLogQuery.addSelectColumns(toolsLogColList);
            SortColumn sc = new SortColumn("AppliedConfigHistory","HISTORY_ID",false);
            toolsLogQuery.addSortColumn(sc);
            //ordering the entries in the DESC order of history_id, so that the latest entry will be come first.        
            while (aggregateDS.next()) {
                // Index 1 is CONFIG_DATA_ID and index 2 is RESOURCE_ID, following the order of
                // colList in the aggregate query.
                Long configID = (Long) aggregateDS.getValue(1);
                Long resID = (Long) aggregateDS.getValue(2);
                Criteria configCri = new Criteria(c1, configID, QueryConstants.EQUAL);
                // Both conditions together select the full history of exactly one configuration on
                // one resource.
                Criteria resCri = configCri.and(c2, resID, QueryConstants.EQUAL);
                toolsLogQuery.setCriteria(resCri);
                toolsLogDS = relApi.executeQuery(toolsLogQuery, conn);
                // A failure while handling one pair is logged here and the outer loop moves on to
                // the next pair, with this pair's DataSet still closed in finally.
                try {
                    // i counts entries from the newest, and only entries past maxHistCount are
                    // removed. With maxHistCount 3 and history ids 14, 13, 12, 11, 10, the entries
                    // at i 4 and 5 (ids 11 and 10) are deleted.
                    int i = 0;
                    while (toolsLogDS.next()) {
                        i++;              
                        if (i > maxHistCount.intValue()) {
                            Long histID = (Long) toolsLogDS.getValue("HISTORY_ID");
                            String logFileDbPath = (String) toolsLogDS.getValue("LOG_FILE_PATH");
                            // The record is matched on AppliedConfigHistory.HISTORY_ID and is
                            // deleted whether or not a file was found on disk.
                            Criteria delCri = new Criteria(c4, histID, QueryConstants.EQUAL);
                            // An empty path or the literal "Not Available" means there is no file
                            // to remove; such entries skip disk deletion but still lose their
                            // database record.
                            if (logFileDbPath != null && !logFileDbPath.equals("")
                                    && !logFileDbPath.equals("Not Available")) {
                                // Stored paths use forward slashes and are rebuilt with the
                                // platform separator under baseDir. For example, "a/b.log" becomes
                                // baseDir + separator + "a" + separator + "b.log".
                                String logFilePath = baseDir + fs + logFileDbPath.replace("/", fs);
                                // Only an existing regular file is deleted; a path that names a
                                // directory is left alone.
                                if ((ApiFactoryProvider.getFileAccessAPI().isFileExists(
                                        logFilePath))
                                        && (!ApiFactoryProvider.getFileAccessAPI().isDirectory(
                                                logFilePath))) {
                                    //Delete the log file from system
                                    ApiFactoryProvider.getFileAccessAPI().deleteFile(logFilePath);
                                }
                            }
                            //Delete the data records from the DB
                            DataAccess.delete(delCri);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception while deleting Tools_Log files ", e);
                } finally {
                    // Each per-pair DataSet is closed on every pass, while the shared connection
                    // stays open for the next pair.
                    if (toolsLogDS != null) {
                        try {
                            // Connection will be closed automatically only for
                            // datasource else the user must close it either
                            // closing dataset or manually
                            toolsLogDS.close();
                        } catch (Exception e) {
                            logger.log(java.util.logging.Level.WARNING,
                                    "Exception while closing DataSet ", e);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, "Exception while deleting Tools_Log Files ", ex);
        }finally {
            // The aggregate DataSet is closed before the connection it was read from.
            if (aggregateDS != null) {
                try {
                    // Connection will be closed automatically only for
                    // datasource else the user must close it either
                    // closing dataset or manually
                    aggregateDS.close();
                } catch (Exception e) {
                    logger.log(java.util.logging.Level.WARNING, "Exception while closing DataSet ",
                            e);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.log(java.util.logging.Level.WARNING,"Exception while closing connection ", e);
                }
            }
        }
    }
    
    public static void deleteLogFilesForCollection(Long collectionId){
        try{
            // The customer is looked up from the collection because the files live under that
            // customer's Tools_Log directory, in a subdirectory named after the collection id.
            Long customerId = CustomerInfoUtilCore.getInstance().getCustomerIDForCollnID(collectionId);
            String toolsLogPath = getToolsLogDirectory(customerId)+File.separator+collectionId;

            //criteria for selecting the history ids of the tools log entries of the collection
            SelectQuery toolsLogQuery = new SelectQueryImpl(Table.getTable("ToolStatusHistory"));
            // Entries are tied to the collection through their configuration, via
            // AppliedConfigHistory and then CfgDataToCollection.
            toolsLogQuery.addJoin(new Join(Table.getTable("ToolStatusHistory"),Table.getTable("AppliedConfigHistory"), new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.INNER_JOIN));
            toolsLogQuery.addJoin(new Join(Table.getTable("AppliedConfigHistory"),Table.getTable("CfgDataToCollection"), new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            toolsLogQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory", "HISTORY_ID"));
            toolsLogQuery.setCriteria(new Criteria(new Column("CfgDataToCollection","COLLECTION_ID"), collectionId,QueryConstants.EQUAL));
            
            // The history ids are fetched before the directory is removed, so they are at hand
            // once deletion succeeds.
            DataObject toolsLogDO = SyMUtil.getPersistence().get(toolsLogQuery);
            // If the directory is absent or deleteDirectory returns false, the database entries
            // are kept; records are removed only after the files are gone.
            if ((ApiFactoryProvider.getFileAccessAPI().isFileExists(toolsLogPath))) {
                boolean deleted = ApiFactoryProvider.getFileAccessAPI().deleteDirectory(toolsLogPath);
                if(deleted){
                    logger.log(java.util.logging.Level.INFO, "System Tools Log files for the collection {0} were deleted", collectionId);
                    if(!toolsLogDO.isEmpty()){
                        for(Iterator it = toolsLogDO.getRows("AppliedConfigHistory");it.hasNext();){
                            Row row = (Row) it.next();
                            // Each AppliedConfigHistory row from the query is deleted on its own.
                            DataAccess.delete(row);
                        }
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception while deleting Tools_Log files For Collection "+collectionId, e);
        }
        
    }
    
    public static void deleteLogFilesForResource(Long resourceId){
        // Resolved outside the try block, so an exception here is not caught by this method.
        final String basePath = DCMetaDataUtil.getInstance().getClientDataParentDir();
        String fs = File.separator;
        
        try{
            Table configHistoryTable = Table.getTable("AppliedConfigHistory");
            Table toolStatusTable = Table.getTable("ToolStatusHistory");
            
            SelectQuery queryForToolsLogEntry = new SelectQueryImpl(toolStatusTable);
            
            Column c1 = Column.getColumn("AppliedConfigHistory", "HISTORY_ID");
            Column c2 = Column.getColumn("ToolStatusHistory", "HISTORY_ID");
            Column c3 = Column.getColumn("ToolStatusHistory", "LOG_FILE_PATH");
            
            List colList = new ArrayList();
            colList.add(c1);
            colList.add(c2);
            colList.add(c3);
            
            queryForToolsLogEntry.addSelectColumns(colList);
            queryForToolsLogEntry.addJoin(new Join(toolStatusTable, configHistoryTable,
                    new String[] { "HISTORY_ID" }, new String[] { "HISTORY_ID" }, Join.INNER_JOIN));
            // Selects every history entry of the resource across all configurations, so nothing is
            // kept for it.
            Criteria deleteCriteria = new Criteria(Column.getColumn("AppliedConfigHistory", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            queryForToolsLogEntry.setCriteria(deleteCriteria);
            
            DataObject toolsLogObject = SyMUtil.getPersistence().get(queryForToolsLogEntry);
            
            // An empty result means the resource has no history and nothing is deleted.
            if(!toolsLogObject.isEmpty()){
                for(Iterator ite = toolsLogObject.getRows("ToolStatusHistory");ite.hasNext();){
                    Row logFileRow = (Row) ite.next();
                    Long histID = (Long) logFileRow.get("HISTORY_ID");
                    String logFileEntry = (String) logFileRow.get("LOG_FILE_PATH");
                    //Delete criteria
                    Criteria delCri = new Criteria(c1, histID, QueryConstants.EQUAL);
                    // Entries without a usable path still reach the database delete below; only
                    // the file step is skipped.
                    if((logFileEntry!=null) && !logFileEntry.equals("") && !logFileEntry.equals("Not Available")){
                        // Same rebuilding as in deleteLogFiles: forward slashes become the
                        // platform separator under the client data parent directory.
                        final String logFilePath = basePath+fs+logFileEntry.replace("/",fs);
                        if ((ApiFactoryProvider.getFileAccessAPI().isFileExists(logFilePath))
                                && (!ApiFactoryProvider.getFileAccessAPI().isDirectory(logFilePath))) {
                            //Delete the log file from system
                            ApiFactoryProvider.getFileAccessAPI().deleteFile(logFilePath);
                        }
                    }
                    // Delete from DB
                    DataAccess.delete(delCri);
                }
            }
            
        }catch(Exception e){
          logger.log(Level.WARNING,"Exception while deleting Tools_Log files which belong to the resource "+resourceId, e);
        }
    }

    public static void deleteLogFilesForCustomer(Long customerId) {
        // The whole per-customer Tools_Log directory is the unit of deletion here, not individual
        // files.
        String logFilePath = getToolsLogDirectory(customerId);
        try {
            if ((ApiFactoryProvider.getFileAccessAPI().isFileExists(logFilePath))) {
                boolean deleted = ApiFactoryProvider.getFileAccessAPI().deleteDirectory(logFilePath);
                // Database entries are removed only after the directory deletion reports success.
                if(deleted){
                    logger.log(java.util.logging.Level.INFO, "Sytem Tools Log File {0}deleted which belongs to the customer {1}", new Object[]{logFilePath,customerId});
                    
                    Table statusTable = Table.getTable("ToolStatusHistory");
                    Table configTable = Table.getTable("AppliedConfigHistory");

                    SelectQuery query = new SelectQueryImpl(statusTable);
                    query.addJoin(new Join(statusTable, configTable, new String[] { "HISTORY_ID" },
                            new String[] { "HISTORY_ID" }, Join.INNER_JOIN));
                    query.addJoin(new Join(configTable, Table.getTable("CfgDataToCollection"), new String[] { "CONFIG_DATA_ID" },
                            new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
                    query.addJoin(new Join(Table.getTable("CfgDataToCollection"), Table.getTable("CollnToCustomerRel"), new String[] { "COLLECTION_ID" },
                            new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
                    
                    Column c1 = Column.getColumn("ToolStatusHistory", "HISTORY_ID");
                    Column c2 = Column.getColumn("AppliedConfigHistory", "HISTORY_ID");
                    
                    query.addSelectColumn(c1);
                    query.addSelectColumn(c2);
                    // The customer is reached through CollnToCustomerRel with no join to
                    // ToolsLogHistorySettings, so customers without a settings row are covered
                    // too.
                    Criteria cri = new Criteria(new Column("CollnToCustomerRel","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);
                    query.setCriteria(cri);
                    
                    DataObject historyObject = SyMUtil.getPersistence().get(query);
                    
                    if(!historyObject.isEmpty()){
                        // Iterates the AppliedConfigHistory rows returned by the query and deletes
                        // each one.
                        for (Iterator it = historyObject.getRows("AppliedConfigHistory"); it.hasNext();) {
                            Row currRow = (Row) it.next();
                            DataAccess.delete(currRow);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.WARNING,
                    "Exception while deleting Tools_LogFiles Entries for the Customer"+ customerId, e);
        }
    }

    public static void deleteLogFilesForDomain(Long custId,String domainName){
        // Base for resolving each stored LOG_FILE_PATH; it is read outside the try block.
        final String basePath = DCMetaDataUtil.getInstance().getClientDataParentDir();
        String fs = File.separator;
        
        try{
            //Query to get the log files from db
            Table statusTable = Table.getTable("ToolStatusHistory");
            Table configTable = Table.getTable("AppliedConfigHistory");

            SelectQuery query = new SelectQueryImpl(statusTable);
            query.addJoin(new Join(statusTable, configTable, new String[] { "HISTORY_ID" },
                    new String[] { "HISTORY_ID" }, Join.INNER_JOIN));
            // The Resource join supplies the domain, customer and type columns used in the filter.
            query.addJoin(new Join(configTable, Table.getTable("Resource"), new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

            Column c1 = Column.getColumn("ToolStatusHistory", "HISTORY_ID");
            Column c2 = Column.getColumn("AppliedConfigHistory", "HISTORY_ID");
            Column c3 = Column.getColumn("ToolStatusHistory", "LOG_FILE_PATH");
            query.addSelectColumn(c1);
            query.addSelectColumn(c2);
            query.addSelectColumn(c3);
            // All three conditions must hold: the domain name matches, the resource belongs to
            // custId, and its RESOURCE_TYPE is 1.
            Criteria cri = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domainName, QueryConstants.EQUAL,false);
            cri=cri.and(Column.getColumn("Resource", "CUSTOMER_ID"),custId,QueryConstants.EQUAL);
            cri=cri.and(Column.getColumn("Resource","RESOURCE_TYPE"),new Integer(1),QueryConstants.EQUAL);
            query.setCriteria(cri);
            DataObject historyObject = SyMUtil.getPersistence().get(query);
            // When no entries match, neither files nor records are touched.
            if(!historyObject.isEmpty()){
                for(Iterator ite = historyObject.getRows("ToolStatusHistory");ite.hasNext();){
                    Row logFileRow = (Row) ite.next();
                    Long histID = (Long) logFileRow.get("HISTORY_ID");
                    String logFileEntry = (String) logFileRow.get("LOG_FILE_PATH");
                    //Delete criteria
                    Criteria delCri = new Criteria(c2, histID, QueryConstants.EQUAL);
                    // As with the other deletes, a missing or "Not Available" path skips the file
                    // step but not the record delete.
                    if((logFileEntry!=null) && !logFileEntry.equals("") && !logFileEntry.equals("Not Available")){
                        final String logFilePath = basePath+fs+logFileEntry.replace("/",fs);
                        if ((ApiFactoryProvider.getFileAccessAPI().isFileExists(logFilePath))
                                && (!ApiFactoryProvider.getFileAccessAPI().isDirectory(logFilePath))) {
                            //Delete the log file from system
                            ApiFactoryProvider.getFileAccessAPI().deleteFile(logFilePath);
                        }
                    }
                   // Delete from DB
                    DataAccess.delete(delCri);
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception while deleting Tools_LogFiles & Entries for the domain "+domainName+" of customer "+ custId, e);
        }
    }
    
    public static String getToolsLogDirectory(Long custId){
        String fs = File.separator;
        // Builds the customer's server data directory plus the separator and "Tools_Log". The
        // collection and customer deletes both use this path.
        String logFilePath = DCMetaDataUtil.getInstance().getServerDataDir(custId)+fs+ "Tools_Log";
        return logFilePath;
    }
}
