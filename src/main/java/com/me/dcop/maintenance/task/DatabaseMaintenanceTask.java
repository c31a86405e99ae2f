/*
 * Runs index maintenance on a SQL Server database as a pluggable maintenance task. processTask
 * acts only when the active database name is "mssql". It then calls mssqlReindexTask, which raises
 * a server startup stop lock and picks one of two strategies. If the login can SELECT from the
 * four catalog objects the fragmentation query needs, only heavily fragmented indexes are rebuilt;
 * otherwise every table's indexes are rebuilt. Both strategies check after each statement and stop
 * early when the stop lock file appears or too many hours have passed, recording a partial count
 * and a reason in the shared tracking data.
 */
package com.me.dcop.maintenance.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackData;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackDataHandler;
import com.me.dcop.maintenance.standalone.MaintenanceWindow;
import com.me.devicemanagement.onpremise.server.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseMaintenanceTask implements MaintenanceAPI
{
    public static Logger logger = Logger.getLogger(DatabaseMaintenanceTask.class.getName());

    /**
     * Rebuilds, one at a time, only the indexes the query selects: those over 1000 pages and above
     * 30% fragmentation, most fragmented first. Any exception, including a failed rebuild, ends
     * the loop and is rethrown after logging.
     */
    private static void mssqlOnlyRequiredTablesReindex() throws Exception
    {
        logger.info("Inside mssqlOnlyRequiredTablesReindex ");
        Connection conn = null;
        ResultSet rs=null;
        Statement stmt=null;
        long startTimeOfTaskInMillis=System.currentTimeMillis();
        MaintenanceMETrackData maintenanceMETrackData=MaintenanceMETrackDataHandler.getMaintenanceMETrackData();
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt=conn.createStatement();
            String dqlQuery="SELECT dbschemas.[name] as 'Schema',\n" +
                            "dbtables.[name] as 'Table',\n" +
                            "dbindexes.[name] as 'Index',\n" +
                            "indexstats.avg_fragmentation_in_percent,\n" +
                            "indexstats.page_count\n" +
                            "FROM sys.dm_db_index_physical_stats (DB_ID(), NULL, NULL, NULL, NULL) AS indexstats\n" +
                            "INNER JOIN sys.tables dbtables on dbtables.[object_id] = indexstats.[object_id]\n" +
                            "INNER JOIN sys.schemas dbschemas on dbtables.[schema_id] = dbschemas.[schema_id]\n" +
                            "INNER JOIN sys.indexes AS dbindexes ON dbindexes.[object_id] = indexstats.[object_id]\n" +
                            "AND indexstats.index_id = dbindexes.index_id\n" +
                            "WHERE indexstats.database_id = DB_ID() and page_count > 1000 and avg_fragmentation_in_percent > 30.0\n" +
                            "ORDER BY indexstats.avg_fragmentation_in_percent desc";
            // JDBC column labels are case-insensitive, so the lowercase "table" and "index" below
            // match the 'Table' and 'Index' aliases.
            rs = RelationalAPI.getInstance().executeQueryForSQL(dqlQuery,null,stmt);
            int tablesDone=0;
            while (rs.next())
            {
                String tableName = rs.getString("table");
                String indexName = rs.getString("index");
                // Heaps appear in sys.indexes with a NULL name and cannot be rebuilt with ALTER
                // INDEX, so those rows are skipped.
                if (indexName == null)
                {
                    continue;
                }
                // Only the index and table names are used, so SQL Server resolves the table
                // against the connection's default schema.
                String sqlQuery = "ALTER INDEX "+indexName+" ON "+tableName+" REBUILD ;";
                logger.info("Start of query execution = " + sqlQuery);
                RelationalAPI.getInstance().execute(conn, sqlQuery);
                tablesDone++;
                long CurrentTimeInMillis=System.currentTimeMillis();
                boolean isStopLockFilePresent=MaintenanceWindow.isStopLockFilePresent();
                // toHours truncates, so "> 2" holds only once three whole hours have elapsed. For
                // example, 2h59m gives 2 and the loop continues. The check runs after each
                // rebuild, so one long rebuild can overrun the limit.
                long timeTakenInHrs= TimeUnit.MILLISECONDS.toHours(CurrentTimeInMillis-startTimeOfTaskInMillis);
                if(isStopLockFilePresent || timeTakenInHrs > 2){
                    logger.log(Level.SEVERE, "exiting mssql reindex task as time up or lock file present.");
                    // The early return skips recording a completed count; only this partial marker
                    // and the reason are stored.
                    maintenanceMETrackData.addDatabaseMaintenanceTask("RequiredTablesReindex[Not Fully]",tablesDone);
                    maintenanceMETrackData.addTaskFailureReason(DatabaseMaintenanceTask.class.getSimpleName(), (isStopLockFilePresent ? "StopLockFileExist":"TimeExceeded, TimeTaken :"+timeTakenInHrs));
                    return;
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error in mssqlOnlyRequiredTablesReindex " + e.getMessage());
            throw e;
        }
        finally
        {
            try{
                if (rs != null) rs.close(); 
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            }catch(Exception e){
                logger.log(Level.SEVERE, "Error in mssqlOnlyRequiredTablesReindex finally block  ", e);
            }
        }
    }

    /**
     * Fallback used when the catalog permissions are missing: rebuilds all indexes of every table
     * from MetaDataUtil's ordered table list. A failing table is logged and skipped, so tablesDone
     * counts only successful rebuilds. Exceptions outside the per-table try are logged and
     * rethrown.
     */
    private static void mssqlAllTablesRebuild() throws Exception
    {
        long startTimeOfTaskInMillis=System.currentTimeMillis();
        Connection conn = null;
        MaintenanceMETrackData maintenanceMETrackData=MaintenanceMETrackDataHandler.getMaintenanceMETrackData();
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            List tableList = MetaDataUtil.getTableNamesInDefinedOrder();
            int tablesDone=0;
            for (Object tableNameObject : tableList)
            {
                String currentTableName = (String) tableNameObject;
                String sqlQuery = " ALTER INDEX ALL ON " + currentTableName + " REBUILD ";
                logger.info("Start of query execution = " + sqlQuery);
                try
                {
                    RelationalAPI.getInstance().execute(conn, sqlQuery);
                    tablesDone++;
                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "Error while executing query = " + sqlQuery, e);
                }
                logger.info("End of query execution = " + sqlQuery);
                long CurrentTimeInMillis=System.currentTimeMillis();
                boolean isStopLockFilePresent=MaintenanceWindow.isStopLockFilePresent();
                long timeTakenInHrs= TimeUnit.MILLISECONDS.toHours(CurrentTimeInMillis-startTimeOfTaskInMillis);
                if(isStopLockFilePresent || timeTakenInHrs > 2){
                    maintenanceMETrackData.addDatabaseMaintenanceTask("AllTablesReindex[Not Fully]",tablesDone);
                    maintenanceMETrackData.addTaskFailureReason(DatabaseMaintenanceTask.class.getSimpleName(), (isStopLockFilePresent ? "StopLockFileExist":"TimeExceeded, TimeTaken :"+timeTakenInHrs));
                    logger.log(Level.SEVERE, "exiting mssql reindex task as lockfile present or timeup.");
                    return;
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error in mssqlAllTablesRebuild " + e.getMessage());
            throw e;
        }
        finally
        {
            try{
                if (conn != null) conn.close();
            }catch(Exception e){
                logger.log(Level.SEVERE, "Error in mssqlAllTablesRebuild finally block  ", e);
            }
        }
    }

    /**
     * Returns true only when each of the four fn_my_permissions queries returns at least one row.
     * isBeforeFirst is true only for a non-empty result set. Each query reuses the same Statement,
     * which closes the previous ResultSet. Any exception yields false, which sends the caller to
     * the full rebuild.
     */
    private static boolean hasNecessaryPermissions()
    {
        ResultSet rs = null;
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn=RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = RelationalAPI.getInstance().executeQueryForSQL("SELECT permission_name FROM fn_my_permissions('sys.dm_db_index_physical_stats', 'OBJECT') where permission_name='SELECT' ;",null,stmt);
            if(!rs.isBeforeFirst()){
                return false;
            }

            rs = RelationalAPI.getInstance().executeQueryForSQL("SELECT permission_name FROM fn_my_permissions('sys.tables', 'OBJECT') where permission_name='SELECT' ;",null,stmt);
            if(!rs.isBeforeFirst()){
                return false;
            }

            rs = RelationalAPI.getInstance().executeQueryForSQL("SELECT permission_name FROM fn_my_permissions('sys.schemas', 'OBJECT') where permission_name='SELECT' ;",null,stmt);
            if(!rs.isBeforeFirst()){
                return false;
            }

            rs= RelationalAPI.getInstance().executeQueryForSQL("SELECT permission_name FROM fn_my_permissions('sys.indexes', 'OBJECT') where permission_name='SELECT' ;",null,stmt);
            if(rs.isBeforeFirst()){
                return true;
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Error in hasNecessaryPermissions ",e);
        }finally{
            try{
                if(rs != null) {rs.close();} 
                if(stmt != null) {stmt.close();} 
                if(conn != null) {conn.close();} 
            }catch(Exception e){
                logger.log(Level.SEVERE, "Error in finally block  ", e);
            }
        }
        return false;
    }

    /**
     * Always passes; whether to run is decided inside processTask by the database type.
     */
    @Override
    public Boolean preChecks()
    {
        return true;
    }

    @Override
    public void processTask()
    {
        // The per-method failure reasons and this final one all go to the same tracking entry
        // keyed by the class's simple name.
        MaintenanceMETrackData maintenanceMETrackData=MaintenanceMETrackDataHandler.getMaintenanceMETrackData();
        String taskFailureReason = "-";
        try
        {
            // Exceptions from the rebuild strategies are caught inside mssqlReindexTask. This
            // catch therefore sees mostly failures from this check itself.
            if (DBUtil.getActiveDBName().equals("mssql"))
            {
                mssqlReindexTask();
            }
            else
            {
                logger.info("No Mssql database Found");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING,"Exception in DatabaseMaintenanceTask",e);
            taskFailureReason = e.getMessage();
        }
        finally {
            try{
                // Called on every run, so success records "-". This can follow a reason already
                // stored by an early-stopping strategy.
                maintenanceMETrackData.addTaskFailureReason(DatabaseMaintenanceTask.class.getSimpleName(), taskFailureReason);
            }catch (Exception e){
                logger.log(Level.WARNING,"Exception in adding maintenanceMETrackData",e);
            }
        }
    }

    private void mssqlReindexTask()
    {
        // The lock is set before any work and cleared at the end. Because every Exception is
        // caught just above the clearing call, that call is reached after either strategy,
        // including its early returns.
        MaintenanceWindow.createServerStartupStopLock(true);
        try
        {
            logger.info("Starting mssqlReindexTask");
            if(hasNecessaryPermissions()){
                mssqlOnlyRequiredTablesReindex();
            }
            else{
                mssqlAllTablesRebuild();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while processTask ", e);
        }
        MaintenanceWindow.createServerStartupStopLock(false);
    }

    @Override
    public void postChecks()
    {

    }

    @Override
    public void interruptHandling() {

    }

}
