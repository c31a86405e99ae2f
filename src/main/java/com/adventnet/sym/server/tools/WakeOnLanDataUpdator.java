/*
 * Keeps Wake-on-LAN scheduling in step with patch deployment collections, and refreshes the stored
 * network addresses of the computers to be woken. A collection is linked to a single WOL task
 * through CollnToWOLTaskRel. When a collection resumes or moves on to its next timezone, the
 * still-pending computers are found. The next window is worked out from the collection's
 * deployment template. A new one-time WOL task is scheduled, and the link is rewritten so the old
 * task's schedule is removed. APD collections also get a separate one-time APDWolHandler
 * scheduler. updateWolResource fills WakeOnResource with IP, MAC, subnet and computed broadcast
 * addresses taken from inventory.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtilCore;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.tools.util.WakeOnLANCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends WakeOnLANCoreUtil, so the offset helpers used below (getComputersOffSetValues,
 * getServerOffsetTime) come from that class. All methods here except resumeWOLTasks are static.
 */
public class WakeOnLanDataUpdator extends WakeOnLANCoreUtil {

	/**
	 * Key of a schedule-specific scheduler input. reConfigureScheduleForNextTZ reads it from the
	 * outgoing task and writes it to the new task, so the flag carries over from one rescheduled
	 * task to the next.
	 */
	public static final String INCLUDE_CURRENT_WINDOW = "INCLUDE_CURRENT_WINDOW";

	private static Logger logger = Logger.getLogger("WakeonLanLogger");
	/**
	 * Lazily created by getInstance; the constructor is private, so this is the only way to get an
	 * instance.
	 */
	private static WakeOnLanDataUpdator wolDataHandler = null;

	private WakeOnLanDataUpdator() {

	}
	public static WakeOnLanDataUpdator getInstance() {
		if (wolDataHandler == null) {
			wolDataHandler = new WakeOnLanDataUpdator();
		}
		return wolDataHandler;
	}
	/**
	 * Does nothing unless the collection is an APD collection and apdWolTime (epoch millis) is
	 * still in the future. An existing WOL task whose next run is later than apdWolTime is
	 * unscheduled and replaced. One that runs at or before apdWolTime is kept and no new scheduler
	 * is made. Every exception is logged and swallowed.
	 */
	public static void updateAPDWolHandler(Long collectionId, long apdWolTime) {
		try {
			boolean isAPDCollection = new ConfigurationUtil()
				.isAPDCollection(collectionId);
			// Formatted once here and reused for logging and for the date/time split below. For
			// example, "03/15/2024 14:30:00" becomes date "03/15/2024" and time "14:30:00".
			String date_time = DateTimeUtil.longdateToString(apdWolTime,
					"MM/dd/yyyy HH:mm:ss");
			if (isAPDCollection) {
				boolean addSchedule = true;
				if (apdWolTime > System.currentTimeMillis()) {
					Long scheduleWOLTaskId = new ConfigurationUtil()
							.getScheduleTaskIdFromCollectionId(collectionId);
					// With no task linked to the collection, or no next execution time for it,
					// addSchedule stays true and a new scheduler is always created.
					if (scheduleWOLTaskId != null) {
						Long nextRunTime = ApiFactoryProvider
								.getSchedulerAPI()
								.getNextExecutionTimeForTask(scheduleWOLTaskId);
						if (nextRunTime != null) {
							// Example: existing next run 18:00 and new apdWolTime 17:00 means the
							// old schedule is removed and a 17:00 one is created. With the times
							// swapped, the 17:00 run is kept and nothing is added.
							if (nextRunTime > apdWolTime) {
								SchedulerInfo.getInstance().removeScheduleForTask(scheduleWOLTaskId);
							} else {
								addSchedule = false;
							}
						}
					}
					if (addSchedule) {
						String[] result = date_time.split(" ");
						String scheduledDate = result[0];
						String scheduledTime = result[1];
						HashMap schedulerProps = new HashMap();
						schedulerProps.put("workEngineId", "DesktopCentral");
						schedulerProps.put("operationType", String.valueOf(301));
						schedulerProps.put("workflowName", "APDWolHandler");
						// The scheduler name joins the collection id and the millisecond time, for
						// example "apdwol" + 42 + "-" + time. So a collection can have distinct
						// names for different times.
						schedulerProps.put("schedulerName", "apdwol" + collectionId + "-" + apdWolTime);
						schedulerProps.put("taskName", "woltask" + collectionId);
						schedulerProps.put("className", "com.me.uems.patch_mgmt.deployment.apd.task.APDWolHandler");
						schedulerProps.put("description", "initiate wol for next interval");
						schedulerProps.put("schType", "Once");
						schedulerProps.put("time", scheduledTime);
						schedulerProps.put("date", scheduledDate);
						Long taskId = ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
						logger.log(Level.INFO,"APDWolHandler created with the following props {0}", schedulerProps.toString());
						// The collection id is stored as a scheduler input and the task is linked
						// to the collection. Both happen only when the scheduler API returned a
						// task id.
						if (taskId != null) {
							Long schedulerClassId = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(taskId);
							ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(schedulerClassId, "WOL_COLLECTION_ID", collectionId + "");
							new SchedulerUtil().addorUpdateScheduleTaskToCollection(taskId, collectionId);
							logger.log(Level.INFO,"APDWolHandler created at {0} for Collection_ID : {1} , Scheduler_Class_ID : {2}",
								new Object[] { date_time, collectionId, schedulerClassId });
						}
					}
				} else {
					logger.log(Level.INFO,"Next APDWolHandler time calculated {0} has expired", date_time);
				}
			} else {
				logger.log(Level.INFO,"Not an APD Collection");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception while updating APDWolHandler", ex);
		}
	}
	/**
	 * Returns the distinct resource ids, out of resourceIds, that belong to the given WOL task,
	 * have one of the listed WOL_STATUS values, and have a Computer TIMEZONE_OFFSET equal to
	 * offSetTime. collectionId is not used in the query. On any exception the list gathered so
	 * far, usually empty, is returned, never null.
	 */
	public static ArrayList getCurrentTimezoneComputers(Long[] resourceIds,
			String offSetTime, long taskId, long collectionId) {
		ArrayList affResourceIds = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table(
					"WakeOnTaskResourceRel"));
			Join Join1 = new Join("WakeOnTaskResourceRel", "Computer",
					new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2);
			Join collToResJoin = new Join("WakeOnTaskResourceRel",
					"CollnToResources", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2);
			selectQuery.addJoin(Join1);
			selectQuery.addJoin(collToResJoin);
			Column wolColumns = Column.getColumn("WakeOnTaskResourceRel", "*");

			selectQuery.addSelectColumn(wolColumns);

			// Restricts rows to the caller's resource ids; the array form of the Criteria matches
			// any id in the array.
			Criteria resourcCri = new Criteria(Column.getColumn(
					"WakeOnTaskResourceRel", "RESOURCE_ID"), resourceIds,
					8);

			Criteria offsetCri = new Criteria(Column.getColumn("Computer",
					"TIMEZONE_OFFSET"), offSetTime, 0);

			Criteria taskCri = new Criteria(Column.getColumn(
					"WakeOnTaskResourceRel", "TASK_ID"), Long.valueOf(taskId),
					0);

			// Only these three WOL_STATUS codes count as not yet handled.
			// getWOLNotScheduledComputers uses the same set, so both methods agree on which
			// computers are pending.
			Criteria statusri = new Criteria(Column.getColumn(
					"WakeOnTaskResourceRel", "WOL_STATUS"), new Integer[] {
					Integer.valueOf(1), Integer.valueOf(8), Integer.valueOf(9) },
					8);
			
			selectQuery.setCriteria(resourcCri.and(offsetCri).and(taskCri)
					.and(statusri));
			Persistence persistence = SyMUtil.getPersistence();
			DataObject wolCollDO = persistence.get(selectQuery);
			if (!wolCollDO.isEmpty()) {
				Iterator iterator = wolCollDO.getRows("WakeOnTaskResourceRel");

				Row resRow = null;

				while (iterator.hasNext()) {
					resRow = (Row) iterator.next();
					Long resId = (Long) resRow.get("RESOURCE_ID");
					// The joins can return the same WakeOnTaskResourceRel resource more than once,
					// so ids are de-duplicated while order is kept.
					if (!affResourceIds.contains(resId)) {
						affResourceIds.add(resId);
					}
				}
				logger.log(Level.INFO,"below are the current timezone resourceIds : {0}",affResourceIds);
			}

		} catch (Exception ex) {
			logger
					.log(Level.INFO,"getCurrentTimezoneComputers method throws exception : {0}",ex);
		}
		return affResourceIds;
	}

	/**
	 * Same status filter as getCurrentTimezoneComputers, but over the whole task with no timezone
	 * or resource restriction. resumeWOLTasks uses the result to decide whether any computers
	 * still need a WOL schedule.
	 */
	public static ArrayList getWOLNotScheduledComputers(long taskId) {
		ArrayList affResourceIds = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table(
					"WakeOnTaskResourceRel"));
			Column wolColumns = Column.getColumn("WakeOnTaskResourceRel", "*");
			selectQuery.addSelectColumn(wolColumns);

			Criteria taskCri = new Criteria(Column.getColumn(
					"WakeOnTaskResourceRel", "TASK_ID"), Long.valueOf(taskId),
					0);

			Criteria statusri = new Criteria(Column.getColumn(
					"WakeOnTaskResourceRel", "WOL_STATUS"), new Integer[] {
					Integer.valueOf(1), Integer.valueOf(8), Integer.valueOf(9) },
					8);

			selectQuery.setCriteria(taskCri.and(statusri));
			Persistence persistence = SyMUtil.getPersistence();
			DataObject wolCollDO = persistence.get(selectQuery);
			if (!wolCollDO.isEmpty()) {
				Iterator iterator = wolCollDO.getRows("WakeOnTaskResourceRel");

				Row resRow = null;

				while (iterator.hasNext()) {
					resRow = (Row) iterator.next();
					Long resId = (Long) resRow.get("RESOURCE_ID");
					if (!affResourceIds.contains(resId)) {
						affResourceIds.add(resId);
					}
				}
			}

		} catch (Exception ex) {
			logger
					.log(Level.INFO,"getCurrentTimezoneComputers method throws exception : {0}",ex);
		}
		return affResourceIds;
	}

	/**
	 * Expects COLLECTION_ID and TASK_ID as Long values in props. When it finishes without error,
	 * the collection has exactly one CollnToWOLTaskRel row, pointing at TASK_ID. Errors are logged
	 * and not propagated, despite the throws clause.
	 */
	public static void addOrUpdateWOLConfigRel(Properties props)
			throws SyMException {
		try {
			Long collectionId = (Long) props.get("COLLECTION_ID");
			Long taskId = (Long) props.get("TASK_ID");
			Criteria collcCri = new Criteria(Column.getColumn(
					"CollnToWOLTaskRel", "COLLECTION_ID"), collectionId,
					0);
			SelectQueryImpl query = new SelectQueryImpl(Table
					.getTable("CollnToWOLTaskRel"));
			query.addSelectColumn(new Column("CollnToWOLTaskRel", "*"));
			query.setCriteria(collcCri);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			// First the scheduler of every previously linked task other than the new one is
			// removed. One removal failing is logged and the loop goes on to the next task.
			if (!dataObject.isEmpty()) {
				Iterator rowIterator = dataObject.getRows("CollnToWOLTaskRel");
				Row row = null;
				while (rowIterator.hasNext()) {
					row = (Row) rowIterator.next();
					Long taskIDinDB = (Long) row.get("TASK_ID");
					// A task equal to the new id keeps its scheduler; only its relation row is
					// deleted below and then re-added.
					if (taskIDinDB.compareTo(taskId) != 0) {
                        try {
                            logger.log(Level.INFO,"Removing OLD WolTask {0}",taskIDinDB);
                            SchedulerInfo.getInstance().removeScheduleForTask(taskIDinDB);
                        }
                        catch (Exception ex) {
                           logger.log(Level.SEVERE,"Exception while removing scheduler for Task "+taskIDinDB,ex);
                        }
					}
				}
				// Deletes every row for the collection, including a row for the same task id. This
				// keeps the insert below from duplicating a row.
				SyMUtil.getPersistence().delete(collcCri);
			}
			DataObject newWolRelDO = SyMUtil.getPersistence()
					.constructDataObject();
			Row newWolRelRow = new Row("CollnToWOLTaskRel");
			newWolRelRow.set("COLLECTION_ID", collectionId);
			newWolRelRow.set("TASK_ID", taskId);
			newWolRelDO.addRow(newWolRelRow);
			SyMUtil.getPersistence().add(newWolRelDO);
			logger
					.log(Level.INFO,"CollnToWOLTaskRel row added successfully for the given props: {0}",props);
		} catch (Exception ex) {
			logger.log(Level.INFO,"addOrUpdateWOLConfigRel method throws exception = {0}",ex);
		}
	}

	/**
	 * This method shedule the actions for next timezone computers
	 * 
	 * @param nextTimezoneResList
	 * @param collectionId
	 * @param taskId
	 */
	public static void reConfigureScheduleForNextTZ(
			ArrayList nextTimezoneResList, Long collectionId, Long taskId) {
		try {
			logger.log(Level.INFO,"reConfigureScheduleForNextTZ : Below are the next timezone resource Ids : {0}",nextTimezoneResList);
			String collectionName = ConfigUtil
					.getCollectionName(collectionId);
			Long userId = SYMConfigUtil.getUserIDForCollection(collectionId);
			Long customerID = CustomerInfoUtilCore.getInstance()
					.getCustomerIDForCollnID(collectionId);
			String wolTaskName = collectionName + "_" + collectionId;
			String userName = DMUserHandler.getUserNameFromUserID(userId);
			// The list is copied into a Long array because getComputersOffSetValues takes an
			// array. Every element must be a Long, or the cast fails and the whole method ends in
			// the catch.
			int resListSize = nextTimezoneResList.size();
			Long[] nextTimezoneresIdList = new Long[resListSize];
			for (int i = 0; i < resListSize; i++) {
				nextTimezoneresIdList[i] = (Long) nextTimezoneResList.get(i);
			}
			// get Distinct Offset list
			ArrayList uniqueOffsetList = WakeOnLANCoreUtil
					.getComputersOffSetValues(nextTimezoneresIdList);
			DataObject scheduleExecutionDO = CollectionUtil
					.getCollnActivePeriod(collectionId);
			// With no active period row for the collection, nothing is rescheduled.
			if (!scheduleExecutionDO.isEmpty()) {
				Row scheduleExeRow = scheduleExecutionDO
						.getRow("CollnActivePeriod");
				Long shedTime = (Long) scheduleExeRow.get("START_TIME");
				
				DeploymentTemplateHandler.getInstance();
				Long tempId = DeploymentTemplateHandler
						.getDeployTemplateMapped(collectionId);
				Hashtable templateDetails = DeploymentTemplateHandler
						.getInstance().getTemplateDetailsHash(tempId);
				Integer wolCheck = DeploymentTemplateHandler.getInstance()
						.getPreDeploymentWOL(templateDetails);
				// Rescheduling only happens when the mapped deployment template has pre-deployment
				// WOL set to 1.
				if (wolCheck.intValue() == 1) {
					/** Calculating Next Preferred schedule time for Patches Deployment task **/
					long installAfterTime = new Long(0);
					// START_TIME is stored in seconds and -1 means no start time, which leaves
					// installAfterTime at 0. Example: START_TIME 1000 gives installAfterTime
					// 1,000,000 ms.
					if (shedTime.longValue() != -1) {
						installAfterTime = shedTime * (long) 1000;
					}
					int temp = 0;
					boolean includeCurrentWindow = false;
					Long schedulerClassID = ApiFactoryProvider
							.getSchedulerAPI().getSchedulerClassIDForTask(
									taskId);
					// The include-current-window flag is read from the task being replaced and
					// defaults to false when the task or the input is absent.
					if (schedulerClassID != null) {
						String includeCurrentWindowStr = ApiFactoryProvider
								.getSchedulerAPI()
								.getScheduleSpecificInputValue(
										schedulerClassID,
										INCLUDE_CURRENT_WINDOW);
						if (includeCurrentWindowStr != null) {
							includeCurrentWindow = Boolean
									.parseBoolean(includeCurrentWindowStr);
						}
					}
					// The returned map supplies NEXT_APD_WOL_TIME, NEXT_WINDOW_OFFSET (Integer)
					// and NEXT_WINDOW_TIME (epoch millis). These drive the APD scheduler and the
					// next WOL task below.
					HashMap scheduledTimeForWOL = DeploymentTemplateHandler
							.getInstance().getNextScheduledTimeForWOL(tempId,
									uniqueOffsetList, installAfterTime,
									includeCurrentWindow);
					long apdWolTime = (long) (Long) scheduledTimeForWOL.get("NEXT_APD_WOL_TIME");
					// The APD scheduler is refreshed before the regular WOL task, using the
					// separate APD time from the same map.
					updateAPDWolHandler(collectionId, apdWolTime);
					if (scheduledTimeForWOL.size() > 0) {
						long offSetValue = Long
								.valueOf(((Integer) scheduledTimeForWOL
										.get("NEXT_WINDOW_OFFSET")).intValue());
						long minValue = (Long) scheduledTimeForWOL
								.get("NEXT_WINDOW_TIME");
						String date_time = DateTimeUtil.longdateToString(
								minValue, "MM/dd/yyyy HH:mm:ss");
						String offSetMin = WakeOnLANCoreUtil
								.getServerOffsetTime();
						logger
								.log(Level.INFO,"Going to schedule WOL at : {0} , Server Offset time  :  {1} , Scheduling Offset Time : {2}",new Object[] { date_time,offSetMin, String.valueOf(offSetValue) });
						// Splits "MM/dd/yyyy HH:mm:ss" on the single space into the date and time
						// the scheduler expects.
						String[] result = date_time.split(" ");
						String scheduledDate = result[0];
						String scheduledTime = result[1];

						Criteria crit = new Criteria(Column.getColumn(
								"TaskDetails", "TASK_ID"), taskId,
								0);
						DataObject getHealthDO = SyMUtil.getPersistence().get(
								"TaskDetails", crit);
						Row row = getHealthDO.getRow("TaskDetails", crit);
						String taskName = (String) row.get("TASKNAME");
						// schedule wol for next timezone computers
						taskId = WolTaskExecutor.scheduleWOLTask(collectionId,
								wolTaskName, nextTimezoneResList, userName,
								scheduledDate, scheduledTime, customerID,
								userId);
						// From here on taskId holds the newly scheduled task. Recording it
						// replaces the collection's link and removes the schedule of the task that
						// was passed in.
						Properties props = new Properties();
						props.put("COLLECTION_ID", collectionId);
						props.put("TASK_ID", taskId);
						addOrUpdateWOLConfigRel(props);
						schedulerClassID = ApiFactoryProvider
								.getSchedulerAPI().getSchedulerClassIDForTask(
										taskId);
						// The new scheduler gets the window's timezone offset and the carried-over
						// include-current-window flag. Without them, the next call of this method
						// would read defaults from the new task.
						if (schedulerClassID != null) {
							ApiFactoryProvider
									.getSchedulerAPI()
									.addOrUpdateScheduleSpecificInput(
											schedulerClassID,
											RemoteWakeOnLan.timezoneOffset,
											String.valueOf(offSetValue));
							ApiFactoryProvider
									.getSchedulerAPI()
									.addOrUpdateScheduleSpecificInput(
											schedulerClassID,
											INCLUDE_CURRENT_WINDOW,
											String.valueOf(includeCurrentWindow));
						}
					}
				}
			}
		} catch (Exception ex) {
			logger
					.log(Level.INFO,"reConfigureScheduleForNextTZ method throws exception ",ex);
		}
	}

	/**
	 * Creates a one-time WOL scheduler for the given existing task.
	 * 
	 * @param scheduledDate
	 * @param taskID
	 * @param collectionId
	 */
	public static void updateConfigWOLTask(String scheduledDate,
			String scheduledTime, String taskID, String taskName,
			Long collectionId) {

		try {
			String workEngineId = "PatchManagement";
			String workflowName = "DCWakeOnLan";
			String operationType = String.valueOf(301);
			new PatchConfigUtil();
			Long userId = SYMConfigUtil.getUserIDForCollection(collectionId);
			String userName = SYMClientUtil.getUserNameforUserID(userId);
			Long customerID = CustomerInfoUtilCore.getInstance()
					.getCustomerIDForCollnID(collectionId);

			// Creates a one-time scheduler bound to an existing task through existingTaskId, owned
			// by the collection's user. Exceptions are only logged.
			HashMap schedulerProps = new HashMap();
			schedulerProps.put("workEngineId", workEngineId);
			schedulerProps.put("operationType", operationType);
			schedulerProps.put("workflowName", workflowName);
			schedulerProps.put("schedulerName", taskName);
			schedulerProps.put("taskName", taskName);
			schedulerProps.put("className",
					"com.adventnet.sym.server.tools.task.WakeOnLanTask");
			schedulerProps.put("description", "Wake On Lan for a configuration");
			// customerID and userID are put in only when known; owner is always set, even when
			// userName is null.
			if (customerID != null) {
				schedulerProps.put("customerID", customerID);
			}
			if (userId != null) {
				schedulerProps.put("userID", userId);
			}

			schedulerProps.put("owner", userName);
			schedulerProps.put("schType", "Once");
			schedulerProps.put("time", scheduledTime);
			schedulerProps.put("date", scheduledDate);
			schedulerProps.put("existingTaskId", taskID);

			ApiFactoryProvider.getSchedulerAPI().createScheduler(
					schedulerProps);
		} catch (Exception ex) {
			logger.log(Level.INFO,
					"updateConfigWOLTask method throws exception : {0}", ex);
		}
	}

	/**
	 * Method to get the date(MM/dd/yyyy) of next Day of Week
	 * 
	 * @param dow,time
	 * @return date as string (MM/dd/yyyy)
	 */
	public static String nextScheduledDayOfWeek(int dow, long time) {
		// The day is counted forward from the given epoch-millis time, not from now, in the JVM's
		// default timezone and locale calendar.
		Date configDate = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(configDate);
		// dow uses Calendar constants (SUNDAY=1 to SATURDAY=7). A diff of zero or less moves into
		// the next week, so asking for the same weekday gives the date seven days later. Example:
		// base day Wednesday (4) and dow Friday (6) give diff 2; dow Monday (2) gives -2, then 5.
		int diff = dow - cal.get(Calendar.DAY_OF_WEEK);
		if (diff <= 0) {
			diff += 7;
		}
		cal.add(Calendar.DATE, diff);
		long currentTimeValue = cal.getTimeInMillis();
		Date date = new Date(currentTimeValue);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		String dateString = dateFormat.format(date);
		return dateString;
	}

	/**
	 * Method to get the date(MM/dd/yyyy) of next Day of Week
	 * 
	 * @param dow
	 * @return date as string (MM/dd/yyyy)
	 */
	public static String nextDayOfWeek(int dow) {
		// Same rule as nextScheduledDayOfWeek, counted from the current time: today's own weekday
		// always yields next week's date.
		Calendar cal = Calendar.getInstance();
		int diff = dow - cal.get(Calendar.DAY_OF_WEEK);
		if (diff <= 0) {
			diff += 7;
		}
		cal.add(Calendar.DATE, diff);
		long currentTimeValue = cal.getTimeInMillis();
		Date date = new Date(currentTimeValue);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		String dateString = dateFormat.format(date);
		return dateString;
	}

	/**
	 * Makes sure each selected resource has a WakeOnResource row, then fills in its addresses from
	 * inventory unless the product type is Standard. It returns the resource ids found in the
	 * saved rows that were not already in selectedResourceIdList, and appends them to that list
	 * too, so the caller's list is changed. Any error after the connection is opened is logged,
	 * and newResources is returned as built so far.
	 */
	public static ArrayList updateWolResource(Hashtable computerDomainHash,
			ArrayList selectedResourceIdList, Long customerID) throws Exception {
		ArrayList newResources = new ArrayList();
		RelationalAPI relapi = RelationalAPI.getInstance();
		// One connection is held for the inventory query and closed in finally on every path.
		Connection conn = relapi.getConnection();
		try {
			Criteria cr = null;
			Criteria allCriterias = null;
			// Loads every WakeOnResource row so that existing ones can be found without a query
			// per resource.
			DataObject dobj = SyMUtil.getPersistence().get("WakeOnResource",
					(Criteria) null);
			Long[] selectedResourceIds = new Long[selectedResourceIdList.size()];
			int count = 0;
			int resCount = 0;
			// Null ids are skipped, and count only advances for non-null ones. Missing rows are
			// added with only RESOURCE_ID set and saved by the update below.
			for (int i = 0; i < selectedResourceIdList.size(); i++) {
				Row checkRow = null;
				Long resourceID = (Long) selectedResourceIdList.get(i);
				if (resourceID != null) {
					Criteria tempCr = new Criteria(Column.getColumn(
							"WakeOnResource", "RESOURCE_ID"), resourceID,
							0);
					checkRow = dobj.getRow("WakeOnResource", tempCr);
					if (checkRow == null) {
						checkRow = new Row("WakeOnResource");
						checkRow.set("RESOURCE_ID", resourceID);
						dobj.addRow(checkRow);
					}
					selectedResourceIds[count] = resourceID;
					count = count + 1;
				}
			}
			SyMUtil.getPersistence().update(dobj);
			if (cr == null) {
				cr = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),
						selectedResourceIds, 8);
			} else {
				cr = cr.or(new Criteria(Column.getColumn("Resource",
						"RESOURCE_ID"), selectedResourceIds, 8));
			}

			// Reloads only the rows for the selected ids; the loop below updates these rows.
			dobj = SyMUtil.getPersistence().get("WakeOnResource", cr);
			DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
			String productType = dcLicenseHandler.getProductType();
			logger.log(Level.INFO,"Product Type obtained : {0}",productType);

			// Address refresh is skipped for the Standard product type. Rows are then saved with
			// whatever addresses they already had.
			if (!productType.equals("Standard")) {
				boolean isIpUpdate = true;
				boolean isMacUpdate = true;
				boolean isBcUpdate = true;

				Table tblInv = Table.getTable("Resource");
				SelectQuery selectQryInv = new SelectQueryImpl(tblInv);
				selectQryInv.addSelectColumn(Column.getColumn(null, "*"));
				selectQryInv.addJoin(new Join("Resource", "ResourceMACIP",
						new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, 2));
				selectQryInv.setCriteria(cr);
				selectQryInv.setDistinct(true);
				// Each distinct Resource joined with ResourceMACIP row gives one resource's MAC,
				// IP list and subnet mask list.
				DataSet dsInv = relapi.executeQuery(selectQryInv, conn);

				while (dsInv.next()) {

					String macAddr = dsInv.getValue("MAC_ADDRESS").toString();
					String tempIP = dsInv.getValue("IP_ADDRESS").toString();
					String bcAddr = "--";
					String tempSubnetMsk = dsInv.getValue("SUBNET_MASK")
							.toString();

					// IP and mask may be comma-separated lists, paired by position up to the
					// shorter list. "--" marks a missing value and leaves the broadcast as "--".
					if ((tempIP != null) && (tempSubnetMsk != null)
							&& (!tempIP.equals("--"))
							&& (!tempSubnetMsk.equals("--"))) {
						String[] ipAddressArray = tempIP.split(",");
						String[] subnetMaskArray = tempSubnetMsk.split(",");
						for (int i = 0; (i < subnetMaskArray.length)
								&& (i < ipAddressArray.length); i++) {
							if (i == 0) {
								bcAddr = "";
							} else {
								bcAddr = bcAddr + ",";
							}
							String[] splitIP = ipAddressArray[i].split("\\.");
							String[] splitMsk = subnetMaskArray[i].split("\\.");
							int tempAddr = 0;
							int tempBuff = 0;
							try {
								for (int cnt = 0; cnt < splitIP.length; cnt++) {
									tempBuff = 255 - Integer
											.decode(splitMsk[cnt]).intValue();
									tempAddr = Integer
											.decode(splitIP[cnt]).intValue()
											| tempBuff;
									if (cnt > 0) {
										bcAddr = bcAddr + "." + tempAddr;
									} else {
										bcAddr = bcAddr + tempAddr;
									}
								}
							} catch (Exception e) {
								// An octet that cannot be parsed, or a mask with fewer octets than
								// the IP, resets the broadcast to "--" for that address.
								bcAddr = "--";
								logger
										.log(Level.WARNING,"Exception in getting subnet addr from inv tables ->"
												+ tempIP,e);
							}
						}
					}
				
					Long resourceID = (Long) dsInv.getValue("RESOURCE_ID");
					Criteria crt = new Criteria(Column.getColumn(
							"WakeOnResource", "RESOURCE_ID"), resourceID,
							0);
					// The row for this resource comes from the reloaded dobj. Subnet is always
					// written, and the other three fields are written while their flags are true,
					// which they are throughout this method.
					Row temp = dobj.getRow("WakeOnResource", crt);
					if (isIpUpdate) {
						temp.set("IP_ADDRESS", tempIP);
					}
					if (isMacUpdate) {
						temp.set("MAC_ADDRESS", macAddr);
					}
					temp.set("SUBNET_ADDRESS", tempSubnetMsk);
					if (isBcUpdate) {
						temp.set("BROADCAST_ADDRESS", bcAddr);
					}
					dobj.updateRow(temp);
				}
				dsInv.close();
			}

			DataObject updatedDo = null;
			// The DataObject returned by update is the one walked to find resources that were not
			// in the selection.
			updatedDo = SyMUtil.getPersistence().update(dobj);

			Iterator updatedItr = updatedDo.getRows("WakeOnResource");

			while (updatedItr.hasNext()) {
				Row tempr = (Row) updatedItr.next();
				Long tempResId = (Long) tempr.get("RESOURCE_ID");
				if (!selectedResourceIdList.contains(tempResId)) {
					selectedResourceIdList.add(tempResId);
					newResources.add(tempResId);

				}

			}

		} catch (Exception e) {
			logger
					.log(Level.WARNING,"Exception occoured while getting data from resource table...",e);
		} finally {
			conn.close();
		}

		return newResources;
	}

	/**
	 * Resume WOL Task
	 * 
	 * @param collectionID
	 * @throws Exception
	 */
	public void resumeWOLTasks(long collectionID) throws Exception {
		// Resumes WOL for a collection. With a linked task that has a scheduler, that scheduler is
		// re-enabled and rescheduled for pending computers; an APD collection with none pending
		// gets a fresh config task instead. A linked task with no scheduler always gets a config
		// task, and with no link only APD collections do.
		Criteria crit = new Criteria(Column.getColumn("CollnToWOLTaskRel",
				"COLLECTION_ID"), Long.valueOf(collectionID), 0);
		DataObject wolDobj = SyMUtil.getPersistence().get("CollnToWOLTaskRel",
				crit);
		long customerId = CustomerInfoUtilCore.getInstance()
				.getCustomerIDForCollnID(collectionID);
		Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
		// With no user in the current context, user id 0 is used to look up the owner name.
		userId = (userId == null) ? 0L : userId;
		String userName = SYMClientUtil.getUserNameforUserID(userId);
		boolean isApdCollection = new ConfigurationUtil()
				.isAPDCollection(collectionID);
		if (!wolDobj.isEmpty()) {
			Row wolRow = wolDobj.getFirstRow("CollnToWOLTaskRel");
			// Only the first relation row is used; addOrUpdateWOLConfigRel keeps at most one row
			// per collection.
			long taskId = (Long) wolRow.get("TASK_ID");
			Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI()
					.getSchedulerClassIDForTask(taskId);
			// The scheduler must be enabled before rescheduling, because
			// reConfigureScheduleForNextTZ reads its inputs and then replaces the task.
			if (schedulerClassID != null) {
				// Update State
				ApiFactoryProvider
						.getSchedulerAPI()
						.setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), schedulerClassID);

				logger
						.log(Level.WARNING,"Below WOL task resumed :  task id => {0} collectionID ==> {1}",new Object[] { taskId,collectionID });
				/*
				 * Now updating Schedule Time
				 */

				ArrayList nextTimezoneResList = WakeOnLanDataUpdator
						.getInstance().getWOLNotScheduledComputers(taskId);

				// Pending computers are those whose status is still one of the unscheduled codes.
				// If there are any, a new timezone window is scheduled for them.
				if (nextTimezoneResList.size() != 0) {
					WakeOnLanDataUpdator.getInstance().reConfigureScheduleForNextTZ(
							nextTimezoneResList, collectionID, taskId);
				} else if (isApdCollection) {
					WolTaskExecutor.scheduleWOLConfigTask(collectionID,
							customerId, userName);
				}
				logger
						.log(Level.WARNING,"Below WOL task time updated :  task id => {0} collectionID ==> {1}",new Object[] { taskId,collectionID });
			} else {
				// The linked task has no scheduler class, so a new WOL configuration task is
				// scheduled for the collection, APD or not.
				WolTaskExecutor.scheduleWOLConfigTask(collectionID, customerId,
						userName);
			}
		} else {
			// No task is linked to this collection. Only APD collections get a new WOL
			// configuration task here.
			if(isApdCollection){
				WolTaskExecutor.scheduleWOLConfigTask(collectionID, customerId,
						userName);
			}
		}
	}

}
