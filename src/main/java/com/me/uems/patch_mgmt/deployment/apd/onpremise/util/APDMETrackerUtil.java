/*
 * Counts automatic patch deployment tasks for tracking. Each public static method builds a query
 * over the task, update, deadline or day-configuration tables, runs it, and returns a count or a
 * map of counts. No state is shared between calls apart from the loggers and the class name used
 * in error output, so the methods need no call order. Every method catches its own exceptions and
 * returns zero, or whatever it gathered before the failure, instead of throwing. The two deadline
 * counts reuse one private builder that makes a fresh query on each call, so one caller's filter
 * never reaches the other.
 */
package com.me.uems.patch_mgmt.deployment.apd.onpremise.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.patch.util.PatchDBUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APDMETrackerUtil {
	
  /**
   * Takes SyMLogger errors from getApdCountByUpdateTypes, the two deadline counts and the deadline
   * query builder.
   */
  private static Logger logger = Logger.getLogger("METrackLog");
  /**
   * Used only by getAPDTimeCritConfiguredCount, which logs its failures here at INFO level.
   */
  private static Logger patchManagementLogger = Logger.getLogger("PatchManagementLogger");
  private static String sourceClass = "APDMETrackerUtil";
  public APDMETrackerUtil()
    {
    }

    /**
     * Counts distinct TaskDetails task ids whose APDTaskToUpdates rows match one of the given
     * values and have STATUS true. Returns 0 when the query fails or yields no row.
     */
    public static long getApdCountByUpdateTypes(int types[], boolean testGroup)
    {
        long apdCount = 0L;
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
        	// count of auto patch deployment tasks (test group tasks or the others) holding updates of the given types
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTaskToUpdates"));
            Criteria criteria = new Criteria(Column.getColumn("APDTaskToUpdates", "TASK_ID"), Column.getColumn("TaskDetails", "TASK_ID"), QueryConstants.EQUAL);
            // The comparison operator code comes from testGroup: 0 when true, 1 when false.
            criteria = criteria.and(Column.getColumn("TaskDetails", "TYPE"), Integer.valueOf(600), testGroup ? 0 : 1);
            Join join = new Join("APDTaskToUpdates", "TaskDetails", criteria, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            criteria = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), types, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("APDTaskToUpdates", "STATUS"), Boolean.valueOf(true), QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASK_ID").distinct().count());
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            if(dataSet != null)
            {
                // The count without grouping comes back as a single row, so the loop keeps that
                // row's value.
                while(dataSet.next()) 
                {
                    apdCount = dataSet.getAsLong(1);
                }
            }
        }
        catch(Exception e){
        	SyMLogger.error(logger, sourceClass, "getApdCountByUpdateTypes", "Exception : ", e);
        }
        finally
        {
            // Runs even after an exception, so the connection is released on every path.
            PatchDBUtil.getInstance().closeDBConnections(dataSet, connection);
        }
        return apdCount;
    }

    /**
     * Counts distinct tasks holding exactly this UPDATE_ID. The inner join drops update rows whose
     * task has no APDTasks row. Errors go to standard error, not a logger, and the result stays 0.
     */
    public static int getAPDCountForType(int updateType) {
		int count = 0;
		try {
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("APDTaskToUpdates"));
			query.addJoin(new Join("APDTaskToUpdates", "APDTasks",
					new String[] { "TASK_ID" }, new String[] { "TASK_ID" },
					Join.INNER_JOIN));
			
			query.setCriteria(new Criteria(Column.getColumn("APDTaskToUpdates","UPDATE_ID"),updateType,QueryConstants.EQUAL));
			Column col = new Column("APDTaskToUpdates","TASK_ID");
			col = col.distinct();
			col = col.count();
			query.addSelectColumn(col);
			count = DBUtil.getRecordCount(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
    
	/**
	 * Get the count of APD tasks with deadline configuration.
	 */
	public static int getAPDCountForDeadlineEnabled() {
		int count = 0;
		try {
			// No criteria are added, so every task reaching at least one deadline row is counted.
			SelectQuery query = getDeadlineQueryForAPD();
			count = DBUtil.getRecordCount(query);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getAPDCountForDeadlineEnabled", "Exception : ", e);
		}
		return count;
	}

	/**
	 * The two inner joins keep only tasks linked through a collection to a DeadlineForDeployment
	 * row. Returns null if building fails. Each call returns a new query, so callers may set
	 * criteria freely.
	 */
	private static SelectQuery getDeadlineQueryForAPD() {
		SelectQuery query = null;
		try {
			query = new SelectQueryImpl(Table.getTable("APDTasks"));
			query.addJoin(new Join("APDTasks", "TaskToCollection",
					new String[] { "TASK_ID" }, new String[] { "TASK_ID" },
					Join.INNER_JOIN));
			query.addJoin(new Join("TaskToCollection", "DeadlineForDeployment",
					new String[] { "COLLECTION_ID" },
					new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
			Column col = Column.getColumn("APDTasks", "TASK_ID");
			// The count is distinct. A task joined to two collections with deadline rows
			// counts once.
			col = col.distinct();
			col = col.count();
			query.addSelectColumn(col);
		} catch (Exception ex) {
			SyMLogger.error(
					logger,
					sourceClass,
					"getAPDCountForDeadlineEnabled",
					"Exception : ",
					ex);
		}
		return query;

	}
	
	public static int getAPDCountForForceRebootOutOfWindowEnabled() {
		int count = 0;
		try {
			SelectQuery query = getDeadlineQueryForAPD();
			// Keeps only deadline rows whose FORCE_REBOOT_OPTION is 2. Because the count is
			// distinct, a task counts once if any of its deadline rows match.
			Criteria crit = new Criteria(Column.getColumn("DeadlineForDeployment",
					"FORCE_REBOOT_OPTION"), 2, QueryConstants.EQUAL);
			// Skips the query when the builder returned null, leaving the result at 0.
			if (query != null) {
				query.setCriteria(crit);
				count = DBUtil.getRecordCount(query);
			}
		}catch(Exception e){
			SyMLogger.error(
					logger,
					sourceClass,
					"getAPDCountForDontForceRebootEnabled",
					"Exception : ",
					e);
		}
		return count;
	}

	/**
	 * Returns counts as strings under two keys, one for each recognised DATE_TYPE value. For
	 * example, grouped rows (0, 3) and (1, 5) give releasedTime "3" and approvedTime "5".
	 */
	public static HashMap getAPDTimeCritConfiguredCount() {
		Connection con = null;
		DataSet dataSet = null;
		HashMap countMap = new HashMap();
		// The defaults keep both keys present when there are no rows or the query fails.
		countMap.put("releasedTime", "0");
		countMap.put("approvedTime", "0");
		try {
			SelectQuery sq = new SelectQueryImpl(Table
					.getTable("APDTaskToDays"));
			Criteria notConfiguredCrit = new Criteria(Column.getColumn(
					"APDTaskToDays", "DAYS"), -1, QueryConstants.NOT_EQUAL);
			sq.setCriteria(notConfiguredCrit);
			sq.addSelectColumn(Column.getColumn("APDTaskToDays", "DATE_TYPE"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			List cols = new ArrayList();
			cols.add(Column.getColumn("APDTaskToDays", "DATE_TYPE"));
			GroupByClause gbc = new GroupByClause(cols);
			sq.setGroupByClause(gbc);
			con = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(sq, con);
			if (dataSet != null) {
				while (dataSet.next()) {
					Integer dateType = dataSet.getInt(1);
					Integer count = dataSet.getInt(2);
					// A DATE_TYPE other than 0 or 1 is read but ignored, so its count appears in
					// neither key.
					if (dateType == 0) {
						countMap.put("releasedTime", count.toString());
					} else if (dateType == 1) {
						countMap.put("approvedTime", count.toString());
					}
				}
			}
		} catch (Exception ex) {
			patchManagementLogger.log(Level.INFO, "Exception Occured ", ex);
		} finally {
			// Closes the data set before the connection. A failure while closing is logged and
			// does not change the returned map.
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception ex) {
				patchManagementLogger.log(Level.INFO, "Exception Occured ", ex);
			}
		}
		return countMap;
	}

}
