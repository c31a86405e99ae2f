/*
 * Wraps the framework scheduler API for this server. executionTime reads a named schedule's next
 * run time and task id into Properties for display. addNotificationScheduler turns an alert kind
 * and parameter id into a recurring alert schedule, then stores per-schedule inputs on it and, for
 * collection-based alerts, calls addorUpdateScheduleTaskToCollection to link the new task to its
 * collection row. getI18nValforRepeatFreq maps a repeat frequency to localized text, and
 * getInstance hands out one lazily created shared instance.
 */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerUtil extends SchedulerInfo implements SoMCoreConstants {

	private Logger logger = Logger.getLogger(SchedulerUtil.class.getName());

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static SchedulerUtil schedule = null;
	/**
	 * Several of these pool names share one value: SW_POOL, REPORTS_POOL, CONFIG_POOL,
	 * SECURITY_POOL and PATCH_POOL all name "asynchThreadPool", and
	 * NETWORK_DEVICE_DEPLOY_INITIATE_ASYNCH_POOL equals NETWORK_DISCOVERY_ASYNCH_POOL, so work
	 * submitted under those names goes to the same pool.
	 */
	public static final String DOWNLOAD_POOL = "downloadPool";
	public static final String MAC_DOWNLOAD_POOL = "macDownloadPool";
	public static final String LARGE_DWN_POOL = "largedwnPool";
	public static final String REDHAT_DOWNLOAD_POOL = "redhatDownloadPool";
	public static final String UPLOAD_POOL = "uploadPool";
	public static final String OFFICE_PATCH_DOWNLOAD_POOL = "officePatchDownloadPool";
	public static final String SW_POOL = "asynchThreadPool";
	public static final String REPORTS_POOL = "asynchThreadPool";
	public static final String NETWORK_DISCOVERY_ASYNCH_POOL = "networkDeviceAsynchThreadPool";
	public static final String NETWORK_DEVICE_SCAN_ASYNCH_POOL = "networkDeviceScanAsynchThreadPool";
	public static final String NETWORK_DEVICE_DEPLOY_INITIATE_ASYNCH_POOL = "networkDeviceAsynchThreadPool";
	public static final String NETWORK_DEVICE_DEPLOYER_ASYNCH_POOL = "networkDeviceDeployerAsynchThreadPool";
	public static final String CONFIG_POOL = "asynchThreadPool";
	public static final String SECURITY_POOL = "asynchThreadPool";
	public static final String PATCH_POOL = "asynchThreadPool";
	public static final String INV_POOL = "inventoryPool";
	public static final String VULN_INTEGRATION = "vulnIntegrationPool";
	public static final int RESUME = 3;
	public static final int SUSPEND = 4;
	/**
	 * Formats epoch times into display strings in executionTime.
	 */
	Utils util = new Utils();

	public static SchedulerUtil getInstance() {
		// The first call builds the instance and every later call returns that same object.
		if (schedule == null) {
			schedule = new SchedulerUtil();
		}
		return schedule;
	}

	/**
	 * Builds display properties for one schedule. scheduleStartTime is stored with put and may
	 * hold a String or a Long, so callers must read it with get, because Properties.getProperty
	 * returns null for values that are not Strings.
	 */
	public Properties executionTime(String scheduleName) throws DataAccessException {
		Properties prop = new Properties();
		Long nextExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(scheduleName);
		// No next run known: every time field shows "--".
		if (nextExecTime == null) {
			prop.setProperty("executionTime", "--");
			prop.setProperty("nextScheduledTime", "--");
			prop.put("scheduleStartTime", "--");
		} else if (nextExecTime == -1) {
			prop.setProperty("nextScheduledTime", "--");
			prop.put("scheduleStartTime", new Long(-1));
		} else {
			Utils util = this.util;
			// Normal case: the formatted time is used for display, and the raw millisecond value
			// is kept for sorting or arithmetic.
			prop.setProperty("nextScheduledTime", util.getEventTime(nextExecTime));
			prop.put("scheduleStartTime", nextExecTime);
		}

		Long taskID = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(scheduleName);
		// taskID is left out of the result, not set to a placeholder, when the scheduler reports
		// none.
		if (taskID != null) {
			prop.setProperty("taskID", taskID.toString());
		}

		return prop;
	}

	/**
	 * Returns the created task id. It returns null when periodicTime is 0, when no email address
	 * can be found, or when an exception occurs before the scheduler is created.
	 */
	public Long addNotificationScheduler(String alertName, Long paramID, int periodicTime, int days, String emailAddr,
			Long customerID, Long userId, String userName) {
		logger.log(Level.INFO, "**************** Starting addNotificationScheduler  *****************");
		logger.log(Level.INFO, "Parameter of the notification scheduler :: alert name: " + alertName + ", paramID: "
				+ paramID + ", periodicTime: " + periodicTime + ", enabled days: " + days + ", emailAddr: " + emailAddr);
		Long notifyTaskId = null;
		Long currentTimeMillis = System.currentTimeMillis();
		AlertsUtil alertUtil = new AlertsUtil();
		try {
			if (periodicTime != 0) {
				String emailAddress = emailAddr;

				// A blank address argument falls back to the address configured for this alert and
				// parameter.
				if ((emailAddr == null) || emailAddr.isEmpty() || emailAddr.equals("")) {
					emailAddress = alertUtil.getAlertEmailAddress(alertName, paramID);
				}

				// If there is still no address, no schedule is created and null is returned.
				if ((emailAddress != null) && !emailAddress.isEmpty() && !emailAddress.equals("")) {
					// These defaults stay in force for any alert kind not matched below, so such
					// schedules get the fixed names ScheduledAlertTask_forAlert and
					// ScheduledAlertTask_forAlertScheduler.
					int position = -1;
					String units = "hours";
					String tempTimePeriod = "";
					String workflowName = "ScheduledAlertTask";
					String alertTaskName = workflowName + "_forAlert";
					String scheduleName = workflowName + "_forAlertScheduler";
					String alertParamName = alertUtil.getAlertParamNameforParamID(alertName);

					if (alertName.equals("config-alert")) {

						Long collectionID = paramID;
						String configName = ConfigUtil.getCollectionName(collectionID);
						String alertTaskNameArr = configName;
						// Cuts the name at its last "__", so "Printers__12" becomes "Printers".
						// The millisecond stamp appended below keeps each call's task and schedule
						// names distinct.
						position = configName.lastIndexOf("__");
						if (position != -1) {
							alertTaskNameArr = configName.substring(0, position);
						}
						alertTaskName = alertTaskNameArr + "_ConfigAlert_" + currentTimeMillis;
						scheduleName = alertTaskNameArr + "_ConfigAlertScheduler_" + currentTimeMillis;
						// A value of this parameter later overrides the periodicTime argument, and
						// the period is then counted in minutes.
						tempTimePeriod = SyMUtil.getSyMParameter("CONFIG_ALERT_TIME");

					} else if (alertName.equals("apd-alert")) {

						// Unlike apd-task-alert, the task name is used whole and no time parameter
						// overrides the period.
						String taskName = TaskUtil.getInstance().getTaskNamefromTaskID(paramID);
						String alertTaskNameArr = taskName;
						alertTaskName = alertTaskNameArr + "_APDFailureAlert_" + currentTimeMillis;
						scheduleName = alertTaskNameArr + "_FailureAlertScheduler_" + currentTimeMillis;

					} else if (alertName.equals("apd-daily-alert")) {
						String taskName = TaskUtil.getInstance().getTaskNamefromTaskID(paramID);
						String alertTaskNameArr = taskName;
						alertTaskName = alertTaskNameArr + "_APDDailyAlert_" + currentTimeMillis;
						scheduleName = alertTaskNameArr + "_DailyAlertScheduler_" + currentTimeMillis;

					} else if (alertName.equals("apd-task-alert")) {
						String taskName = TaskUtil.getInstance().getTaskNamefromTaskID(paramID);
						String alertTaskNameArr = taskName;
						position = taskName.lastIndexOf("__");
						if (position != -1) {
							alertTaskNameArr = taskName.substring(0, position);
						}
						alertTaskName = alertTaskNameArr + "_APDAlert_" + currentTimeMillis;
						scheduleName = alertTaskNameArr + "_AlertScheduler_" + currentTimeMillis;
						tempTimePeriod = SyMUtil.getSyMParameter("APD_ALERT_TIME");

					} else if (alertName.equals("compliance-alert")) {

						Long collectionID = paramID;
						String configName = ConfigUtil.getCollectionName(collectionID);
						String alertTaskNameArr = configName;
						alertTaskName = alertTaskNameArr + "_ComplianceAlert_" + currentTimeMillis;
						scheduleName = alertTaskNameArr + "_ComplianceAlertScheduler_" + currentTimeMillis;

					} else if (alertName.equals("quarantine-alert")) {
						Long collectionID = paramID;
						String configName = ConfigUtil.getCollectionName(collectionID);
						String alertTaskNameArr = configName;
						alertTaskName = alertTaskNameArr + "_QuarantineAlert_" + currentTimeMillis;
						scheduleName = alertTaskNameArr + "_QuarantineAlertScheduler_" + currentTimeMillis;
					}
					logger.log(Level.INFO, "notification scheduler is :: " + scheduleName);
					logger.log(Level.INFO, "notification task name is :: " + alertTaskName);

					// For example, a CONFIG_ALERT_TIME of "30" makes the schedule run every 30
					// minutes, whatever periodicTime was passed. A value that is not numeric
					// throws here and lands in the catch below, so null is returned.
					if (tempTimePeriod != null && !tempTimePeriod.equalsIgnoreCase("")) {
						units = "minutes";
						periodicTime = Integer.parseInt(tempTimePeriod);
					}

					HashMap schedulerProps = new HashMap();
					schedulerProps.put("workEngineId", "DesktopCentral");
					schedulerProps.put("operationType", String.valueOf(105));
					schedulerProps.put("workflowName", workflowName);
					schedulerProps.put("schedulerName", scheduleName);
					schedulerProps.put("taskName", alertTaskName);
					schedulerProps.put("className", "com.adventnet.sym.server.alerts.ScheduledAlertTask");
					schedulerProps.put("description", "Alert Scheduler has been created for param Id " + paramID
							+ " periodic time is " + periodicTime + ".");
					// An "Hourly" type whose timePeriod and unitOfTime carry the actual interval.
					schedulerProps.put("schType", "Hourly");
					schedulerProps.put("timePeriod", String.valueOf(periodicTime));
					schedulerProps.put("unitOfTime", units);
					schedulerProps.put("email", emailAddress);
					schedulerProps.put("customerID", customerID);
					schedulerProps.put("owner", userName);
					schedulerProps.put("userID", userId);

					// Only collection-based alerts get an end date, and only when days is
					// positive; other kinds run until removed.
					if ((alertName.equals("config-alert") || alertName.equals("compliance-alert")
							|| alertName.equals("quarantine-alert")) && days > 0) {
						Date date = new Date(currentTimeMillis.longValue());
						int curHr = date.getDate();
						// getDate returns the day of the month, and Date normalizes overflow:
						// January 30 plus 5 days becomes February 4.
						date.setDate(curHr + days);
						Timestamp endDate = new Timestamp(date.getTime());
						schedulerProps.put("endDate", endDate);
					}

					// Used only in the log message below.
					Timestamp startDate = new Timestamp(currentTimeMillis.longValue());

					notifyTaskId = ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
					logger.log(Level.INFO,
							"config notification scheduler will be started on " + startDate
									+ " and mail will be send every " + periodicTime + " hrs, and stopped after " + days
									+ " days");
					// If no id comes back, no inputs are stored and null is returned.
					if (notifyTaskId != null) {
						Long scheduleClassID = ApiFactoryProvider.getSchedulerAPI()
								.getSchedulerClassIDForTask(notifyTaskId);

						// Stores paramID under the parameter name AlertsUtil gives for this alert
						// kind.
						ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(scheduleClassID,
								alertParamName, paramID.toString());

						// These kinds start their last-alert time at the creation moment. Other
						// kinds get "0" only if no value exists yet, so an existing value is kept.
						if (alertName.equals("config-alert") || alertName.equals("apd-task-alert")
								|| alertName.equals("compliance-alert") || alertName.equals("quarantine-alert")) {
							ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(scheduleClassID,
									"LAST_ALERT_TIME", currentTimeMillis.toString());
						} else {
							// Reads through ApiFactory, not ApiFactoryProvider, which the other
							// scheduler calls use.
							String lastAlertTime = ApiFactory.getSchedulerAPI()
									.getScheduleSpecificInputValue(scheduleClassID, "LAST_ALERT_TIME");
							if (lastAlertTime == null) {
								ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(scheduleClassID,
										"LAST_ALERT_TIME", "0");
							}
						}
						ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(scheduleClassID,
								"ALERT_NAME", alertName);
						logger.log(Level.INFO,
								"Scheduler Input params has been added successfully ::  LAST_ALERT_TIME is "
										+ currentTimeMillis);

						// For these kinds paramID is a collection id, so the new task is linked to
						// that collection.
						if (alertName.equals("config-alert") || alertName.equals("compliance-alert")
								|| alertName.equals("quarantine-alert")) {
							addorUpdateScheduleTaskToCollection(notifyTaskId, paramID);
						}
					}

				}
			}
		} catch (Exception exp) {
			// A failure after createScheduler still returns the new, non-null task id, even though
			// some inputs or the collection link may be missing.
			logger.log(Level.WARNING,
					"Exception while adding the notification scheduler for ::  " + alertName + " paramID " + paramID,
					exp);
		}
		logger.log(Level.INFO, "**************** Ending addNotificationScheduler  *****************");
		return notifyTaskId;
	}

	/**
	 * Upserts the task-to-collection link keyed by task id. An existing row gets its COLLECTION_ID
	 * replaced, otherwise a new row is inserted. Errors are logged and not thrown, so the caller
	 * cannot tell whether the link was saved.
	 */
	public void addorUpdateScheduleTaskToCollection(Long taskId, long collectionId) {

		try {
			Criteria taskCriteria = new Criteria(Column.getColumn("ScheduletaskToCollection", "SCHEDULE_TASK_ID"),
					taskId, QueryConstants.EQUAL);
			DataObject dobj = DataAccess.get("ScheduletaskToCollection", taskCriteria);

			if (!dobj.isEmpty()) {
				// Only the first matching row is updated.
				Row r = dobj.getRow("ScheduletaskToCollection");

				r.set("SCHEDULE_TASK_ID", taskId);
				r.set("COLLECTION_ID", collectionId);
				dobj.updateRow(r);
				DataAccess.update(dobj);
			} else {
				// A fresh data object is built because the empty one fetched above holds no row to
				// modify.
				dobj = SyMUtil.getPersistence().constructDataObject();
				Row r = new Row("ScheduletaskToCollection");
				r.set("SCHEDULE_TASK_ID", taskId);
				r.set("COLLECTION_ID", collectionId);
				dobj.addRow(r);
				DataAccess.add(dobj);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurred", e);

		}
	}

	/** The display text of a schedule's repeat frequency (Once, Daily, Weekly, Monthly, ...); "--" when there is none. */
	public static String getI18nValforRepeatFreq(String repeatFrequency)
	{
		// Null, empty or whitespace-only input shows "--" without a lookup.
		if (repeatFrequency == null || repeatFrequency.trim().isEmpty()) {
			return "--";
		}
		try {
			// The key is built from the trimmed, lower-cased value, so " Weekly " looks up
			// "dc.common.scheduler.repeat_frequency.weekly".
			return com.adventnet.i18n.I18N.getMsg("dc.common.scheduler.repeat_frequency." + repeatFrequency.trim().toLowerCase(), new Object[0]);
		} catch (Exception ex) {
			// If the lookup throws, the raw input is returned unchanged, including any surrounding
			// spaces.
			return repeatFrequency;
		}
	}
}
