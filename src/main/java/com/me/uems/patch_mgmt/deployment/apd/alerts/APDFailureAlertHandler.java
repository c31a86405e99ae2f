/*
 * Decides, for one automatic patch deployment task, whether failures reported since the last alert
 * time call for an email and a push notification, and returns the next alert time. handleAlert
 * reads TASK_ID and LAST_ALERT_TIME from the parameters and finds the task's collection. It goes
 * on only while that collection's status is neither 75 nor 5 and its active period has not ended.
 * Patch and file download failure counts come from the auto patch API or from APD report lists,
 * depending on the direct download setting. sendMobileNotification runs only after the email call
 * returns.
 */
package com.me.uems.patch_mgmt.deployment.apd.alerts;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigUtilCore;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.alerts.DCAlertHandler;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.deployment.apd.util.APDAlertsUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDReportUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Runs as a framework alert handler; the returned table carries the alert time forward between
 * runs.
 */
public class APDFailureAlertHandler extends DCAlertHandler{

	private static Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
	private static Logger actionLogger = Logger.getLogger("PatchActionLogger");

	@Override
	public Hashtable handleAlert(final Properties getAlertParams) throws Exception {

		PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
		// TASK_ID and LAST_ALERT_TIME must be numeric strings; otherwise parseLong throws out of
		// handleAlert before any table is returned.
		Long parentTaskId = Long.parseLong((String) getAlertParams.get("TASK_ID"));
		Hashtable hTable = new Hashtable();

		int operationType = 0;
		Long lastMailTriggeredTime;
		long collectionId = patchConfigUtil.getCollectionIdFromTask(parentTaskId);
		int collectionStatus = CollectionUtilCore.getCollectionStatus(collectionId);
		
		Long reportedTime = Long.parseLong((String) getAlertParams.get("LAST_ALERT_TIME"));
		// Holds the incoming time so the mail can report it and the catch below can restore it.
		lastMailTriggeredTime = reportedTime;
		
		DataObject collnActivePeriod = CollectionUtilCore.getCollnActivePeriod(collectionId);
		// With no active period row, expiryTime stays 0, which is neither -1 nor in the future, so
		// the check below fails and an empty table is returned.
		long expiryTime = 0;
		if (!collnActivePeriod.isEmpty()) {
			expiryTime = (long) collnActivePeriod.getRow("CollnActivePeriod")
					.get("END_TIME");
		}
		
		
		// END_TIME is compared with the clock in seconds, and -1 passes whatever the clock says;
		// for example, END_TIME 1000 passes at second 999 but not at second 1000.
		if((collectionStatus != 75)
				&&( collectionStatus != 5) 
				&& (expiryTime==-1 || (expiryTime > (System.currentTimeMillis()/1000)))) {

			
			JSONObject downloadJSON = new JSONObject();
			JSONObject downloadFailedFileJSON = new JSONObject();
			
			int downloadFailed =0;
			int fileDloadFailed = 0;
			boolean downloadDataPresent = false;
			boolean downloadFileDataPresent = false;
			
			// With direct download off, counts are read from the API JSON under the key "223";
			// with it on, counts are the sizes of the report lists.
			if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()){
				downloadJSON = PatchAPIFactoryProvider.getAutoPatchAPI().getDloadPatchCountJsonForTaskAlert(parentTaskId, reportedTime, 0);
				downloadFailedFileJSON = PatchAPIFactoryProvider.getAutoPatchAPI().getDloadFailedFileCountJsonForTaskAlert(parentTaskId, reportedTime);
				downloadFailed = downloadJSON.getInt("223");
				downloadDataPresent = downloadJSON.getBoolean("isDownloadHappen");
				downloadFileDataPresent = downloadFailedFileJSON.getBoolean("isDownloadHappen");
				fileDloadFailed = downloadFailedFileJSON.getInt("223");
				
			} else {
				// An empty list leaves that count at 0 and its presence flag false.
				List patchDloadDetails = APDReportUtil.getAPDBOPatchDownloadDetails(parentTaskId, true, reportedTime);
				List fileDloadDetails = APDReportUtil.getAPDBOFileDownloadDetails(parentTaskId, true, reportedTime);
				
				if(patchDloadDetails.size()>0) {
					downloadDataPresent = true;
					downloadFailed = patchDloadDetails.size();
				}
				if(fileDloadDetails.size()>0) {
					downloadFileDataPresent = true;
					fileDloadFailed = fileDloadDetails.size();
				}
				
			}
			JSONObject statusToResJson = APDReportUtil.getAPDSystemCountJsonForTaskAlert(parentTaskId, reportedTime, 0);

			// The key is looked up in lower case, so the JSON must hold "retry_inprogress_count".
			int deploymentFailed = statusToResJson.getInt("RETRY_INPROGRESS_COUNT".toLowerCase());
			boolean deploymentDataPresent = statusToResJson.getBoolean("isDeploymentHappen");

			// An alert needs data plus a positive count from at least one source; for example,
			// downloadFailed 2 with downloadDataPresent false and the other counts at 0 takes the
			// else branch.
			if(((downloadDataPresent && downloadFailed > 0) || (deploymentDataPresent && deploymentFailed > 0) ||(downloadFileDataPresent && fileDloadFailed >0)) ) {

				// From here the returned alert time is the current time in milliseconds. It
				// advances even when no mail goes out, for example when the operation type is not
				// 105 or no email is set. If the try block throws, the incoming time is kept.
				reportedTime = System.currentTimeMillis();

				apdlogger.log(Level.INFO, "**********************Executing APDFailureAlertHandler **************************");
				actionLogger.log(Level.INFO, "**********************Executing APDFailureAlertHandler **************************");

				try {

					// A missing operationType makes this cast throw, which the catch handles by
					// keeping the incoming time.
					operationType = (Integer) getAlertParams.get("operationType");

					DataObject parentDO = DeviceMgmtTaskUtil.getInstance().getTaskDetailsDO(parentTaskId);
					String parenttaskStatus = (String) parentDO.getFirstRow("TaskDetails").get("STATUS");

					// Only operation type 105 builds and sends a mail; any other type just logs.
					if (operationType == 105) {
						JSONObject jsonObjMail = new JSONObject();
						
						jsonObjMail.put("APD_TASK_ID", parentTaskId);
						// Flags and counts are added only when positive, so zero counts are absent
						// from the mail JSON, not sent as 0.
						if(downloadFailed >0) {
							jsonObjMail.put("isDownloadFailed", true);
							jsonObjMail.put("downloadFailed", downloadFailed);
						}
						if(deploymentFailed >0) {
							jsonObjMail.put("deploymentFailed", deploymentFailed);
							jsonObjMail.put("isDeploymentFailed", true);
						}
						if(fileDloadFailed >0) {
							jsonObjMail.put("isFileDownloadFailed", true);
							jsonObjMail.put("fileDownloadFailed", fileDloadFailed);
						}

						String email = patchConfigUtil.getAlertEmailAddress(parentTaskId);
						// A null or empty address skips both the mail and the push, but the alert
						// time still advances.
						if (email != null && !email.isEmpty() && (downloadFailed > 0 || deploymentFailed > 0 || fileDloadFailed > 0)) {
							jsonObjMail.put("TaskID", parentTaskId);
							// LAST_REPORTED_TIME is the new current time and
							// LAST_MAIL_TRIGGERED_TIME the incoming one, so the two bound the
							// window the mail covers.
							jsonObjMail.put("LAST_REPORTED_TIME", reportedTime);
							jsonObjMail.put("LAST_MAIL_TRIGGERED_TIME", lastMailTriggeredTime);
							jsonObjMail.put("Email", email);
							jsonObjMail.put("AlertType", "APDTask");

							DCEMailAlertsHandler.getInstance().sendEMailAlerts("apd-alert", "APDTask", jsonObjMail);

							// The file download count is not passed, so the push message shows
							// only the patch download and deployment counts.
							sendMobileNotification(patchConfigUtil, jsonObjMail, downloadFailed, deploymentFailed); 
						}
					} else {
						apdlogger.log(Level.INFO, "Mail not sending, since may be APD Task is "+parentTaskId+" marked as a Suspend state or no deployment");
					} 
				} catch (Exception e) {
					// Any failure here keeps the incoming alert time, so the window is counted again on the next run.
					apdlogger.log(Level.WARNING, "APDFailureAlertHandler - Exception in sending failure alert for task " + parentTaskId, e);
					reportedTime = lastMailTriggeredTime;
				}

				apdlogger.log(Level.INFO, "**********************Finished Executing APDAlertHandler **************************");

			} else {
				apdlogger.log(Level.INFO, "Mail is not sending because there is no failure in task after last alert");
			}
			// The value is stored as a string, the form parsed from LAST_ALERT_TIME on the next
			// run.
			hTable.put("LAST_ALERT_TIME", String.valueOf(reportedTime));
			
		}
		
		// Empty when the collection status or expiry check failed.
		return hTable;
	}
	
	/**
	 * Builds a title, a message and a custom payload and sends them to the task's push users;
	 * every exception is caught and logged, so a push failure never changes the returned alert
	 * time.
	 */
	private void sendMobileNotification(PatchConfigUtil patchConfigUtil, JSONObject jsonObjMail, int downloadFailed, int deploymentFailed) {
		
		JSONObject messageObject = new JSONObject();
		JSONObject customPayLoad = new JSONObject();
		
		try {
			
			apdlogger.log(Level.INFO, "APDFailureAlertHandler - Started sendMobileNotification ");
			
			Long taskId = jsonObjMail.getLong("APD_TASK_ID");
			Long collectionId = patchConfigUtil.getCollectionIdFromTask(taskId);
			String configName = ConfigUtilCore.getCollectionName(collectionId);
			
			String userIds = APDAlertsUtil.getAPDPushNotifyUsers(taskId);
			// The IDs arrive comma-separated and empty entries are dropped, so "12,,34," yields
			// [12, 34]; a non-numeric entry throws, the catch logs it, and no push goes out.
			List<Long> userIdList = Stream.of(userIds.split(",")).filter(StringUtils::isNotEmpty)
					.map(Long::parseLong).collect(Collectors.toList());
			
			messageObject.put("title", "Automated Patch Deployment - " + configName + " - Failure status");
			
			String message = "Download Failed Patches:" + downloadFailed + " " + "Deployment Failure:" + deploymentFailed;
			messageObject.put("message", message);
			
			// The collection and task IDs go into the payload as strings, while moduleId stays a
			// number.
			customPayLoad.put("collectionId", String.valueOf(collectionId));
			customPayLoad.put("taskId", String.valueOf(taskId));
			customPayLoad.put("n_type", "prod");
			customPayLoad.put("moduleId", 8);
			
			PushNotificationUtil.getInstance().sendPushNotification(userIdList, messageObject, customPayLoad);
			
			apdlogger.log(Level.INFO, "APDFailureAlertHandler - Completed sendMobileNotification ");
			
			
		} catch (Exception e) {
			apdlogger.log(Level.WARNING, "APDFailureAlertHandler - Exception in sending mobile Notification ", e);
		}
		
	}

}
