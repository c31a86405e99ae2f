/*
 * Sends a daily alert for an automatic patch deployment task. It reads the task id and last alert
 * time from the alert parameters and resolves the task's collection. It continues only when the
 * collection status is neither 75 nor 5 and the active period is open-ended or has not yet ended.
 * It then fetches system counts since the last alert, and if deployment activity occurred, emails
 * them and sends a mobile notification. The returned table carries the LAST_ALERT_TIME for the
 * next run, or is empty when the collection is skipped or an exception is thrown.
 */
package com.me.uems.patch_mgmt.deployment.apd.alerts;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.me.devicemanagement.framework.server.alerts.DCAlertHandler;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.uems.patch_mgmt.deployment.apd.util.APDReportUtil;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APDDailyAlertHandler extends DCAlertHandler{
	
	private static Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
	private static Logger actionLogger = Logger.getLogger("PatchActionLogger");

	@Override
	public Hashtable handleAlert(Properties getAlertParams) throws Exception {
		
		apdlogger.log(Level.INFO, "**********************Executing APDDailyAlertHandler **************************");
		actionLogger.log(Level.INFO, "**********************Executing APDDailyAlertHandler **************************");
		// The table stays empty unless the eligibility check below passes.
		Hashtable hTable  = new Hashtable();
		PatchConfigUtil patchConfigUtil = new  PatchConfigUtil();
		try {
		
			Long parentTaskId = Long.parseLong((String) getAlertParams.get("APD_TASK_ID"));
			
			long collectionId = patchConfigUtil.getCollectionIdFromTask(parentTaskId);
			int collectionStatus = CollectionUtilCore.getCollectionStatus(collectionId);
		
			apdlogger.log(Level.INFO, " Alert handler runing for task Id :  "+parentTaskId);
			DataObject collnActivePeriod = CollectionUtilCore.getCollnActivePeriod(collectionId);
			// Zero remains when the collection has no active-period row; zero is neither -1 nor
			// later than the current time, so such collections are skipped.
			long expiryTime = 0l;
			if(!collnActivePeriod.isEmpty()){
				// END_TIME is compared in seconds against the clock; a value of -1 passes the
				// check regardless of the time.
				expiryTime = (Long)collnActivePeriod.getRow("CollnActivePeriod").get("END_TIME");
				
			}
			// skip collections in status 75 or 5 and collections whose active period has ended
			if(collectionStatus != 75 && collectionStatus != 5 && (expiryTime ==-1 || expiryTime> (System.currentTimeMillis()/1000)) ){
				Long reportedTime = Long.parseLong((String) getAlertParams.get("LAST_ALERT_TIME"));//report what happened after the last alert time
				// The counts cover only activity after reportedTime, so each alert reports just
				// the interval since the previous one.
				JSONObject statusToResJson  = APDReportUtil.getAPDSystemCountJsonForTaskAlert(parentTaskId, reportedTime, 1);
				
				long success = statusToResJson.getInt("SUCCESS_COUNT".toLowerCase());
				long failed = statusToResJson.getInt("RETRY_INPROGRESS_COUNT".toLowerCase());
				long in_progress = statusToResJson.getInt("INPROGRESS_COUNT".toLowerCase());
				long total = statusToResJson.getInt("TOTAL_TARGET_COUNT".toLowerCase());
				// Example: total 10, success 4, failed 2, in progress 1 gives 3 yet to apply.
				long yettoapply = total-(success+failed+in_progress);
					
				JSONObject jsonObjMail =  new JSONObject();
				jsonObjMail.put("APD_TASK_ID", parentTaskId);
				String email = patchConfigUtil.getAlertEmailAddress(parentTaskId);
				boolean deploymentDataPresent = false;
				deploymentDataPresent = statusToResJson.getBoolean("isDeploymentHappen");
				// The alert time advances whenever activity happened, even if no mail goes out
				// because the address is missing or the total is zero.
				if(deploymentDataPresent){
					//if anything happen we need to update LAST_ALERT_TIME with currenttime
					reportedTime = System.currentTimeMillis();
					//add all data to json for mail alert and mobile
					if(email !=null && !email.isEmpty() && total > 0){
						if(deploymentDataPresent && total > 0){
							jsonObjMail.put("deptotal", total);
							jsonObjMail.put("depSuccess", success);
							jsonObjMail.put("depFailed", failed);
							jsonObjMail.put("depProgress", in_progress);
							jsonObjMail.put("yetToDep", yettoapply);
						}
						jsonObjMail.put("TaskID",parentTaskId);
						jsonObjMail.put("LAST_REPORTED_TIME",reportedTime);
						jsonObjMail.put("Email", email);
						jsonObjMail.put("AlertType", "APDTask");
						DCEMailAlertsHandler.getInstance().sendEMailAlerts("apd-daily-alert", "APDTask", jsonObjMail);
						// The mobile notification reuses the same payload built for the mail.
						patchConfigUtil.sendMobileNotification(jsonObjMail, false);
						apdlogger.log(Level.INFO, "Mail will be sent for this task");
					} //end of email sending
				}else {
					apdlogger.log(Level.INFO, "Mail is not sending because nothing is happen in task after last alert");
				}
				// With no activity, the incoming time is returned unchanged, so the next run
				// reports from the same point.
				hTable.put("LAST_ALERT_TIME", reportedTime.toString());
			}
			
		} catch (Exception e) {
			// Exceptions are only printed, so the caller gets an empty table.
			e.printStackTrace();
		}
		 apdlogger.log(Level.INFO, "**********************Finished Executing APDDailyAlertHandler **************************");
		 
		return hTable;
	}
}
