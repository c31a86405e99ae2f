/*
 * Runs a weekly maintenance pass through executeTask, which cleans test-group and APD patch
 * details, logs a JSON snapshot of every scheduler and its next run time, then instantiates and
 * runs each weekly task class configured under DC_GLOBALWEEKLYTASK_CLASS. getMETrackSettings is a
 * separate helper that reads, and seeds when absent, the ME_TRACK_SETTINGS flag.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCGlobalWeeklyTask implements SchedulerExecutionInterface{

	public static final String TASK_NAME = "DCGlobalWeeklyTask";
	private Logger logger = Logger.getLogger(DCGlobalWeeklyTask.class.getName());
	/**
	 * Static named logger shared by the static logSchedulerDetails, so scheduler snapshots go to
	 * their own log.
	 */
	private static Logger schedulerStatusLogger = Logger.getLogger("schedulerStatusLogger");

	public DCGlobalWeeklyTask(){
		logger.log(Level.INFO,"DCGlobalWeeklyTask() instance created.");
	}


	@Override
	public void executeTask(Properties taskProps) {
			
			Long currTime = new Long(System.currentTimeMillis());
			logger.log(Level.INFO,"DCGlobalWeeklyTask is invoked");
			// All steps share this try, so an exception in one skips those after it; the failure
			// is printed and logged with a generic message only.
			try{
				new PatchConfigUtil();
				TestGroupUtil.cleanupTestGroupPatchDetails();
				APDUtil.cleanupAPDPatchDetails();
				logSchedulerDetails();
				// Configured weekly tasks run last, after the built-in cleanups and the scheduler
				// snapshot.
				executeOtherGlobalWeeklyTasks();
			}catch(Exception e){
				e.printStackTrace();
				logger.log(Level.WARNING, "Error while post third party products usage data");
			}
			logger.log(Level.INFO,"DCGlobalWeeklyTask is ended");
	}
	
	public void stopTask() throws Exception {
	}

	/**
	 * Returns true when ME_TRACK_SETTINGS is missing and persists "true" so later reads find it;
	 * otherwise Boolean.valueOf gives true only for "true" in any letter case, so "yes" yields
	 * false.
	 */
	public static boolean getMETrackSettings()
	{
		String setting = null;
		boolean isTrackingEnabled = true;
		setting = SyMUtil.getSyMParameter("ME_TRACK_SETTINGS");
		if(setting == null)
		{
			SyMUtil.updateSyMParameter("ME_TRACK_SETTINGS","true"); // updating if setting is null
			setting = "true";
		}
		isTrackingEnabled = Boolean.valueOf(setting);
		return isTrackingEnabled;
	}

	/**
	 * Logs one JSON object per SchedulerClasses row with its ID, NAME and NEXT_EXEC time. Errors
	 * are logged, not rethrown, and the dataset and connection are closed in separate tries so a
	 * failure closing one still closes the other.
	 */
	public static void logSchedulerDetails()
	{
		Connection con = null;
		DataSet rs = null;
		RelationalAPI relapi = RelationalAPI.getInstance();
		try {
			con = relapi.getConnection();
			SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("SchedulerClasses"));
			selectQuery.addSelectColumn(Column.getColumn(null,"*"));
			rs = relapi.executeQuery(selectQuery, con);
			JSONArray scheduleDetail = new JSONArray();
			if(rs != null)
			{
				while(rs.next())
				{
					JSONObject scheduleDetailRow = new JSONObject();
					String scheduleName = (String)rs.getValue("SCHEDULER_NAME");
					// One scheduler API lookup per row.
					Long nextExecutionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(scheduleName);
					scheduleDetailRow.put("ID",rs.getValue("SCHEDULER_CLASS_ID"));
					scheduleDetailRow.put("NAME",scheduleName);
					scheduleDetailRow.put("NEXT_EXEC",nextExecutionTime);
					scheduleDetail.put(scheduleDetailRow);
				}
			}
			schedulerStatusLogger.log(Level.INFO,"*** DETAILS OF THE SCHEDULES *** \n"+ scheduleDetail.toString());
	    } catch (Exception e) {
			schedulerStatusLogger.log(Level.WARNING,"Exception while retrieving scheduler table details: ",e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException ex) {
				schedulerStatusLogger.log(Level.WARNING,"Exception while closing dataset ",ex);
			}
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException ex) {
				schedulerStatusLogger.log(Level.WARNING,"Exception while closing connection ",ex);
			}
	    }
	}

	private void executeOtherGlobalWeeklyTasks(){
		logger.log(Level.INFO,"Calling other GlobalWeeklyTask classes");
		try {
			// Each configured class is loaded by name, created with its no-argument constructor
			// and cast to GlobalWeeklyTask. The try wraps the whole loop, so a class that fails to
			// load or throws stops all classes after it.
			String[] weeklyTaskClasses = ProductClassLoader.getMultiImplProductClass("DC_GLOBALWEEKLYTASK_CLASS");
			for(String weeklyTaskClass :weeklyTaskClasses) {
				GlobalWeeklyTask weeklyTaskInstance = (GlobalWeeklyTask) Class.forName(weeklyTaskClass).newInstance();
				weeklyTaskInstance.executeTask();
			}
		} catch (Exception ex) {
			  logger.log(Level.WARNING,"Caught exception while calling GlobalMonthlyTask classes", ex);
		}
		logger.log(Level.INFO,"finished calling other GlobalMonthlyTask classes");
	}

}
