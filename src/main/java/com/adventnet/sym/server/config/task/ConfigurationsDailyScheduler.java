/*
 * Runs daily housekeeping for configuration collections as a scheduled task. executeTask first
 * deletes AppliedConfigHistory rows selected by the SQL from getConfigHistoryCleanUpSQL, holding
 * ConfigStatusUpdator.CONFIG_TABLE_LOCK while it does. It then runs a fixed sequence of expiry,
 * auto-trash and cleanup steps through ConfigHandler and CollectionUtil.
 */
package com.adventnet.sym.server.config.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigStatusUpdator;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationsDailyScheduler implements SchedulerExecutionInterface {
	
	private static final Logger CONFIG_LOGGER = Logger.getLogger("ConfigLogger");

	@Override
	public void executeTask(Properties props) {
		CONFIG_LOGGER.log(Level.INFO, "Started ConfigurationsDailyScheduler..");
		// All steps share one try block, so a failure in any step skips every later step; the
		// exception is logged, not rethrown.
		try {
			final ConfigHandler handler = new ConfigHandler();
			cleanUpConfigHistory();
			handler.processForExpiredCollections();
			handler.autoTrashCollection();
			CollectionUtil.cleanupForTrashCollections();
			CollectionUtil.cleanupForDeletedAnnouncemnet();
			handler.cleanupForDeletedColln();
			CollectionUtil.showOrHideAutoTrashAlertMsg(null);
		} catch (Exception ex) {
			CONFIG_LOGGER.log(Level.SEVERE, "Caught exception while running ConfigurationDailyScheduler", ex);
		}
		CONFIG_LOGGER.log(Level.INFO, "Ended ConfigurationsDailyScheduler..");
	}

	private void cleanUpConfigHistory() throws Exception {
		CONFIG_LOGGER.log(Level.INFO, "Starting cleanUpConfigHistory() from ConfigurationDailyScheduler...");

		String cleanUpSQL = getConfigHistoryCleanUpSQL();
		CONFIG_LOGGER.log(Level.INFO, "Executing SQL to clean up config history: {0}", cleanUpSQL);

		// Holding the shared lock keeps this delete from running at the same time as other code
		// that synchronizes on CONFIG_TABLE_LOCK.
		synchronized (ConfigStatusUpdator.CONFIG_TABLE_LOCK) {
			RelationalAPI.getInstance().execute(cleanUpSQL);
		}

		CONFIG_LOGGER.log(Level.INFO, "Config history cleaned up successfully.");
	}

	/**
	 * Only builds the DELETE statement text and does not run it. Errors are logged and then
	 * rethrown to the caller.
	 */
	public String getConfigHistoryCleanUpSQL() throws Exception {
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("AppliedConfigHistory");

			// The subquery selects AppliedConfigHistory HISTORY_IDs, joined to
			// UpdatedConfigHistory, where the joined UpdatedConfigHistory HISTORY_ID is null.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AppliedConfigHistory", "ach"));
			subQuery.addJoin(new Join(Table.getTable("AppliedConfigHistory", "ach"), Table.getTable("UpdatedConfigHistory", "uch"), new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, 1));
			subQuery.addSelectColumn(Column.getColumn("ach", "HISTORY_ID"));

			Criteria criteriaSub = new Criteria(Column.getColumn("uch", "HISTORY_ID"), null, 0);
			subQuery.setCriteria(criteriaSub);

			// The outer delete matches AppliedConfigHistory.HISTORY_ID against the ids the
			// subquery returns, so the rows it picks are the rows deleted.
			Criteria criteria = new Criteria(Column.getColumn("AppliedConfigHistory", "HISTORY_ID"), new DerivedColumn("HISTORY_ID", subQuery), 8);

			deleteQuery.setCriteria(criteria);

			return RelationalAPI.getInstance().getDeleteSQL(deleteQuery);

		} catch (Exception e) {
			CONFIG_LOGGER.log(Level.SEVERE, "Exception occurred while generating SQL for cleanup in getConfigHistoryCleanUpSQL()", e);
			throw e;
		}
	}
}
