/*
 * Saves automatic patch deployment settings: deadline rows per collection, day rows per task, who
 * last changed a task's target and when, and the notification schedules and alert settings.
 * Incoming request maps carry nested settings maps. populateModifiedBasicData flattens them
 * through populateNotification and populateAPDDeadLine into top-level keys, which
 * addorUpdateAPDDeadLine and addOrUpdateNotify then read, so the flattening must run first. Only
 * the instance methods use the shared PatchConfigUtil. deleteSchedulerTask reads scheduler ids
 * back from AlertSettingsForAPD and unschedules them.
 */
package com.me.uems.patch_mgmt.deployment.apd.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class APDServiceUtil
{
    private static Logger logger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    
    /**
     * Created per instance and used only by setTargetLastModifiedDetails and addOrUpdateNotify;
     * the static methods never touch it.
     */
    private PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
    
    /**
     * Scheduler name for interval failure notifications, also passed as the alert name when
     * push-notify users are saved.
     */
    public static final String alertName = "apd-alert";
    /**
     * Scheduler name for the report notification, whose interval comes from reportTime.
     */
    public static final String dailyAlertName = "apd-daily-alert";

	/**
	 * Upserts or deletes the DeadlineForDeployment row keyed by COLLECTION_ID, using the flat keys
	 * set by populateAPDDeadLine. A DataAccessException is rethrown with its own error code; any
	 * other exception is only logged, so the caller sees success.
	 */
	public static  void addorUpdateAPDDeadLine(Long collectionID,HashMap configFieldsMap) throws DCAPIException{
		logger.log(Level.INFO, "enter into addorUpdateAPDDeadLine method....");
		try {
			// Boolean.TRUE.equals turns a missing or null flag into false, which takes the delete
			// branch.
			Boolean deadLineEnabled = Boolean.TRUE.equals((Boolean) configFieldsMap.get("enableDeadline"));
			Criteria crit = new Criteria(Column.getColumn("DeadlineForDeployment", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
			if(deadLineEnabled)
			{
				Integer preferrdDays = (Integer) configFieldsMap.get("preferredDays");
                // Going through toString accepts an Integer or a numeric string, e.g. "2" becomes
                // 2. A missing key throws a NullPointerException, which the generic handler only
                // logs.
                Integer forceRebootOption = Integer.valueOf(configFieldsMap.get("forceRebootOption").toString());
				DataObject dataObject = SyMUtil.getPersistence().get("DeadlineForDeployment", crit);
				// No row yet, so insert a new one; otherwise the first matching row is overwritten
				// with the new values.
				if (dataObject.isEmpty()) {
					Row r = new Row("DeadlineForDeployment");
					r.set("COLLECTION_ID", collectionID);
					r.set("DEADLINE_PREFERRED_DAYS", preferrdDays);
					r.set("FORCE_REBOOT_OPTION", forceRebootOption);
					dataObject.addRow(r);
					SyMUtil.getPersistence().add(dataObject);
				} else {
					Row r = dataObject.getRow("DeadlineForDeployment");
					r.set("COLLECTION_ID", collectionID);
					r.set("DEADLINE_PREFERRED_DAYS", preferrdDays);
					r.set("FORCE_REBOOT_OPTION", forceRebootOption);
					dataObject.updateRow(r);
					SyMUtil.getPersistence().update(dataObject);
				}
				
				PatchUtil.getInstance().hideMessageForAction("DEADLINE_FOR_DEPLOYMENT");
			}
			else {
				// Turning the deadline off removes every row for this collection.
				DataAccess.delete("DeadlineForDeployment", crit);
			}
		
		} catch(DataAccessException ee){
			logger.log(Level.WARNING, "error in addorUpdateAPDDeadLine method ....",ee);
			throw new DCAPIException(Long.valueOf(ee.getErrorCode()),ee.getMessage(), new String[0]);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "error in addorUpdateAPDDeadLine method ....",e);
		}
		
	}

	/**
	 * Copies the three deadline keys up from the nested deadlineSettings map. When that map is
	 * absent or empty, the request is left untouched. A non-null value must be a LinkedHashMap or
	 * the cast throws.
	 */
	public static void populateAPDDeadLine(HashMap configFieldsMap) {

		Map deadlineSettings = (LinkedHashMap) configFieldsMap.get("deadlineSettings");
		if(deadlineSettings != null && deadlineSettings.size() > 0){
			configFieldsMap.put("enableDeadline", deadlineSettings.get("enableDeadline"));
			configFieldsMap.put("forceRebootOption", deadlineSettings.get("forceRebootOption"));
			configFieldsMap.put("preferredDays", deadlineSettings.get("preferredDays"));
		
		}

	}
	
	/**
	 * Upserts the APDTaskToDays row for a task. An update changes only DAYS and DATE_TYPE on the
	 * first matching row. Persistence errors become a DCAPIException with the generic
	 * internal-error key.
	 */
	public static void populateTaskToDays(Long taskId, int days, int type) throws DCAPIException {
		try {
			Criteria crit = new Criteria(Column.getColumn("APDTaskToDays", "TASK_ID"), taskId, QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("APDTaskToDays", crit);
			if (dataObject.isEmpty()) {
				Row r = new Row("APDTaskToDays");
				r.set("TASK_ID", taskId);
				r.set("DAYS", days);
				r.set("DATE_TYPE", type);
				dataObject.addRow(r);
				SyMUtil.getPersistence().add(dataObject);
			} else {
				Row r = (Row) dataObject.getRows("APDTaskToDays").next();
				r.set("DAYS", days);
				r.set("DATE_TYPE", type);
				dataObject.updateRow(r);
				SyMUtil.getPersistence().update(dataObject);
			}
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "error in populateAPDTasks method ....", e);
			throw new DCAPIException(Long.valueOf(e.getErrorCode()), "dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Stamps TARGET_UPDATED_TIME with the current time and TARGET_UPDATED_USER_ID with the user. A
	 * persistence failure is only logged.
	 */
	public static void updateTargetLastModifiedDetails(final DCUser user, Long taskId) {
		try {
			final UpdateQuery updateQuery = new UpdateQueryImpl("APDTasks");
			final Criteria criteria = new Criteria(new Column("APDTasks", "TASK_ID"), taskId, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("TARGET_UPDATED_TIME", System.currentTimeMillis());
			updateQuery.setUpdateColumn("TARGET_UPDATED_USER_ID", user.getUserID());
			SyMUtil.getPersistence().update(updateQuery);

		} catch (final DataAccessException e) {
			logger.log(Level.INFO, "Error while update the last modified user and time: " + e);
		}
	}
	
	/**
	 * Reads the task row back and adds targetModifiedBy (user id resolved to a name) and
	 * targetModifiedTime to the response. With no row, or on any exception, the response is left
	 * unchanged.
	 */
	public void setTargetLastModifiedDetails(Long taskId, HashMap response) {
		try {
			final SelectQuery query = new SelectQueryImpl(Table.getTable("APDTasks"));
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("APDTasks", "TASK_ID"), taskId, QueryConstants.EQUAL));

			DataObject taskDO = SyMUtil.getPersistence().get(query);
			if(! taskDO.isEmpty()){
				Row taskRow = taskDO.getFirstRow("APDTasks");
				response.put("targetModifiedBy", patchConfigUtil.getUserNameForUserId((Long) taskRow.get("TARGET_UPDATED_USER_ID")));
				response.put("targetModifiedTime", Utils.getEventTime((Long)taskRow.get("TARGET_UPDATED_TIME")));
			}
		} catch (final Exception ee) {
			logger.log(Level.INFO, "Error while update the last modified user and time: " + ee);
		}
	}

	/**
	 * Unschedules the failure and report notification tasks recorded for this task, skipping
	 * either id that is null. Every exception is logged and none is passed to the caller.
	 */
	public static void deleteSchedulerTask(Long taskId) throws DCAPIException {
		try {
			Long failureNotifyTaskId = null;
			Long reportNotifyTaskId = null;
			DataObject dobj = APDAlertsUtil.getTaskNotifyDo(taskId);
			if(!dobj.isEmpty()){
				failureNotifyTaskId = (Long) dobj.getRow("AlertSettingsForAPD").get("FAILURE_NOTIFY_TASK_ID");
				if(failureNotifyTaskId != null) 
					SchedulerInfo.getInstance().removeScheduleForTask(failureNotifyTaskId);
					
				reportNotifyTaskId = (Long) dobj.getRow("AlertSettingsForAPD").get("REPORT_NOTIFY_TASK_ID");
				if(reportNotifyTaskId != null) 
					SchedulerInfo.getInstance().removeScheduleForTask(reportNotifyTaskId);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while deleting old APD Notification schedulers", e);
		}
	}
	
	/**
	 * Flattens the request in place, then returns a copy with state set to "Deploy" and
	 * targetChanged added. Any exception, such as a missing nested notification map, becomes
	 * INTERNAL_ERROR.
	 */
	public static HashMap populateModifiedBasicData(HashMap request) throws DCAPIException {
		try {
			HashMap multipleConfigForm = new HashMap();
			populateNotification(request);
			populateAPDDeadLine(request);
			multipleConfigForm.putAll(request);
			multipleConfigForm.put("state", "Deploy");
			// A missing validationLogicChanged gives false; Boolean.TRUE gives true.
			boolean targetChanged = request.get("validationLogicChanged") != null ? (Boolean) request.get("validationLogicChanged") : false;
			multipleConfigForm.put("targetChanged", targetChanged);
			return multipleConfigForm;
		} catch (Exception e) {
			logger.log(Level.WARNING, "error in populateModifiedBasicData method ....", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
	}
	
	/**
	 * Copies the nested notification settings up to top-level keys and renames them on the way:
	 * the failure reportDuration becomes emailDuration, and the report reportDuration becomes
	 * reportTime. There is no null check, so both nested maps are required.
	 */
	public static void populateNotification(HashMap configFieldsMap) {
		Map failureNotify = (LinkedHashMap) configFieldsMap.get("failureNotificationSettings");

		configFieldsMap.put("enableFailedNotify", failureNotify.get("enableNotify"));
		configFieldsMap.put("emailDuration", failureNotify.get("reportDuration"));
		configFieldsMap.put("needAttachmentForFailure", failureNotify.get("enableAttachment"));
		configFieldsMap.put("attachmentFormatForFailure", failureNotify.get("attachmentFormat"));

		Map reportNotificationSettings = (LinkedHashMap) configFieldsMap.get("reportNotificationSettings");
		configFieldsMap.put("enableReportNotify", reportNotificationSettings.get("enableNotify"));
		configFieldsMap.put("reportTime", reportNotificationSettings.get("reportDuration"));
		configFieldsMap.put("needDeploymentAttachment", reportNotificationSettings.get("enableAttachment"));
		configFieldsMap.put("attachmentFormatForReport", reportNotificationSettings.get("attachmentFormat"));
	}
    
    /**
     * Needs the flattened keys from populateNotification; each unboxing cast throws if its key is
     * missing. It schedules each enabled notification. When both are disabled, it removes the
     * alert settings and push users; otherwise it saves report settings and push users with the
     * new scheduler ids.
     */
    public void addOrUpdateNotify(HashMap configFieldsMap, DCUser dcUser)
	{
		logger.log(Level.INFO,"enter into addOrUpdateNotify method....");
		Long failureNotifyTaskId = null;
		Long reportNotifyTaskId = null;
		boolean failedNotifyEnable = ((Boolean) configFieldsMap.get("enableFailedNotify")).booleanValue();
		boolean reportNotifyEnable = ((Boolean) configFieldsMap.get("enableReportNotify")).booleanValue();
		int emailDuration = ((Integer) configFieldsMap.get("emailDuration"));
		int emailEnabledDays = ((Integer) configFieldsMap.get("reportTime"));
		String email = "";
		// email may be a single String or an ArrayList of addresses; any other type leaves it
		// empty.
		if((configFieldsMap.get("email")) instanceof String){
			email = (String) configFieldsMap.get("email");
		}
		else if ((configFieldsMap.get("email")) instanceof ArrayList){
			List<String> emailAddresses = (ArrayList) configFieldsMap.get("email");
			email = com.me.dc.patch.util.Utils.convertToString(emailAddresses);
		}
		Long userID;
		// An explicit userID in the map takes precedence over the calling user.
		if(configFieldsMap.containsKey("userID")) {
			userID = (Long) configFieldsMap.get("userID");
		}else {
			userID = dcUser.getUserID();
		}
		String userName = patchConfigUtil.getUserNameForUserId(userID);
		Long taskId = (Long) configFieldsMap.get("taskId");
		if (failedNotifyEnable){//This is for failure notification in an interval.
			// The scheduler gets a system user name when the id resolves to no name.
			if (userName == null)
			{
				userName = "DC-SYSTEM-USER";
			}
			Long customerID = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
			// The failure scheduler runs every emailDuration units. Its returned id is kept for
			// addorUpdateReportSettings below, and stays null when failure notifications are
			// disabled.
			failureNotifyTaskId = SchedulerUtil.getInstance().addNotificationScheduler(alertName, taskId, emailDuration,
					1, email, customerID, userID, userName);
			logger.log(Level.INFO, "[Notification] addTaskDetails : notification settings has been added with emailDuration "
					+ emailDuration + " for parent Task " + taskId);
		}
		
		if(reportNotifyEnable){
			if (userName == null)
			{
				userName = "DC-SYSTEM-USER";
			}
			Long customerID = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
			// The report scheduler takes its interval from reportTime, not from emailDuration.
			reportNotifyTaskId = SchedulerUtil.getInstance().addNotificationScheduler(dailyAlertName, taskId, emailEnabledDays,
					1, email, customerID, userID, userName);
			logger.log(Level.INFO, "[Notification] addTaskDetails : notification settings has been added with emailDuration "
					+ emailDuration + " for parent Task " + taskId);
		}
		Long notificationId = null;
		try
		{
			// Looked up before the branch because both paths need it. If the lookup fails, the
			// value stays null: the delete path then skips push-user removal, and the update path
			// passes null on to addOrUpdatePushNotifyUsers.
			notificationId = (Long) DBUtil.getValueFromDB("AlertSettingsForAPD", "TASK_ID", taskId, "PUSH_NOTIFICATION_ID");
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE,"failed to get the push notification id for task id - {0}", taskId);
		}
		if(!reportNotifyEnable && !failedNotifyEnable){
			try {
				Criteria criteria =new Criteria(Column.getColumn("AlertSettingsForAPD", "TASK_ID"),taskId,QueryConstants.EQUAL);
				// Deletes every AlertSettingsForAPD row matching the task.
				DataAccess.delete(criteria);

				if (notificationId != null)
				{
					DCPushNotificationUtil.getInstance().deletePushNotifyUsersByNotificationId(notificationId);
				}
			} catch(Exception ex){
				logger.log(Level.SEVERE,"failed to delete push notification for task id - {0}", taskId);
				logger.log(Level.WARNING,"failed to delete push notification with error :", ex);
			}
		}else{
			boolean failureAttachment = ((Boolean) configFieldsMap.get("needAttachmentForFailure")).booleanValue();
			// The scan and download attachments are always false for this kind of deployment.
			boolean scanAttachment = false;
			boolean downloadAttachment = false;
			boolean deploymentAttachment = ((Boolean) configFieldsMap.get("needDeploymentAttachment")).booleanValue();
			int attachmentFormatForFailure = ((Integer) configFieldsMap.get("attachmentFormatForFailure"));
			int attachmentFormatForReport = ((Integer) configFieldsMap.get("attachmentFormatForReport"));
			patchConfigUtil.addorUpdateReportSettings(taskId, failedNotifyEnable, reportNotifyEnable, failureAttachment, scanAttachment, downloadAttachment, deploymentAttachment, email, attachmentFormatForFailure, attachmentFormatForReport, failureNotifyTaskId, reportNotifyTaskId);
			boolean isAdmin = dcUser.isAdminUser();
			String enablePushNotification = String.valueOf(configFieldsMap.get("enablePushNotification"));
			// usersToBeNotified must be a non-null List; it is joined with commas, e.g. [3, 7]
			// becomes "3,7".
			List pushNotifyUsers = (List) configFieldsMap.get("usersToBeNotified");
			String userStr = StringUtils.join(pushNotifyUsers.toArray(), ",");
			Long pushNotificationId = DCPushNotificationUtil.getInstance().addOrUpdatePushNotifyUsers(notificationId, userStr, enablePushNotification, String.valueOf(dcUser.getUserID()), isAdmin,alertName);
			// Records the push notification id returned above against the task, so the next call
			// can find it through PUSH_NOTIFICATION_ID.
			patchConfigUtil.updatePushNotifyUsers(taskId, pushNotificationId);
		}
		logger.log(Level.INFO, "Successfully updated notification information...");
		logger.log(Level.INFO,"enter into addOrUpdateNotify method....");
	}
}
