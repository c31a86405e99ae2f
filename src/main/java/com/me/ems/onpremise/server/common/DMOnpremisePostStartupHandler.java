/*
 * Reacts to the "Server started" message, and only when FOS is enabled. It records a startup
 * tracking flag if the DB is in another network, then schedules FOSStatusCheckTask at the interval
 * from getTimePeriod. Last, it adds this take-over to the totals in Patch/UpdMgrTracker.json. Any
 * exception, including a ClassCastException from a non-Properties message or a missing "message"
 * property, is logged as a warning and swallowed.
 */
package com.me.ems.onpremise.server.common;

import com.adventnet.persistence.fos.FOS;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupDataHandler;
import com.me.ems.onpremise.server.util.FailoverServerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class DMOnpremisePostStartupHandler{
	private static Logger logger = Logger.getLogger(DMOnpremisePostStartupHandler.class.getName());


	public static void onMessage(final Object msg){
		try{
			if(((Properties)msg).getProperty("message").equalsIgnoreCase("Server started")){
			    
			    if (!FailoverServerUtil.isDBInSameNetwork() && FOS.isEnabled()) {
			        //DB is not in the same network as the server
	        		StartupDataHandler.addStartupTrackingDetails("IsServerAndDBInDiffSubnetStartedAtLeastOnce", "Yes");
			    }
			    
			    if(FOS.isEnabled())  {
			    	// schedule the FOS status check task
		        	String timePeriod = getTimePeriod();
		        	HashMap<String, String> schedulerProps=new HashMap<String,String>();
					schedulerProps.put("workEngineId", "FOSStatusCheckTask");
					schedulerProps.put("operationType","0");
					schedulerProps.put("workflowName", "FOSStatusCheckTask");
					schedulerProps.put("schedulerName", "FOSStatusCheckScheduler");
					schedulerProps.put("taskName","FOSStatusCheckTask");
					schedulerProps.put("className","com.me.ems.onpremise.server.util.FOSStatusCheckTask");
					schedulerProps.put("description","scheduled to execute every 5 minute");
					schedulerProps.put("schType", "Hourly");
					schedulerProps.put("timePeriod", timePeriod);
					schedulerProps.put("unitOfTime", "seconds");
					schedulerProps.put("skip_missed_schedule", "false");
					// The created scheduler's id is not kept.
					Long.valueOf(ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps));
					
					// The time taken after scheduling stands in for when startup completed.
					calcSlaveTakeOverTimeToMETracker(System.currentTimeMillis());
				}
				      
			}
		}catch(Exception ex){
			logger.log(Level.WARNING, "Caught Exception in Post Startup Process.", ex);
		}
	}

	/**
	 * Adds this take-over to running totals in seconds. For example, with a stored total of 600,
	 * repCompletedTime 40, a startup 120 s after the replication end time, and the fos.conf
	 * defaults (10*3 + 90*3 = 300), the total becomes 1060. With a stored count of "1" raised to
	 * 2, the average is 1060/2 = 530 by integer division.
	 */
	private static void calcSlaveTakeOverTimeToMETracker(long serverStartupCompletedTime) {
		String confFilePath = System.getProperty("server.home")+File.separator+"conf"+File.separator+"fos.conf";
		String updMgrTrackerJSONFile = System.getProperty("server.home")+File.separator+"Patch"+File.separator+"UpdMgrTracker.json";
		Properties fosConfProps = null;
		JSONObject updMgrTrackerJObj = null;
		try {
			fosConfProps = FileAccessUtil.readProperties(confFilePath);
			updMgrTrackerJObj = FileAccessUtil.secureReadJSON(updMgrTrackerJSONFile);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught error into calcSlaveTakeOverTime ", e);
		}
		String completePendingRepEndTime = System.getProperty("completePendingRepEndTime");
		long repEndTime=0;
		if(completePendingRepEndTime != null && !completePendingRepEndTime.equals("")){
			repEndTime = Long.parseLong(completePendingRepEndTime);
		}
		// The replication end time is in milliseconds, hence the division by 1000; a missing value
		// gives 0 seconds.
		int timeToStartServer = repEndTime > 0 ? (int)((serverStartupCompletedTime-repEndTime)/1000) : 0;

		String completePendingRepCompletedTime = System.getProperty("completePendingRepCompletedTime");//In sec
		int repCompletedTime = 0;
		if(completePendingRepCompletedTime != null && !completePendingRepCompletedTime.equals("")){
			repCompletedTime = Integer.parseInt(completePendingRepCompletedTime);
		}

		int completeRepTotalCount = 0;
		String totalSlaveTakeOverCount = (String)updMgrTrackerJObj.get("totalSlaveTakeOverCount");
		if(totalSlaveTakeOverCount != null && !totalSlaveTakeOverCount.equals("")){
			completeRepTotalCount = Integer.parseInt(totalSlaveTakeOverCount)+1;
		}
		else{
			completeRepTotalCount = 1;
		}

		// The count is written before the total and the average, so a later failure leaves only
		// the count advanced.
		FileAccessUtil.addOrUpdateJSON(updMgrTrackerJSONFile, "totalSlaveTakeOverCount", completeRepTotalCount+"");

		// Both retry values read updatecounter.failureRetryCount and differ only in their
		// defaults, 10 and 3.
		int dbRetryInterval = Integer.parseInt(fosConfProps.getProperty("updatecounter.failureRetryCount", "10"));
		int pollFailureRetryCount = Integer.parseInt(fosConfProps.getProperty("updatecounter.failureRetryCount", "3"));
		int httpPollInterval = Integer.parseInt(fosConfProps.getProperty("http.poll.interval", "90"));
		int httpPollRetryCount = Integer.parseInt(fosConfProps.getProperty("http.poll.retrycount", "3"));
		String totalSalveTakeOverTimeStr = (String)updMgrTrackerJObj.get("totalSalveTakeOverTime");
		int totalSalveTakeOverTime = 0;
		if (totalSalveTakeOverTimeStr != null && !totalSalveTakeOverTimeStr.equals("")) {
			totalSalveTakeOverTime = Integer.parseInt(totalSalveTakeOverTimeStr);
		}
		totalSalveTakeOverTime = totalSalveTakeOverTime + repCompletedTime + timeToStartServer +((dbRetryInterval*pollFailureRetryCount)+(httpPollInterval*httpPollRetryCount));
		FileAccessUtil.addOrUpdateJSON(updMgrTrackerJSONFile, "totalSalveTakeOverTime", String.valueOf(totalSalveTakeOverTime));

	
		int AveSalveTakeOverTime = totalSalveTakeOverTime/completeRepTotalCount;
		FileAccessUtil.addOrUpdateJSON(updMgrTrackerJSONFile, "AveSalveTakeOverTime", String.valueOf(AveSalveTakeOverTime));

	}
	
	/**
	 * A missing or empty parameter is stored as "300" and returned. A value below 60 returns "60"
	 * without being stored, so "30" gives "60" and "120" stays "120". A non-numeric value throws
	 * NumberFormatException.
	 */
	public static String getTimePeriod()
	{
		String defaultTimePeriod = "300";
		String minimumTimePeriod = "60"; 
		String timePeriodFromDB = SyMUtil.getServerParameter("secondaryServerStatusCheckIntervalTime");
		if(((timePeriodFromDB == null) || timePeriodFromDB.equals(""))){
			SyMUtil.updateServerParameter("secondaryServerStatusCheckIntervalTime", defaultTimePeriod);
			timePeriodFromDB = defaultTimePeriod;
		}
		else
		{
			if (Integer.parseInt(timePeriodFromDB) < 60)
				timePeriodFromDB = minimumTimePeriod;
		}
		return timePeriodFromDB;
	}

}
