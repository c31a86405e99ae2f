package com.me.dc.reports.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * ADUpdateTaskExecutor holds the basic API to start the ADUpdate Task
 * and track its status.
 */
public class ADUpdateTaskExecutor {

	private static Logger logger = SyMLogger.getADLogger();
    private static final String AD_UPDATE_TASK_NAME = "AD_UPDATE_TASK";
    private static final String AD_REPORTS_TASK_STATUS_CACHE = "AD_REPORTS_TASK_STATUS";

	private ADUpdateTaskExecutor() {
	}

	/**
	 * Executes the AD Update Task Immediately.
	 * 
	 * @param attributes
	 *            the resource type is identified by the RESOURCE_TYPE
	 *            attribute, the domain names are passed with the
	 *            DOMAIN_NAMES attribute.
	 * @throws DCAPIException
	 *             if the task is already running or cannot be started
	 */
	public static void executeTaskNow(HashMap attributes)
			throws DCAPIException {
		try {
			int status = getADUpdateStatus();

			// The running check happens before any defaults are filled or cache entries are
			// written. The exception thrown here is not caught below, so the task list is left
			// untouched.
			if (status == 5004) {
				logger.log(Level.WARNING, "ADUpdate Task is already running.");
				throw new DCAPIException(Response.Status.BAD_REQUEST,
						DCAPIErrorCodes.ADUPDATE_TASK_ALREADY_RUNNING,
						"dc.reports.active_directory.update_task_progress");
			}

			// When a map is passed in, it is modified in place: missing keys are written back so
			// the scheduled task receives the same values logged here.
			Integer resourceType = null;
			List domainNames = null;

			if (attributes != null) {
				resourceType = (Integer) attributes
						.get("RESOURCE_TYPE");
				domainNames = (List) attributes
						.get("DOMAIN_NAMES");
			} else {
				attributes = new HashMap();
			}

			if (resourceType == null) {
				logger.log(
						Level.WARNING,
						"ADUpdateTaskExecutor: excuteTaskNow() invoked with RESOURCE_TYPE as null. Setting to UNKNOWN");
				// A missing resource type defaults to 111.
				resourceType = new Integer(111);
				attributes.put("RESOURCE_TYPE", resourceType);
			}

			if (domainNames == null) {
				logger.log(
						Level.WARNING,
						"ADUpdateTaskExecutor: excuteTaskNow() invoked with DOMAIN_NAMES as null. Taking all AD Domains");
				// With no domain list given, every AD-managed domain is included. An empty list
				// still schedules the task but adds no cache entries.
				domainNames = SoMUtil.getInstance().getADManagedDomainNames();
				attributes.put("DOMAIN_NAMES", domainNames);
			}

			int domainsCnt = domainNames.size();

			// Each domain is marked with 5005 before the task is scheduled, the same value
			// getADUpdateStatus reports when no task row exists. Elements must be Strings or the
			// cast fails.
			for (int s = 0; s < domainsCnt; s++) {
				addToTaskList((String)domainNames.get(s),new Integer(5005));
			}

			/* Trigger the task */
			@SuppressWarnings("rawtypes")
			HashMap taskInfoMap = new HashMap();
			taskInfoMap.put("taskName", "ADUpdateTask");
			taskInfoMap.put("schedulerTime", System.currentTimeMillis());

			Properties asyncProps = new Properties();
			// The scheduled task receives everything in attributes, including the defaults filled
			// in above.
			asyncProps.putAll(attributes);
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(
					"com.adventnet.sym.server.activedir.task.ADUpdateTask",
					taskInfoMap, asyncProps);
		} catch (SyMException ex) {
			// This clears the whole cached map, including entries this call did not add.
			clearTaskList();
			logger.log(Level.INFO, "Exception while starting AD Update Task ",
					ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
					DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error");
		} catch (DataAccessException ex) {
			clearTaskList();
			logger.log(Level.INFO, "Exception while starting AD Update Task ",
					ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
					DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error");
		}
	}

	/**
	 * Read-modify-write of the shared cache map. It is synchronized with updateTaskStatus and
	 * clearTaskList so concurrent writers within this class do not lose each other's entries.
	 */
	public static synchronized void addToTaskList(String domainName,
			Integer taskStatus) {
		logger.log(Level.INFO,
				"Adding to ADUpdate TaskList: domain name: " + domainName
						+ "   with status: " + taskStatus);
		HashMap domainToTaskStatus = (HashMap) CacheAccess.getMapImpl().OrgCache
				.key("AD_REPORTS_TASK_STATUS").get();
		// The cache key is absent on first use or after clearTaskList.
		if (domainToTaskStatus == null) {
			domainToTaskStatus = new HashMap();
		}
		domainToTaskStatus.put(domainName, taskStatus);
		CacheAccess.getMapImpl().OrgCache.key("AD_REPORTS_TASK_STATUS")
				.set(domainToTaskStatus);
	}

	public static synchronized void updateTaskStatus(String domainName,
			Integer taskStatus) {
		logger.log(Level.INFO, "Updating TaskList: domain name: " + domainName
				+ " with status: " + taskStatus);
		HashMap domainToTaskStatus = (HashMap) CacheAccess.getMapImpl().OrgCache
				.key("AD_REPORTS_TASK_STATUS").get();
		if (domainToTaskStatus == null) {
			domainToTaskStatus = new HashMap();
		}
		domainToTaskStatus.put(domainName, taskStatus);
		CacheAccess.getMapImpl().OrgCache.key("AD_REPORTS_TASK_STATUS")
				.set(domainToTaskStatus);
	}

	/**
	 * Removes the whole domain-to-status map, not single domains.
	 */
	public static synchronized void clearTaskList() {
		HashMap domainToTaskStatus = (HashMap) CacheAccess.getMapImpl().OrgCache
				.key("AD_REPORTS_TASK_STATUS").get();
		if (domainToTaskStatus != null) {
			CacheAccess.getMapImpl().OrgCache.key("AD_REPORTS_TASK_STATUS")
					.remove();
		}
	}

	/**
	 * Returns the completion time of the last run of AD Update Task
	 * 
	 * @return Long completion time of last run, or null if not available
	 */
	public static Long getLastUpdatedTime() throws DataAccessException {
		Long lastUpdatedTime = null;

		DataObject taskDO = getADUpdateSyMTaskDO();
		if (!taskDO.isEmpty()) {
			Row taskRow = taskDO.getRow("SyMTask");

			lastUpdatedTime = (Long) taskRow.get("COMPLETION_TIME");

			// A completion time of zero or less counts as not available. For example, 0 returns
			// null, not 0.
			if (lastUpdatedTime != null && lastUpdatedTime <= 0) {
				lastUpdatedTime = null;
			}
		}
		return lastUpdatedTime;
	}

	/**
	 * Returns the status of last run of AD Update Task
	 * 
	 * @return int status of last run of AD Update Task
	 */
	public static int getADUpdateStatus() throws DataAccessException {
		int updateStatus;

		DataObject taskDO = getADUpdateSyMTaskDO();
		if (!taskDO.isEmpty()) {
			Row taskRow = taskDO.getRow("SyMTask");
			String statusStr = (String) taskRow.get("STATUS");
			// STATUS is stored as a string. A non-numeric value throws NumberFormatException.
			updateStatus = Integer.parseInt(statusStr);
		} else {
			// With no task row, this is 5005, the same value executeTaskNow assigns to each
			// domain.
			updateStatus = 5005;
		}

		return updateStatus;
	}

	/**
	 * Updates the AD Update task row with the given times and status,
	 * creating the row if it does not exist yet.
	 * 
	 * @param startTime
	 *            Time at which task was started
	 * @param endTime
	 *            Time at which task was completed
	 * @param status
	 *            status of task
	 * @throws DataAccessException
	 *             if the task row cannot be read or written
	 */
	public static void updateADTaskDetails(Long startTime, Long endTime,
			Integer status) throws DataAccessException {
		DataObject taskDO = getADUpdateSyMTaskDO();
		// A new row uses startTime for both creation and start time. status must not be null on
		// either path.
		if (taskDO == null || taskDO.isEmpty()) {
			taskDO = SyMUtil.getPersistence().constructDataObject();
			Row taskRow = new Row("SyMTask");
			taskRow.set("TASK_NAME", AD_UPDATE_TASK_NAME);
			taskRow.set("CREATION_TIME", startTime);
			taskRow.set("START_TIME", startTime);
			taskRow.set("STATUS", status.toString());
			taskRow.set("REMARKS", "--");

			if (endTime != null) {
				taskRow.set("COMPLETION_TIME", endTime);
			}

			taskDO.addRow(taskRow);

			SyMUtil.getPersistence().add(taskDO);
		} else {
			Row taskRow = taskDO.getRow("SyMTask");
			// On update, a null start or end time keeps the stored value, while status is always
			// overwritten.
			if (startTime != null) {
				taskRow.set("START_TIME", startTime);
			}
			if (endTime != null) {
				taskRow.set("COMPLETION_TIME", endTime);
			}
			taskRow.set("STATUS", status.toString());
			taskDO.updateRow(taskRow);

			SyMUtil.getPersistence().update(taskDO);
		}
	}

	/**
	 * Retrieves the AD Update Task details from SyMTask table
	 * 
	 * @return DataObject DataObject containing AD Update Task SyMTaskRow
	 */
	private static DataObject getADUpdateSyMTaskDO() throws DataAccessException {
		// getRow later takes the row matching this task name, so one row per name is expected.
		Criteria criteria = new Criteria(
				Column.getColumn("SyMTask", "TASK_NAME"), AD_UPDATE_TASK_NAME,
				QueryConstants.EQUAL);

		DataObject taskDO = SyMUtil.getPersistence().get("SyMTask", criteria);
		return taskDO;
	}
}
