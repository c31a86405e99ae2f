/*
 * Scheduled task that records which OS platforms each inventoried software has been found on, as
 * rows of InvSWToOSRel. executeTask reads a stored detection-time mark from InvParams and the
 * newest detection time from getMaxDetectedTime. When the mark is zero or older, it passes the
 * window to getSWToOSMapping, which returns the candidate rows and their software ids. It then
 * loads the stored rows for those ids, diffs them against the candidates and adds only the result.
 * Each helper opens and closes its own database connection.
 */
package com.adventnet.sym.server.inventory.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvSWOSPlatformMapper implements SchedulerExecutionInterface{
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass="InvSWOSPlatformMapper";


    /**
     * The scheduler's properties are ignored; each run depends only on database state.
     */
    @Override
    public void executeTask(Properties props) {        
        executeTask();
    }
    
    private void executeTask(){
        String sourceMethod = "executeTask";
        logger.log(Level.INFO,
                "**********************Executing InvSWOSPlatformMapper Task **************************");
        try {
            Long startTime = System.currentTimeMillis();
            String lastUpdated = null;
            Criteria criteria = new Criteria(Column.getColumn("InvParams", "PARAM_NAME"),
                    "LAST_OS_TO_SW_MAPPED", QueryConstants.EQUAL, false);

            // A missing LAST_OS_TO_SW_MAPPED row leaves lastUpdated null, so the mark becomes 0
            // and every detection up to the maximum is mapped.
            DataObject dataObject = DataAccess.get("InvParams", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("InvParams");
                lastUpdated = (String) row.get("PARAM_VALUE");
            }

            Long lastUpdatedBefore = 0L;
            if (lastUpdated != null) {
                // A non-numeric stored value makes Long.valueOf throw, and the outer catch ends
                // the run without mapping anything.
                lastUpdatedBefore = Long.valueOf(lastUpdated);
            }

            Long maxInstalledTime = getMaxDetectedTime();
            logger.log(Level.INFO, "Last Updated time from DB : " + lastUpdatedBefore);
            logger.log(Level.INFO, "Max detected time : " + maxInstalledTime);
            // A zero mark always runs, even when the maximum is also 0. Otherwise it runs only
            // when detections are newer: mark 1000 and maximum 1500 give the window (1000, 1500],
            // while mark 1500 and maximum 1500 skip the run.
            if (lastUpdatedBefore == 0 || lastUpdatedBefore < maxInstalledTime) {
                Hashtable hash = getSWToOSMapping(lastUpdatedBefore, maxInstalledTime);
                logger.log(Level.INFO, "Time taken to fetch dataObject to update : "
                        + (System.currentTimeMillis() - startTime));
                // If getSWToOSMapping failed, the hash is empty and swList is null. The toArray
                // call below then throws, and the outer catch ends the run.
                List swList = (List) hash.get("SWList");
                logger.log(Level.FINE,"SW List that has to be pushed to DB : " + swList);
                DataObject newDO = (DataObject) hash.get("DataObject");
                // Only stored rows for the candidate software ids are loaded, so the diff compares
                // the same set of software on both sides.
                DataObject existingDO = DataAccess.get("InvSWToOSRel", new Criteria(Column.getColumn("InvSWToOSRel", "SOFTWARE_ID"), swList.toArray(), QueryConstants.IN));
                // The diff is taken from the stored rows to the freshly built ones, so pairs that
                // are already stored are not added again.
                DataObject insertDO = existingDO.diff(newDO);
                startTime = System.currentTimeMillis();
                if(insertDO != null && !insertDO.isEmpty()){  
                    logger.log(Level.FINE,"DO to be added to DB : " + insertDO);
                    DBHandlerFactoryProvider.getDBHandler().add(insertDO);
                }
                logger.log(Level.INFO,"Time taken to add entries to InvSWToOSRel : " + (System.currentTimeMillis() - startTime));
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Exception in getSWToOSMapping..", e);
        } 
        logger.log(Level.INFO,
                "**********************Finished Executing InvSWOSPlatformMapper Task **************************");
    }

    /**
     * Returns a Hashtable with "DataObject", which holds the candidate InvSWToOSRel rows, and
     * "SWList", which holds their software ids in query order. If any step throws, the error is
     * logged and the table is returned empty.
     */
    private Hashtable getSWToOSMapping(Long lastUpdatedBefore, Long currentTime) {
        String sourceMethod = "getSWToOSMapping";
        Connection conn = null;
        DataObject dataObject = null;
        Hashtable returnHash = new Hashtable();
        try {
            dataObject = new WritableDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW", "InvSWInstalled", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvSWInstalled", "InvComputer", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvComputer", "Computer", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Computer","OS_PLATFORM"));
            // The upper bound is inclusive and matches the maximum that executeTask compared
            // against.
            Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "DETECTED_TIME"),currentTime, QueryConstants.LESS_EQUAL); 
            if (lastUpdatedBefore != 0L) {
                // The lower bound is exclusive, so detections stamped exactly at the stored mark
                // are not read again. A zero mark drops this bound.
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWInstalled","DETECTED_TIME"), lastUpdatedBefore, QueryConstants.GREATER_THAN));
            }
            selectQuery.setCriteria(criteria);
            List groupColList=new ArrayList();
            groupColList.add(Column.getColumn("InvSW", "SOFTWARE_ID"));
            groupColList.add(Column.getColumn("Computer","OS_PLATFORM"));
            // Grouping by both columns yields one row per distinct software and platform pair.
            // Software found on two platforms gives two rows, and its id appears twice in swList.
            GroupByClause groupByClause=new GroupByClause(groupColList);
            selectQuery.setGroupByClause(groupByClause);
            logger.log(Level.FINE,"SelectQuery : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            RelationalAPI relationalAPI= RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            DataSet ds= relationalAPI.executeQuery(selectQuery,conn);
            ArrayList swList = new ArrayList();
            while(ds.next()){
                Object swID = ds.getValue(1);
                Object platform = ds.getValue(2);
                swList.add(swID);
                Row row = new Row("InvSWToOSRel");
                // Values are set by column position rather than by name, so they rely on the
                // column order of InvSWToOSRel.
                row.set(1, swID);
                row.set(2, platform);
                dataObject.addRow(row);
            }
            ds.close();
            returnHash.put("DataObject", dataObject);
            returnHash.put("SWList",swList);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Exception in getSWToOSMapping..", ex);
        } finally {
            try {                
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SQLException while closing connection", ex);
            }
        }
        return returnHash;
    }
    
    /**
     * Runs the SQL supplied by InvDBUtil and returns the first column as a Long. It returns 0 when
     * there are no rows, when the value is null, or when the query throws.
     */
    private Long getMaxDetectedTime() {
        String sourceMethod = "getMaxDetectedDate";
        Long maxInstalledTime = 0l;
        Connection conn = null;
        try {              
            String selectQuery = InvDBUtil.getMaxDetectedTimeSQL();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            DataSet ds = relationalAPI.executeQuery(selectQuery, conn);            
            while (ds.next()) {
                // Each row overwrites the result, so the value from the last row returned wins.
                maxInstalledTime = ((Long)ds.getValue(1))!=null ? ((Long)ds.getValue(1)) : 0L;
            }
            ds.close();
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in getSWToOSMapping..",
                    e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod,
                        "SQLException while closing connection", ex);
            }
        }
        return maxInstalledTime;
    }

}
