/*
 * Polls a remote report for immediate on-demand data collection tasks and, once a batch is stored,
 * posts a limited set of tracker form data. The scheduler calls executeTask hourly. executeTask
 * checks the schedule name, runs updateTasksFromZC, and calls initiateMETrackPost only on a true
 * result. updateTasksFromZC builds the report URL, downloads it, hands a non-empty task array to
 * ONDemandDownloadHandler, and records the fetch time in the customer-specific config directory.
 * The static immediateODScheduleHandler methods add or remove the hourly schedule according to the
 * tracking setting, and when enabling also run one collection straight away.
 */
package com.me.devicemanagement.onpremise.server.metrack.ondemand;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.CreatorUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerHandler;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImmediateOndemandDataCollector implements SchedulerExecutionInterface{
    private static final Logger logger = Logger.getLogger("METrackLog");
    private static final String SCHEDULER_NAME = "ImmediateOndemandDataCollectorTaskScheduler";
    /**
     * Passed as timePeriod with unitOfTime set to minutes, giving the 60-minute interval that the
     * schedule description states.
     */
    private static final String SCHEDULER_FREQUENCY = "60";

    /**
     * Any exception, including a NullPointerException when props lacks scheduleName, is caught and
     * logged here, so the scheduler never sees a failure from this task. Tracker posting follows
     * only a successful database update; a false result from updateTasksFromZC skips it.
     */
    @Override
    public void executeTask(Properties props) {
        try {
            String scheduleName = props.getProperty("scheduleName");
            logger.info("ImmediateOndemandDataCollector called...!");
            if(scheduleName.equals(SCHEDULER_NAME)){
                boolean isUpdated = updateTasksFromZC();
                if(isUpdated) {
                    initiateMETrackPost();
                }
            } else {
                logger.log(Level.INFO, "Unsupported scheduler : {0}", scheduleName);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while running Immediate OD Scheduler: ",e);
        }
    }

    /**
     * Fetches the immediate tasks from Zoho Creator and updates them in the database.
     * @return true if the tasks were stored in the database
     */
    public boolean updateTasksFromZC() throws Exception {
    	DownloadStatus downloadTasksStatus = null;
    	String url=null;
    	JSONArray tasks =null;
    	// Captured before the first download, so the stored fetch time marks when polling started,
    	// not when the batch was saved, even after retries.
    	Long zcFetchTime = System.currentTimeMillis();
    	ONDemandDownloadHandler onDemandDownloadHandler = null;
    	boolean updateTasksTODB =false;

    	int attempts=0;

    	// attempts is incremented after a non-array response or a store attempt. A stored batch ends the loop
    	// through the flag, an empty array through break, and a failed download returns false at
    	// once.
    	while(!updateTasksTODB && attempts<3) {
    		url = this.getZCTaskImmediateDataCollectorPublicURL(); //build the public url of the creator report
    		downloadTasksStatus = DownloadManager.getInstance().getURLResponseWithoutCookie(url, null, SSLValidationType.DEFAULT_SSL_VALIDATION);
    		// Only status 0 counts as success; any other status ends the method with false without
    		// retrying.
    		boolean currentDownloadIsSuccess = downloadTasksStatus.getStatus() == 0;
    		if (currentDownloadIsSuccess) {
    			logger.log(Level.INFO, "tasks for immediate data collector downloaded({0})", downloadTasksStatus.getStatus());
    			JSONObject tasksJson = new JSONObject(downloadTasksStatus.getUrlDataBuffer());
    			//URL datas are of same format with diff array names
    			String arrayKey = tasksJson.keySet().iterator().next();
    			Object response = tasksJson.get(arrayKey);
    			if (response instanceof JSONArray) {
    				tasks = (JSONArray) response;
    				logger.log(Level.INFO, "Current Download Count : {0}", tasks.length());
    				if (tasks.length() > 0) {
    					onDemandDownloadHandler = new ONDemandDownloadHandler();
    					// A false result from the handler leads to another full download rather
    					// than re-storing the same array. With three store failures in a row, the
    					// report is downloaded three times and the method returns false.
    					updateTasksTODB = onDemandDownloadHandler.updateTasksTODB(tasks);
    					attempts += 1;
    					continue;
    				} else {
    					logger.info("No tasks to process.");
    					break;
    				}
    			} else {
    				logger.log(Level.WARNING, "Download failed : {0}", String.valueOf(response));
    			}
    		} else {
    			logger.log(Level.WARNING, "Download Failed({0}) : {1}", new String[]{String.valueOf(downloadTasksStatus.getStatus()), downloadTasksStatus.getErrorMessage()});
    			return false;
    		}
    		attempts += 1;
		}
    	
    	// The fetch time is recorded only when a batch was stored; empty arrays, non-array
    	// responses and failed stores leave the previous value in place.
    	if(updateTasksTODB) {
    		this.updateLastTasksGetTime(zcFetchTime);
			logger.info("Updated immediate tasks into db ...!");
			return true;
    	}
        return false;
    }

    /**
     * call MEDCTRACKER to initiate Limited trackers
     */
    private void initiateMETrackPost() {
        // Keys are tracker class names and values are the input names passed with them to
        // postLimitedFormData.
        HashMap<String, String> trackerHash = new HashMap<String, String>();
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerSoMImpl", "inputsom");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerCommonImpl", "inputcommon");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerGenSettingsImpl", "inputgeneralsettings");   

        new METrackerHandler().postLimitedFormData(trackerHash);
    }

    /**
     * Returns the public url of the creator report holding the immediate tasks.
     */
    private String getZCTaskImmediateDataCollectorPublicURL() {
        String url = "";
        try {
            // The path is owner, application, "json", view name and a final segment produced by
            // CreatorUtil from the view name and the public URL key. Spaces in any part are
            // replaced with %20 afterwards. On exception an empty string is returned, and
            // updateTasksFromZC still downloads with it.
            url = "https://creatorexport.zoho.com/"+ONDemandDataCollectorUtil.getInstance().getZCOwnerName()+"/"+ONDemandDataCollectorUtil.getInstance().getZCApplicationName()+"/"+"json/"+ONDemandDataCollectorUtil.getInstance().getTasksImmediateDataCollectorZCViewName()+"/"+ CreatorUtil.getInstance().updatePrivateKeyFromCRS(ONDemandDataCollectorUtil.getInstance().getTasksImmediateDataCollectorZCViewName(), ONDemandDataCollectorUtil.getInstance().getImmediateODTaskPublicUrlKey());
            url = url.replace(" ", "%20");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred. Unable to fetch Immediate OD Creator report URL : ", e);
        }
        return url;
    }

    /**
     * Update last tasks get time in the config file
     */
    private void updateLastTasksGetTime(Long time) {
        try {
            Properties properties = new Properties();
            // The value is epoch milliseconds written as a decimal string.
            properties.put("last_immediate_tasks_fetch_time", String.valueOf(time));
            FileAccessUtil.storeProperties(properties, ONDemandDataCollectorUtil.getInstance().getDataColleatorCustomerspecificConfDir(), true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred. Unable to update tasks last fetch time : ", e);   
        }
    }

    /**
     * Add immediate data collector i.e. on-demand data collector scheduler.
     */
    private static void addSchedule() {
        try {
            logger.info("Immediate on-demand data collector add schedule method called with scheduler frequency : "+SCHEDULER_FREQUENCY);
            HashMap<String, String> schedulerProps = new HashMap<String, String>();
            schedulerProps.put("workEngineId", "ImmediateOndemandDataCollectorTask");
            // The scheduler is created first and then enabled by name. Both calls sit in one try,
            // so if createScheduler throws, enabling is skipped.
            schedulerProps.put("operationType", String.valueOf(5006));                    
            schedulerProps.put("workflowName", SCHEDULER_NAME);
            schedulerProps.put("schedulerName", SCHEDULER_NAME);
            schedulerProps.put("taskName", SCHEDULER_NAME);
            schedulerProps.put("className", "com.me.devicemanagement.onpremise.server.metrack.ondemand.ImmediateOndemandDataCollector");
            schedulerProps.put("description", "Scheduler to check for any new on-demand data collector task every 60 minutes");
            schedulerProps.put("schType", "Hourly");
            schedulerProps.put("timePeriod", SCHEDULER_FREQUENCY);
            schedulerProps.put("unitOfTime", "minutes");
            schedulerProps.put("skip_missed_schedule", "false");     
            ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), SCHEDULER_NAME);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred. Unable to add Immediate OD scheduler : ", e);
        }
    }

    /**
     * Remove immediate data collector i.e. on-demand data collector scheduler.
     */
    private static void removeSchedule() {
        try {
            ApiFactoryProvider.getSchedulerAPI().removeScheduler(SCHEDULER_NAME);
            logger.info("Immediate on-demand data collector schedule removed.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while removing Immediate on-demand data collector scheduler.", e);
        }
    }

    /**
     * Check whether immediate data collector schedule already exists
     */
    private static boolean isImmediateODScheduled() {
        // A non-null task id is taken as proof that the schedule exists. This call is outside any
        // try here, and immediateODScheduleHandler also calls it before its own try, so an
        // exception from the scheduler API reaches that method's caller.
        Long schedulerTaskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(SCHEDULER_NAME);
        boolean scheduleStatus = false;
        if (schedulerTaskId != null) {
            logger.info("Immediate on-demand data collector scheduler already configured.");
            scheduleStatus = true;
        }
        return scheduleStatus;
    }
    
    /**
     * Reads the current tracking setting and delegates. Tracking on means the schedule is ensured
     * and run once; tracking off means it is removed.
     */
    public static void immediateODScheduleHandler() {
        boolean trackingEnabled = METrackerHandler.getMETrackSettings();
        immediateODScheduleHandler(trackingEnabled);

    }

    /**
     * Add or remove Immediate data collector schedule based on the enableScheduler flag
     */
    public static void immediateODScheduleHandler(boolean enableScheduler) {
        Properties scheduleProps = new Properties();
        boolean immediateODScheduled = isImmediateODScheduled();
        try {
            // When enabling, the task runs once even if the schedule already existed, so each call
            // with true triggers a download. Disabling when no schedule exists does nothing.
            if(enableScheduler) {
                if (!immediateODScheduled) {
                    addSchedule();
                }
                //runs the task once immediately
                scheduleProps.put("scheduleName",SCHEDULER_NAME);
                new ImmediateOndemandDataCollector().executeTask(scheduleProps);
            } else {
                if (immediateODScheduled) {
                    removeSchedule();
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to invoke Immediate OD Collector scheduler.", e);
        }
    }
}
