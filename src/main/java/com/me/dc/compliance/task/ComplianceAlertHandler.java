/*
 * Runs as a scheduled alert handler for one configuration collection. Unless the collection status
 * is 5, it counts configuration deployments since the last alert time and emails the collection's
 * compliance-alert recipients when there is at least one. It then removes the recurring alert once
 * the schedule's end time has passed or the status is 4, 8, 11 or 15. The returned Hashtable holds
 * LAST_ALERT_TIME only when an email was sent; it is empty when none was sent, and null when the
 * status is 5 or an exception occurs before it is created.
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

/**
 *  Creates an configuration alert with the mail address and sends an mail 
 *  when a new configuration is deployed for the associated collection to the device.
 */


public class ComplianceAlertHandler extends DCAlertHandler {

	/**
	 * Writes to the shared "ConfigLogger" logger rather than to a logger named after this class.
	 */
	private static Logger logger = Logger.getLogger("ConfigLogger");
	private static String sourceClass="ComplianceAlertHandler";
	@Override
	public Hashtable handleAlert(Properties getAlertParams) throws Exception {

		String methodName = "handleAlert";
		logger.log(Level.INFO, "**********************Executing ComplianceAlertHandler **************************");
		logger.log(Level.INFO, "ComplianceAlertHandler :: getAlertParams : "+getAlertParams);
		
		TaskUtil taskUtil = null;
		int operationType = 0;
		String userName = null;
		Hashtable hTable = null;
		AlertsUtil alertUtil = new AlertsUtil();
		String alertName="compliance-alert";
		
		// Parsed before the try block, so a missing or non-numeric COLLECTION_ID throws
		// NumberFormatException out of handleAlert instead of being logged here.
		Long collectionID = Long.valueOf((String)getAlertParams.get("COLLECTION_ID"));
		try
        {
			int status=CollectionUtil.getCollectionStatus(collectionID);			
			// 5: suspended
			if( !(status == 5 ))
			{
			 taskUtil=TaskUtil.getInstance();
		     hTable = new Hashtable();        
			 // schedulerClassID must arrive as a Long and operationType as an Integer; other types
			 // throw ClassCastException, which the catch below logs.
			 Long schedulerClassID = (Long)getAlertParams.get("schedulerClassID");
		     operationType = (Integer)getAlertParams.get("operationType");
		     Long alertTaskID = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassID);
		     
              // If the schedule has no task, the handler does nothing and returns the empty table.
              if(alertTaskID!=null){
            	  logger.log(Level.INFO, "ComplianceAlertHandler inputs ::: operationType "+operationType+" and alertTaskID "+alertTaskID+" and collectionID  "+collectionID+" config Status "+status);
			     Properties taskprop=taskUtil.getTaskProperties(alertTaskID);
			     userName =  (String)taskprop.get("OWNER");
			     if (userName == null) {
			    		userName = "DC-SYSTEM-USER";	
					}
			     
			     Long curTime = System.currentTimeMillis();
				 // LAST_ALERT_TIME arrives as a string of epoch milliseconds and sets the start of
				 // the deployment window counted below.
				 Long reportedTime =Long.valueOf((String)getAlertParams.get("LAST_ALERT_TIME"));
				 Long endTime = ApiFactoryProvider.getSchedulerAPI().getPeriodicEndTime(schedulerClassID);
				
				 // Check for latest available deployment message to send alerts
				  
				 int count = CollectionUtil.getLatestConfigCount(collectionID,reportedTime);
                
				 if(count != 0)
				  {
					 String emailAddr = alertUtil.getAlertEmailAddress(alertName, collectionID);
					 JSONObject jsonObjMail = new JSONObject();
						jsonObjMail.put("collectionID", collectionID);
						jsonObjMail.put("reportedTime", reportedTime);
						jsonObjMail.put("Email", emailAddr);
						DCEMailAlertsHandler.getInstance().sendEMailAlerts(alertName, "Config", jsonObjMail);
						logger.log(Level.INFO,"Notification has been sent for  collectionID  "+collectionID+"  alertTaskID "+alertTaskID+" and config Status "+status+" and reportd time "+reportedTime);
						// Stored as a string, the same form in which LAST_ALERT_TIME is read at
						// the start of this method.
						hTable.put("LAST_ALERT_TIME",curTime.toString());   //last alert time should be updated
				  }
				 else
                {
                	logger.log(Level.INFO,"Notification is not sent for collectionID  "+collectionID+" as there is no deployment");
                }
			
			  // Removal is checked on every run, whether or not an email went out: a run at or
			  // after endTime still sends any pending notification first and then removes the
			  // alert.
			  if(curTime >= endTime  || status == 4 || status == 8 || status == 11 || status == 15)
              {

				 alertUtil.removeFrequencyAlert("COLLECTION_ID", collectionID);
				 logger.log(Level.INFO,"Notification scheduler has been removed for collectionID  "+collectionID+"  alertTaskID "+alertTaskID+" and config Status "+status);
			   
			  }
              
              }
			}
			else
			{
				logger.log(Level.INFO,"Notification is not sent for collectionID  "+collectionID+" as config Status is suspended.");
			}
        }

		catch (Exception e) 
		{
			SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for collectionID  " + collectionID + " getAlertParams " + getAlertParams, e);
        }
		logger.log(Level.INFO, "**********************Finished Executing ComplianceAlertHandler **************************");
		return hTable;

	}

}
