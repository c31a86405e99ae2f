/*
 * Handles one scheduled quarantine alert for a collection. It checks the collection status, emails
 * the address configured for the alert, and removes the recurring alert once its schedule has
 * ended or the status is one of several listed codes. The returned Hashtable holds a new
 * LAST_ALERT_TIME only when mail was sent. It is null when the collection is suspended or an
 * exception occurs before the table is created, and empty otherwise.
 */
package com.me.dc.compliance.task;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.devicemanagement.framework.server.alerts.DCAlertHandler;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class QuarantineAlertHandler extends DCAlertHandler{

	private static Logger logger = Logger.getLogger("QuarantineLogger");
	private static String sourceClass = "QuarantineAlertHandler";
	
	
	/**
	 * Expects COLLECTION_ID and LAST_ALERT_TIME as numeric strings, schedulerClassID as a Long and
	 * operationType as an Integer in the params.
	 */
	@Override
	public Hashtable handleAlert(Properties getAlertParams) throws Exception {
		String methodName="handleAlert";
		logger.log(Level.INFO, "**********************Executing QuarantineAlertHandler **************************");
		logger.log(Level.INFO, "QuarantineAlertHandler :: getAlertParams : "+getAlertParams);
		
	    TaskUtil taskUtil =null;
	    int operationType =0;
	    String userName = null;
	    Hashtable hTable=null;
	    AlertsUtil alertUtil = new AlertsUtil();
	    String alertName = "quarantine-alert";
		// This parse is outside the try, so a missing or non-numeric COLLECTION_ID propagates to
		// the caller instead of being logged.
		Long collectionID = Long.valueOf((String) getAlertParams.get("COLLECTION_ID"));
		
		try{
			int status = CollectionUtil.getCollectionStatus(collectionID);
			// status 5: collection is suspended
			if(status != 5){
				taskUtil = TaskUtil.getInstance();
				hTable=new Hashtable();
							
				Long schedulerClassID = (Long) getAlertParams.get("schedulerClassID");
				// The unboxing cast throws if operationType is missing; the catch below logs it,
				// and the table is returned empty.
				operationType = (Integer) getAlertParams.get("operationType");
			
				Long alertTaskID = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassID);
				
				// Without a task id for the schedule, no mail is sent and nothing is removed; the
				// table stays empty.
				if(alertTaskID != null){
				logger.log(Level.INFO, "QuarantineAlertHandler inputs ::: operationType "+operationType+" and alertTaskID "+alertTaskID+" and collectionID  " +collectionID+" config Status "+status);
								
				Properties taskprop = taskUtil.getTaskProperties(alertTaskID);
				userName = (String) taskprop.get("OWNER");
					if(userName==null){
						userName = "DC-SYSTEM-USER";
					}
					Long curTime = System.currentTimeMillis();
					// The mail carries the previous alert time taken from the params, while the
					// current time is what gets returned as the next LAST_ALERT_TIME.
					Long reportedTime = Long.valueOf((String) getAlertParams.get("LAST_ALERT_TIME"));
					Long endTime = ApiFactoryProvider.getSchedulerAPI().getPeriodicEndTime(schedulerClassID);			
					String email = alertUtil.getAlertEmailAddress(alertName, collectionID);
					if(email!=null && !email.isEmpty()){
						JSONObject jsonObjMail = new JSONObject();
						jsonObjMail.put("collectionID", collectionID);
						jsonObjMail.put("reportedTime", reportedTime);
						jsonObjMail.put("Email", email);
						DCEMailAlertsHandler.getInstance().sendEMailAlerts("quarantine-alert", "Config", jsonObjMail);
						logger.log(Level.INFO, "Notification has been sent for  collectionID  " +collectionID+"  alertTaskID "+alertTaskID+" and config Status "+status+" and reported time "+reportedTime);
						hTable.put("LAST_ALERT_TIME",curTime.toString());
						
					}
					else {
						logger.log(Level.INFO, "Mail is not sending, may be collection got deleted for "+collectionID);
					}
					
					// Removal does not depend on whether mail was sent: it happens once the
					// current time reaches the schedule's periodic end or the status matches one
					// of these codes.
					if(curTime >= endTime || status == 4  || status == 8 || status == 11  || status == 15 ) {
						alertUtil.removeFrequencyAlert("COLLECTION_ID", collectionID);	
						logger.log(Level.INFO, "Notification scheduler has been removed for collectionID  " +collectionID+"  alertTaskID "+alertTaskID+" and config Status "+status);
					}	
				}
			}else{
			logger.log(Level.INFO, "Notification is not sent for collectionID  " +collectionID+" as config Status is suspended.");
            }
		}catch (Exception e) {
			// Exceptions are logged, not rethrown, so the caller receives whatever the table held
			// when the failure happened.
			SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for collectionID  " +collectionID+" getAlertParams "+getAlertParams, e);
		}	
		logger.log(Level.INFO, "**********************Finished Executing QuarantineAlertHandler **************************");
	    return hTable;
	}

}
