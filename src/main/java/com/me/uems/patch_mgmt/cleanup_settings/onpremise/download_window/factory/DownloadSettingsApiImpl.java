/*
 * Reads and writes the patch download settings record and its download windows, and keeps the
 * related schedules and master metadata in step with them. Reading loads the first
 * DownloadSettings row, turns the failure-notification task's period into hours, and collects
 * windows from DownloadUtil's property list or else from the DownloadWindowDetails table. Writing
 * first replaces the failure-alert schedule, then updates or inserts the settings row, rewrites
 * the windows, switches the missing-patch download schedule on or off, and finally refreshes three
 * metadata parameters for the current customer. One DownloadUtil instance handles the schedule
 * work for both the read and write paths.
 */
package com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchDownloadUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.model.settings.cleanupSettings.DownloadSettings;
import com.me.dc.patch.api.v1.model.settings.cleanupSettings.DownloadWindow;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.uems.patch_mgmt.cleanup_settings.factory.DownloadSettingsAPI;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.api.v1.dao.DownloadWindowDao;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.api.v1.dao.DownloadWindowDaoImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DownloadSettingsApiImpl implements DownloadSettingsAPI {

    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    /**
     * Shared instance that supplies the window property list and creates, enables or disables the
     * download and notification schedules.
     */
    DownloadUtil downloadUtil = new DownloadUtil();

    @Override
    public DownloadSettings getDownloadSettings() throws Exception {
        DownloadSettings downloadSettings = new DownloadSettings();

        SelectQuery query = new SelectQueryImpl(Table.getTable("DownloadSettings"));
        query.addSelectColumn(Column.getColumn("DownloadSettings","*"));
        Criteria settingsID = null;

        // With a null criteria the query selects every row, and only the first is read below.
        query.setCriteria(settingsID);
        DataObject dataObject = DataAccess.get(query);

		if (!dataObject.isEmpty()) {
			Row downloadSettingsRow = dataObject.getFirstRow("DownloadSettings");
			Boolean isApprovedMissingPatches = (Boolean) downloadSettingsRow.get("DOWNLOAD_APPROVED_MISSING_PATCHES");
			Boolean isAllMissingPatches = (Boolean) downloadSettingsRow.get("DOWNLOAD_ALL_MISSING_PATCHES");
			downloadSettings.setDownloadApprovedMissingPatches(isApprovedMissingPatches);
			downloadSettings.setDownloadAllMissingPatches(isAllMissingPatches);
			downloadSettings.setEmail((String) downloadSettingsRow.get("EMAIL_ADDR"));
			downloadSettings.setNotifyDownloadFailure((Boolean) downloadSettingsRow.get("NOTIFY_ENABLE"));

			Long notifyTaskId = (Long) downloadSettingsRow.get("NOTIFY_TASK_ID");
			// The period is divided by 3600 to give hours, with integer division: 7200 gives 2,
			// and 5400 gives 1 because the fraction is dropped. If the scheduler returns null, the
			// reported time stays 0.
			Long periodicTimePeriod = ApiFactoryProvider.getSchedulerAPI().getPeriodicTimePeriod(notifyTaskId);
			Integer reportTime = 0;
			if (periodicTimePeriod != null) {
				reportTime = periodicTimePeriod.intValue() / 3600;
			}

			downloadSettings.setTimeToNotifyDownloadFailure(reportTime);
			
			List<DownloadWindow> downloadWindows = new ArrayList<DownloadWindow>();
	        String windowDayofWeek = "1,2,3,4,5,6,7",windowStartTime ="00:00",  windowEndTime ="23:59";
	        Iterator itr;
	        // Windows use the same priority as the DAO: the property list from DownloadUtil first,
	        // then rows read from the DownloadWindowDetails table only when that list is null.
	        ArrayList downloadWindowsProp = downloadUtil.getWindowProps();
	         // A non-null but empty list yields no windows, and the table is not consulted in that
	         // case.
	         if(downloadWindowsProp != null){
				Hashtable downloadWindowCache;
				ArrayList<Hashtable> downloadWindowsCacheList = downloadWindowsProp;
		
				Iterator<Hashtable> iterator = downloadWindowsCacheList.iterator();
				while(iterator.hasNext()) {
					downloadWindowCache = iterator.next();
		
					// Values are cast straight to String, so an entry without one of these keys
					// produces a window with a null field.
					windowDayofWeek =(String) downloadWindowCache.get("WINDOW_DAY_OF_WEEK");
		
					windowStartTime =(String) downloadWindowCache.get("WINDOW_START_TIME");
					windowEndTime =(String) downloadWindowCache.get("WINDOW_END_TIME");
					DownloadWindow downloadWindow = new DownloadWindow();
					downloadWindow.setDaysOfWeek(windowDayofWeek);
					downloadWindow.setWindowStartTime(windowStartTime);
					downloadWindow.setWindowEndTime(windowEndTime);
					downloadWindows.add(downloadWindow);
				}
	        } else if((downloadWindowsProp == null || downloadWindows.size() == 0)) {
	                // No criteria is given, so every stored window row is returned.
	                itr = SyMUtil.getPersistence().get("DownloadWindowDetails", (Criteria) null).getRows("DownloadWindowDetails");
				
				while(itr.hasNext()) {
					Row windowRow = (Row) itr.next();
					windowDayofWeek = (String)windowRow.get("WINDOW_DAY_OF_WEEK");
					windowStartTime = (String)windowRow.get("WINDOW_START_TIME");
					windowEndTime = (String)windowRow.get("WINDOW_END_TIME");
					DownloadWindow downloadWindow = new DownloadWindow();
					downloadWindow.setDaysOfWeek(windowDayofWeek);
					downloadWindow.setWindowStartTime(windowStartTime);
					downloadWindow.setWindowEndTime(windowEndTime);
					downloadWindows.add(downloadWindow);
				}
	        }
	        // Only reached when a settings row exists; for an empty table the windows are left
	        // unset.
	        downloadSettings.setDownloadWindows(downloadWindows);
        }
        return downloadSettings;
    }

    @Override
    public void setDownloadSettings(DownloadSettings downloadSettings) throws Exception {
    	
    	// Must run before the row is written, because it sets the notify task id that the row
    	// stores in NOTIFY_TASK_ID.
    	downloadSettings = scheduleFailureNotification(downloadSettings);

		Criteria criteria = null;
		Persistence persistence = SyMUtil.getPersistence();
		DataObject dataObject = persistence.get("DownloadSettings", criteria);
		if (!dataObject.isEmpty()) {
			// The update path copies the same five columns as the insert path, so both write an
			// identical set of fields.
			Row downloadSettingsRow = dataObject.getRow("DownloadSettings");
			downloadSettingsRow.set("DOWNLOAD_ALL_MISSING_PATCHES", downloadSettings.getDownloadAllMissingPatches());
			downloadSettingsRow.set("DOWNLOAD_APPROVED_MISSING_PATCHES", downloadSettings.getDownloadApprovedMissingPatches());
			downloadSettingsRow.set("EMAIL_ADDR", downloadSettings.getEmail());
			downloadSettingsRow.set("NOTIFY_ENABLE", downloadSettings.getNotifyDownloadFailure());
			downloadSettingsRow.set("NOTIFY_TASK_ID", downloadSettings.getNotifyTaskId());
			dataObject.updateRow(downloadSettingsRow);
			persistence.update(dataObject);
        } else {
            // No settings row exists yet, so a new one is built and added.
            dataObject = persistence.constructDataObject();
            Row downloadSettingsRow = new Row("DownloadSettings");
            downloadSettingsRow.set("DOWNLOAD_ALL_MISSING_PATCHES", downloadSettings.getDownloadAllMissingPatches());
            downloadSettingsRow.set("DOWNLOAD_APPROVED_MISSING_PATCHES", downloadSettings.getDownloadApprovedMissingPatches());
            downloadSettingsRow.set("EMAIL_ADDR", downloadSettings.getEmail());
            downloadSettingsRow.set("NOTIFY_ENABLE", downloadSettings.getNotifyDownloadFailure());
            downloadSettingsRow.set("NOTIFY_TASK_ID", downloadSettings.getNotifyTaskId());
            dataObject.addRow(downloadSettingsRow);
            persistence.add(dataObject);
        }

		// Windows are written after the settings row. A failure here raises DCAPIException, so the
		// schedule and metadata steps below do not run.
		setDownloadWindows(downloadSettings.getDownloadWindows());

		actionLogger.log(Level.INFO, "Download settings successfully scheduled and updated "+ downloadSettings.toString());

		if((!(downloadSettings.getDownloadAllMissingPatches())) && (!(downloadSettings.getDownloadApprovedMissingPatches()))) {//neither all nor approved missing patches selected: disable the schedule
			downloadUtil.disableDownloadApprovedMissingPatchesSchedule();
		} else {
			// The schedule is looked up by name, so it is created once and only enabled after
			// that. The approved-only flag is passed in both branches.
			if (!ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("downloadApprovedMissingPatchesSchedule")) {
				downloadUtil.createDownloadApprovedMissingPatchesSchedule(downloadSettings.getDownloadApprovedMissingPatches());
			} else {
				downloadUtil.enableDownloadApprovedMissingPatchesSchedule(downloadSettings.getDownloadApprovedMissingPatches());
			}
			
			 // Proxy type 3, or isDSDirectDownloadEnabled returning true, disables the schedule
			 // again right after it was created or enabled, which overrides the user's choice.
			 int proxy = DownloadManager.proxyType;
	            if ((-1 != proxy && 3 == proxy) || PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
	            	downloadUtil.disableDownloadApprovedMissingPatchesSchedule();
	            }
		}

		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();

		// These values are read back through DownloadUtil and PatchDownloadUtil rather than taken
		// from the request object. generateMasterMetaData runs only after all three have been set.
		metaDataUtil.addOrUpdateMasterMetaDataParam("DOWNLOAD_WINDOW_ENABLED", String.valueOf(downloadUtil.isWindowConfigured()) , customerID);
		metaDataUtil.addOrUpdateMasterMetaDataParam("DOWNLOAD_ALL_MISSING_PATCHES", String.valueOf(PatchDownloadUtil.getInstance().getDownloadAllMissingPatchesValue()) , customerID);
		metaDataUtil.addOrUpdateMasterMetaDataParam("DOWNLOAD_APPROVED_MISSING_PATCHES", String.valueOf(PatchDownloadUtil.getInstance().getDownloadApprovedMissingPatchesValue()) , customerID);
		metaDataUtil.generateMasterMetaData(customerID);
    }

	@Override
    public boolean isWindowConfigured() throws Exception {
        // Delegates to the shared DownloadUtil.
        return downloadUtil.isWindowConfigured();
    }

    @Override
	public void scheduleDownloadWindow() {
		downloadUtil.scheduleDownloadWindow();
	}

    @Override
	public void deleteSchedulerForDownloadSettings() {
		downloadUtil.deleteSchedulerForDownloadSettings();
	}


	/**
	 * Removes the existing patchDownloadFailureAlert task when there is one, then creates a new
	 * schedule only if notification is enabled and CustomerInfoUtil.isSAS() is false. In every
	 * other case the task id is set to null, and saving clears NOTIFY_TASK_ID. The same object
	 * that was passed in is modified and returned.
	 */
	private DownloadSettings scheduleFailureNotification(DownloadSettings downloadSettings) {
		
		Long notifyTaskID = null;
		Long taskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("patchDownloadFailureAlert");
		if (taskId != null) {
			SchedulerInfo.getInstance().removeScheduleForTask(taskId);
		}
		if (downloadSettings.getNotifyDownloadFailure() && !(CustomerInfoUtil.isSAS())) {
			notifyTaskID = downloadUtil.createFailureNotificationSchedule(downloadSettings.getTimeToNotifyDownloadFailure(),
					downloadSettings.getEmail());
		}

		downloadSettings.setNotifyTaskId(notifyTaskID);
		return downloadSettings;
	}

	/**
	 * Updates the one stored row in place only when both the table and the list hold exactly one
	 * window. Otherwise the table is truncated and the whole list is inserted. For example, two
	 * stored rows and one new window gives truncate plus one insert, and an empty list leaves no
	 * windows. Any exception is replaced by a DCAPIException with INTERNAL_SERVER_ERROR, and the
	 * original exception is not attached.
	 */
	public void setDownloadWindows(List<DownloadWindow> downloadWindows) throws DCAPIException {
    	try {
		DownloadWindowDao downloadWindowDao = new DownloadWindowDaoImpl();
        
        if((downloadWindowDao.getDownloadWindowCount() == 1) && (downloadWindows.size() == 1)) {//a single existing row is updated in place
            downloadWindowDao.updateDownload(downloadWindows.get(0));
        } else {
			downloadWindowDao.truncateDownloadWindow();
            downloadWindowDao.addDownloadWindows(downloadWindows);
        }
        
        this.actionLogger.log(Level.INFO, "Download Windows have been added",
                downloadWindows.stream().map(DownloadWindow::toString).collect(Collectors.joining("; ")));
                
        
        // Drops the cached HAS_FULL_DOWNLOAD_WINDOW flag so that later reads do not use a value
        // based on the old windows. Only after that is the window schedule rebuilt.
        CacheAccess.getBooleanImpl().OrgCache.key("HAS_FULL_DOWNLOAD_WINDOW").remove();
        downloadUtil.scheduleDownloadWindow();
    } catch (Exception e) {
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while setting DownloadWindows dc.rest.api_internal_error", new String[0]);
    }
	}
}
