package com.me.dc.inventory.api.v1.service;

import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvFileScanUtil;
import com.adventnet.sym.server.inventory.InvMailManager;
import com.adventnet.sym.server.inventory.InvSWMeteringUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvScanSettingsUtil;
import com.adventnet.sym.server.inventory.InvSummaryGeneration;
import com.adventnet.sym.server.inventory.InvSummaryGenerator;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.inventory.InventoryConfigurationUtil;
import com.adventnet.sym.server.inventory.alerts.InvAlertsUtil;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.webclient.inventory.InventoryOptimizedViewUtil;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.dc.inventory.core.InventoryUtil;
import com.me.dc.pushnotification.core.PushNotificationUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.reports.SYMReportUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.simple.JSONObject;

public class InventoryService {

	/**
	 * Helper that starts a warranty scan for one computer; initiateWarrantyScan calls it once per
	 * matching computer.
	 */
	InvComputerDetailsService computerDetailsService = new InvComputerDetailsService();
	Logger logger = Logger.getLogger("InventoryService");
    /**
     * Class name given as the source-class argument of the SyMLogger calls, so their log entries
     * name this service.
     */
    private static String sourceClass = InventoryService.class.getName();

	/**
	 * Converts the customer's JSON scan settings into a Hashtable. On any exception it logs and
	 * returns the empty table created at the start, so callers get an empty map instead of an
	 * exception.
	 */
	public Hashtable getScanSettings(Long customerID){
		Hashtable<String, Object> returnProps = new Hashtable<String, Object>();
		try {
			returnProps = (Hashtable) InvUtil.JSONObjectToMap(InvScanSettingsUtil.getScanSettingsData(customerID));
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getScanSettings", "Exception while getting  included optional class list", e);
		}
		return returnProps;
	}

	/**
	 * Reads the customer's metering settings and maps the boolean IS_METERING_ENABLED to the text
	 * "Enabled" or "Disabled" under the key "status". Nothing is caught here, so errors from the
	 * settings lookup or from the Boolean cast reach the caller.
	 */
	public Hashtable getMeteringEnabledStatus(Long customerID){
		Hashtable getSWMProps = new Hashtable();
		String swmStatus = (Boolean)InvSWMeteringUtil.getInstance().getSWMSettings(customerID).get("IS_METERING_ENABLED") ? "Enabled" : "Disabled";
		getSWMProps.put("status",swmStatus);
		return getSWMProps;
	}
	/**
	 * Any status other than "enable" (compared ignoring case), including null, stores metering as
	 * disabled. The response and the security log entry both carry a fixed "success", because the
	 * result of addOrUpdateSWMSettings is not examined.
	 */
	public Hashtable updateMeteringEnabledStatus(Long customerID,String status){
		Hashtable updateSWMProps = new Hashtable();
		JSONObject logData=new JSONObject();
		logData.put("Customer_ID", customerID);
		logData.put("Status", status);
		InvSWMeteringUtil.getInstance().addOrUpdateSWMSettings(customerID, "enable".equalsIgnoreCase(status));
		updateSWMProps.put("status","success");
		logData.put("status", "success");
		SecurityOneLineLogger.log("Inventory", "Change_Metering_Enable_Status", logData, Level.INFO);
		return updateSWMProps;
	}
	/**
	 * Resolves the schedule from the user instead of from a task. Admins and users managing all
	 * computers get the customer-wide name, others the technician-scoped one, and the null scan
	 * type selects inventory-scan naming (see the private getScheduleName). A next execution time
	 * of null or -1 is shown as "--". For example, an admin of customer 5 reads schedule
	 * "InvScanTaskScheduler_5".
	 */
	public Hashtable getNextScheduleTime(DCUser user, Long customerID){
		Hashtable <String, String> schedulerProps = new Hashtable<String, String>();
		String nextScheduledTime = "";
		boolean isAdmin = (user.isAdminUser() || DMUserHandler.isUserManagingAllComputers(user.getLoginID())) ? true : false;
		String scheduleName = getScheduleName(null, user.getLoginID(), isAdmin, customerID);
		Long nextExecutionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(scheduleName);
		if(nextExecutionTime != null && nextExecutionTime!=  -1) {
			nextScheduledTime = Utils.getEventTime(nextExecutionTime);
		}else{
			nextScheduledTime = "--";
		}
		// isScheduled is computed from the scheduler state of the class ID behind the name,
		// separately from the next run time. It is returned as the text "true" or "false".
		String isScheduled = ApiFactoryProvider.getSchedulerAPI().getSchedulerState(ApiFactoryProvider.getSchedulerAPI().getSchedulerClassID(scheduleName)) ? "true" : "false";
		schedulerProps.put("nextScheduledTime",nextScheduledTime);
		schedulerProps.put("isScheduled",isScheduled);
		return schedulerProps;
	}
	/**
	 * Task-ID variant: the scheduler name comes from the task's database mapping. When the task
	 * has no mapping, the name is "--" and is still passed to the scheduler API. A
	 * DataAccessException from the lookup yields "--" and "false" instead of an error.
	 */
	public Hashtable getNextScheduleTime(Long taskID){
		Hashtable <String, String> schedulerProps = new Hashtable<String, String>();
		String scheduleName = null;
		try {
			scheduleName = getScheduleName(taskID);
	        String nextScheduledTime = "";
	        Long nextExecutionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(scheduleName);
	        if (nextExecutionTime != null && nextExecutionTime != -1) {
				nextScheduledTime = Utils.getEventTime(nextExecutionTime);
	        }
			else{
				nextScheduledTime = "--";
			}
			String isScheduled = ApiFactoryProvider.getSchedulerAPI().getSchedulerState(ApiFactoryProvider.getSchedulerAPI().getSchedulerClassID(scheduleName)) ? "true" : "false";
			schedulerProps.put("nextScheduledTime",nextScheduledTime);
			schedulerProps.put("isScheduled",isScheduled);
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass,"getScanSgetNextScheduleTimeettings", "Exception while getting nexgt execution time of the schedule", e);
			schedulerProps.put("nextScheduledTime","--");
			schedulerProps.put("isScheduled","false");
		}
		return schedulerProps;
	}
	/**
	 * Saves the list under the "components" key of the posted data. A null body becomes an empty
	 * JSON object whose get then throws for the missing key, and that exception, like any other,
	 * is reported as "failure". Only a true result from addOrUpdateScanSettings writes the event
	 * log and queues the asynchronous task with the customer ID and operation type 7101. The
	 * security log entry is written on every path and carries the status table; the customer ID
	 * and components are in it only when addOrUpdateScanSettings returned without throwing.
	 */
	public Hashtable saveScanSettings(Long customerID, Map postScanSettingsData){
		Hashtable <String, String> scanSetProps = new Hashtable<String, String>();
		JSONObject logData=new JSONObject();
		try {
			org.json.JSONObject postScanSettingsJSON = postScanSettingsData!=null ? InvUtil.MapToJSONObject(postScanSettingsData) : new org.json.JSONObject();
			JSONArray scanSettingsList = (JSONArray)postScanSettingsJSON.get("components");	
			boolean status = InvScanSettingsUtil.addOrUpdateScanSettings(scanSettingsList, customerID);
			logData.put("Customer_ID", customerID);
			logData.put("Components", scanSettingsList);
			if(status)
			{	
				InvUtil.addEventLog(1107, customerID, "dc.inv.scan.scan_settings_updated", null);
				InvUtil invUtil = new InvUtil();
				Properties props = new Properties();
				props.put("customerID", customerID);
				props.put("operationType", 7101);
				invUtil.executeAsAsynTask(props);
				scanSetProps.put("status","success");
			}
			else
			{
				scanSetProps.put("status","failure");
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "saveScanSettings", "Exception while saving scan settings list", e);
			scanSetProps.put("status","failure");
		}
		logData.put("status", scanSetProps);
		SecurityOneLineLogger.log("Inventory", "Scan_Settings", logData, Level.INFO);
		return scanSetProps;
	}
	/**
	 * Admins get the global custom report list, others only the list for their login ID. At most
	 * the first five entries of the "CustomReport" list are examined, and entries whose action URL
	 * contains the delete-report action are skipped, so fewer than five may be returned. With
	 * seven reports of which the second is a delete action, four are returned. Any exception, such
	 * as a missing "CustomReport" list or a missing action URL, leaves the list as built so far.
	 */
	public ArrayList getCustomReports(DCUser user){
		ArrayList reportList = new ArrayList();
		try{
			   LinkedHashMap reportListHash;
			   if(user.isAdminUser()){
                   reportListHash = SYMReportUtil.getCRViewList();
			   }else{
                   reportListHash = SYMReportUtil.getCRViewList(user.getLoginID());   
			   }
               if(reportListHash.size() > 0){
                            ArrayList customReportList = (ArrayList)reportListHash.get("CustomReport");
                            // Caps the loop at five entries: a list of 3 gives a size of 3, a list
                            // of 12 gives 5.
                            int size = customReportList.size() > 5 ? 5 : customReportList.size();
                            for(int i=0;i<size;i++){
                            	Hashtable detailsHash = (Hashtable)customReportList.get(i);
                            	Hashtable crHash = new Hashtable();
                                String str=(String)(detailsHash.get("ACTIONURL"));
                                if(str.indexOf("queryReport.do?actionToCall=deleteQueryReport")==-1) {
                                        crHash.put("urlToBeNavigated",str);
                                        crHash.put("reportViewID",detailsHash.get("CRVIEW_ID"));
                                        crHash.put("viewID",detailsHash.get("VIEW_ID"));
                                        crHash.put("viewName",detailsHash.get("VIEWNAME"));
                                        crHash.put("query",detailsHash.get("QUERY"));
                                        crHash.put("reportDisplayName",detailsHash.get("DISPLAYVIEWNAME"));
                                        reportList.add(crHash);
                            }
                        }
               }

		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, "getCustomReports", "Exception while getting custom reports..", e);
		}
		return reportList;
	}

	/**
	 * Dispatches on scan type: null or "inventoryscan" (any case) goes to the inventory-scan path,
	 * and any other value goes to the file-scan path. The posted schedule, task ID and user name
	 * are security-logged together with the resulting status table.
	 */
	public Hashtable updateScheduleValues(DCUser user, Long customerID,Map scheduleparams,String scanType,Long taskID,HttpServletRequest request)
    {
		JSONObject logData=new JSONObject();
		logData.put("Customer_ID", customerID);
		logData.put("Scan_Type", scanType);
		logData.put("Schedule_Scan_Details", scheduleparams);
		logData.put("Task_ID", taskID);
		logData.put("User_Name", user.getName());
		Hashtable updateScheduleValuesHash = null;
		if(scanType != null && !"inventoryscan".equalsIgnoreCase(scanType))
		{
			updateScheduleValuesHash = updateFileScanValues(user,customerID,scheduleparams,taskID);
		}
		else
		{
			updateScheduleValuesHash = updateInventoryScanValues(user,customerID,scheduleparams,taskID);
		}
		logData.put("status", updateScheduleValuesHash);
		SecurityOneLineLogger.log("Inventory", "Schedule_Scan_Update", logData, Level.INFO);
		return updateScheduleValuesHash;
    }
	/**
	 * The schedule name always comes from getScheduleNameForInvTechnician with this customer and
	 * login ID, even when a task ID is passed; the task ID only feeds createScheduleFromJson and
	 * is looked up for the technician when null. Disabling only switches the scheduler off.
	 * Enabling stores a non-empty notification address, enables the scheduler and creates the
	 * schedule from the posted JSON. It then repopulates the default file scan rules and
	 * regenerates the client rules JSON for the customer.
	 */
	public Hashtable updateFileScanValues(DCUser dcUser, Long customerID, Map postScheduleData, Long taskID)
	{
		Hashtable<String, String> retinfo = new Hashtable<String, String>();
		String status = "success";
		String statusMessage = "Successfully updated the given schedule values";
		try
		{
			Long technicianID = dcUser.getLoginID();
			String workflowName = "InvFileScanTaskCallerTemplate";
			String workEngineId = "DesktopCentral";
			org.json.JSONObject postScheduleJSON = new org.json.JSONObject(postScheduleData);
			// The posted data must carry "schedulerDisabled"; a missing key makes get throw, which
			// is reported as a failure. The value's text is parsed, so anything other than "true"
			// in any case means enabled.
			Boolean disableSched = Boolean.parseBoolean(postScheduleJSON.get("schedulerDisabled").toString());
			String scheduleName = InvUtil.getScheduleNameForInvTechnician(9000,
					customerID, technicianID);
			if (disableSched) {
				ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(),
						scheduleName);
			} else {
				if(taskID==null){
					taskID = InventoryConfigurationUtil.getInstance().getTaskIDForTechnician("inventory_scheduled_file_scan",technicianID, customerID);
				}
				// String.valueOf turns a missing address into the text "null", hence the second
				// check. Unlike the inventory-scan path, an empty address here leaves any stored
				// address in place.
				String notificationEmail = String.valueOf(postScheduleData.get("notificationEmail"));
				if(!notificationEmail.equals("") && !notificationEmail.equals("null"))
				{
					InvMailManager mailManager = new InvMailManager();
					mailManager.setEMailAddress(notificationEmail, "inventory-schedule", customerID, technicianID);
				}
				// On this path the scheduler is enabled before createScheduleFromJson runs, the
				// reverse of the order in updateInventoryScanValues.
				ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(),
						scheduleName);
				ApiFactoryProvider
						.getSchedulerAPI()
						.createScheduleFromJson(postScheduleJSON, String.valueOf(9000),
								"inventory_scheduled_file_scan",
								scheduleName,
								workEngineId,
								workflowName,
								"com.adventnet.sym.server.inventory.task.InvFileScanTaskScheduler",
								null,
								notificationEmail,
								ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), customerID, taskID);
				InvFileScanUtil.populateDefaultFileScanRules(
						InvFileScanUtil.getFileScanRulesConfFileJSONObject(), customerID);	
				new InvFileScanUtil().generateFileScanRulesClientDataJSONFile(customerID);
			}
			InventoryUtil invUtil = new InventoryUtil();
			// Runs inside the try, so it is skipped when an earlier step throws. It closes the
			// "FILE_SCAN_NOT" messages for users holding the Inventory_Read role, on both the
			// disable and the enable path.
			invUtil.closeMessagesForUsers(DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read"),(ArrayList) invUtil.getMessageDetails().get("FILE_SCAN_NOT"), customerID);
		}
		catch (Exception e)
		{
			SyMLogger.error(logger, sourceClass, "updateScheduleValues", "Exception while saving file schedule scan values", e);
			status = "failure";
			statusMessage = "Unable to save the given file schedule values";
		}
		retinfo.put("status", status);
		retinfo.put("statusMessage", statusMessage);
		return retinfo;
	}
	/**
	 * When a task ID is given, the schedule name comes from its database mapping; otherwise it
	 * comes from getScheduleNameForInvTechnician with the customer and login ID. Disabling
	 * switches the scheduler off and deletes the push-notification users of the inventory schedule
	 * module. Enabling resolves a missing task ID for the technician, updates the notification
	 * address and push users, and creates the schedule. It returns the resulting task ID as
	 * "taskID" and only then enables the scheduler.
	 */
	public Hashtable updateInventoryScanValues(DCUser dcUser, Long customerID, Map postScheduleData, Long taskID)
    {	
		Hashtable<String, Object> retinfo = new Hashtable<String, Object>();
        String status = "success";
        String statusMessage = "Successfully updated the given schedule values";
        try
        {					
		String workflowName= "InvScanTaskCallerTemplate";
        String workEngineId = "DesktopCentral";
        Long technicianID = dcUser.getLoginID();
        org.json.JSONObject postScheduleJSON = new org.json.JSONObject(postScheduleData);
        // Same contract as the file-scan path: "schedulerDisabled" must be present, and only the
        // text "true" (any case) disables.
        Boolean disableSched=Boolean.parseBoolean(postScheduleJSON.get("schedulerDisabled").toString());
        String scheduleName = taskID!=null ?getScheduleName(taskID) : InvUtil.getScheduleNameForInvTechnician(
                    97, customerID, technicianID);
        if(disableSched)
        {
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), scheduleName);
            DCPushNotificationUtil.getInstance().deletePushNotifyUsersByModuleName("InventorySchedulePushNotification");
            
        }
        else
        {   
        	 if(taskID==null){
        		    taskID = InventoryConfigurationUtil.getInstance().getTaskIDForTechnician("inventory_scheduled_scan",technicianID, customerID);
        	 }
        	 InvMailManager mailManager = new InvMailManager();
		     String notificationEmail = String.valueOf(postScheduleData.get("notificationEmail"));
		     // Three cases for the address: a real value is stored, an empty string removes the
		     // stored address, and the text "null" (key missing or value null) leaves it
		     // untouched.
		     if(!notificationEmail.equals("") && !notificationEmail.equals("null"))
		     {
		     mailManager.setEMailAddress(notificationEmail, "inventory-schedule", customerID, technicianID);
		     }
		     else if(notificationEmail.equals(""))
		     {
		     mailManager.removeEmailAddress("inventory-schedule", customerID, technicianID);		     
		     }	
        	 // A missing "pushNotifyUsers" list leaves the module's push users unchanged. A
        	 // present list, even an empty one, replaces them with its comma-joined values; for
        	 // example, ["3","9"] becomes "3,9".
        	 ArrayList pushNotifyUserArray = (ArrayList) postScheduleData.get("pushNotifyUsers");				   
        	 if(pushNotifyUserArray!=null)
        	 {
        		 DCPushNotificationUtil.getInstance().updatePushNotifyUsersByModuleName(StringUtils.join(pushNotifyUserArray.toArray(), ","),"InventorySchedulePushNotification");	    		 
        	 }
			
			// The task ID returned by createScheduleFromJson replaces the looked-up one; this is
			// the only place where "taskID" enters the response.
			taskID = ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(postScheduleJSON, String.valueOf(97), "inventory_scheduled_scan", scheduleName, workEngineId, workflowName,"com.adventnet.sym.server.inventory.InvScanTaskScheduler",null,notificationEmail,dcUser.getName(),customerID,taskID);
			retinfo.put("taskID", taskID);
			ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), scheduleName);
        }
    }
    catch (Exception e)
    {
        SyMLogger.error(logger, sourceClass, "updateScheduleValues", "Exception while saving schedule scan values", e);
        status = "failure";
        statusMessage = "Unable to save the given schedule values";
    }
	// Runs outside the try, so the "INV_SCAN_NOT_SCHEDULE" messages are closed whether or not the
	// save succeeded, and an exception here reaches the caller. Admins close them for users with
	// the All_Managed_Computer role, other users for those with Inventory_Write.
	InventoryUtil invUtil = new InventoryUtil();
	   
	   ArrayList userList ;
	   if(dcUser.isAdminUser()){
		   userList = DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer"); 
	   }else{ 
		   userList = DMUserHandler.getLoginIDsForAAARoleName("Inventory_Write");
	   }
	   invUtil.closeMessagesForUsers(userList,(ArrayList) invUtil.getMessageDetails().get("INV_SCAN_NOT_SCHEDULE"), customerID);
    retinfo.put("status", status);
    retinfo.put("statusMessage", statusMessage);
    return retinfo;
    }
	/**
	 * Reports, as the text "true" or "false", whether a task is linked to the scheduler name
	 * derived from scan type, user and customer.
	 */
	public Hashtable isConfigured(String scanType, DCUser dcUser, Long customerID){
		Hashtable schedulerProps = new Hashtable<String, String>();
        Long technicianID = dcUser.getLoginID();
        boolean isAdmin = (dcUser.isAdminUser() || DMUserHandler.isUserManagingAllComputers(dcUser.getLoginID()));
        boolean isSchedulerMapped = isScheduleMappedToUser(getScheduleName(scanType, technicianID, isAdmin, customerID));
		schedulerProps.put("status", Boolean.toString(isSchedulerMapped));
		return schedulerProps;
	}
	 /**
	  * Selects the task IDs linked to the scheduler with this name; one row or more means mapped.
	  * A DataAccessException is logged and answered with false, the same answer as no mapping.
	  */
	 public boolean isScheduleMappedToUser(String schedulerName)
	    {
        boolean schedulerMappedToUser = false;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("SchedulerClasses"));
        selectQuery.addSelectColumn(Column.getColumn("ScheduledTaskDetails", "TASK_ID"));
        Join join = new Join("SchedulerClasses", "ScheduledTaskDetails", new String[] { "SCHEDULER_CLASS_ID" }, new String[] { "SCHEDULER_CLASS_ID" }, 2);
        selectQuery.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("SchedulerClasses", "SCHEDULER_NAME"), schedulerName, 0);
        selectQuery.setCriteria(criteria);
        DataObject dObj = null;
        try
        {
            dObj = DataAccess.get(selectQuery);
            if(dObj != null && !dObj.isEmpty())
            {
                schedulerMappedToUser = true;
            }
        }
        catch(DataAccessException e)
        {
        	 SyMLogger.error(logger, sourceClass, "isScheduleMappedToUser", "Exception Occurred while checking user mapping for a given schedule", e);
        }
        return schedulerMappedToUser;
	    }
	 	/**
	 	 * Derives the scheduler name the same way as isConfigured and enables that scheduler.
	 	 * Nothing is caught, so errors from the scheduler API propagate, and the response reports
	 	 * "success" whenever the method returns.
	 	 */
	 	public Hashtable enableSchedule(String scanType, DCUser dcUser, Long customerID){
		 Hashtable<String, String> retinfo = new Hashtable<String, String>();
		 String status = "success";
		 JSONObject logData=new JSONObject();
		 logData.put("Customer_ID",customerID);
		 logData.put("User_Name", dcUser.getName());
		 logData.put("Scan_Type", scanType);
		 boolean isAdmin = (dcUser.isAdminUser() || DMUserHandler.isUserManagingAllComputers(dcUser.getLoginID())) ? true : false;
		 String scheduleName = getScheduleName(scanType, dcUser.getLoginID(), isAdmin, customerID);		
		 ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), scheduleName);
		 retinfo.put("status", status);
		 logData.put("status", status);
		 SecurityOneLineLogger.log("Inventory", "Enable_Schedule_Scan", logData, Level.INFO);
		 return retinfo;
	}
	/**
	 * Task-ID variant: resolves the name through the task's database mapping. A
	 * DataAccessException turns the response status into "failure".
	 */
	public Hashtable enableSchedule(Long taskID)
	{
		Hashtable<String, String> retinfo = new Hashtable<String, String>();
		String status = "success";
		JSONObject logData=new JSONObject();
		logData.put("Task_ID", taskID);
		try
		{
			ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), getScheduleName(taskID));			
		}
		catch (DataAccessException e)
		{
			SyMLogger.error(logger, sourceClass, "enableSchedule", "Exception while updating the status of schedule", e);
			status = "failure";
		}
		logData.put("status", "success");
		SecurityOneLineLogger.log("Inventory", "Enable_Schedule_Scan", logData, Level.INFO);
		retinfo.put("status", status);
		return retinfo;
	}
	 /**
	  * Counterpart of enableSchedule for the derived name, switching the scheduler off; the
	  * response is "success" whenever the method returns.
	  */
	 public Hashtable disableSchedule(String scanType, DCUser dcUser, Long customerID){
		 Hashtable<String, String> retinfo = new Hashtable<String, String>();
		 JSONObject logData=new JSONObject();
		 logData.put("Customer_ID",customerID);
		 logData.put("User_Name", dcUser.getName());
		 logData.put("Scan_Type", scanType);
		 boolean isAdmin = (dcUser.isAdminUser() || DMUserHandler.isUserManagingAllComputers(dcUser.getLoginID())) ? true : false;
		 String scheduleName = getScheduleName(scanType, dcUser.getLoginID(), isAdmin, customerID);
		 ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(),scheduleName);
		 retinfo.put("status", "success");
		 logData.put("status", "success");
		 SecurityOneLineLogger.log("Inventory", "Disable_Schedule_Scan", logData, Level.INFO);
		 return retinfo;
	}
	 /**
	  * Task-ID variant of disabling; a DataAccessException from the name lookup makes the response
	  * status "failure".
	  */
	 public Hashtable disableSchedule(Long taskID, HttpServletRequest request){
		Hashtable<String, String> retinfo = new Hashtable<String, String>();
		String status = "success";
		JSONObject logData=new JSONObject();
		logData.put("Task_ID", taskID);
		try
		{
			ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), getScheduleName(taskID));
		}
		catch (DataAccessException e)
		{
			SyMLogger.error(logger, sourceClass, "enableSchedule", "Exception while updating the status of schedule", e);
			status = "failure";
		}
		retinfo.put("status", status);
		logData.put("status", "success");
		SecurityOneLineLogger.log("Inventory", "Disable_Schedule_Scan", logData, Level.INFO);
		return retinfo;
	}
	/**
	 * Joins SchedulerClasses to ScheduledTaskDetails on SCHEDULER_CLASS_ID, and that to
	 * TaskDetails on TASK_ID, filtered by the task ID. It reads SCHEDULER_NAME from the first
	 * SchedulerClasses row. With no matching rows it returns "--" rather than null, and callers
	 * pass that text on to the scheduler API. Lookup errors propagate as DataAccessException,
	 * which each caller in this class catches.
	 */
	public String getScheduleName(Long taskID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SchedulerClasses"));
        selectQuery.addJoin(new Join("SchedulerClasses", "ScheduledTaskDetails", new String[] { "SCHEDULER_CLASS_ID" },
                    new String[] { "SCHEDULER_CLASS_ID" }, 2));
        selectQuery.addJoin(new Join("ScheduledTaskDetails", "TaskDetails", new String[] { "TASK_ID" }, new String[] {
					"TASK_ID" }, 2));
        // Selects all columns so that the SchedulerClasses row, with its SCHEDULER_NAME, is
        // present in the returned DataObject.
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, 0));
		DataObject dataObject = DataAccess.get(selectQuery);
		if (dataObject == null || dataObject.isEmpty()) {
			return "--";
		}
		Row scheduleRow = dataObject.getRow("SchedulerClasses");
		String scheduleName = scheduleRow.get("SCHEDULER_NAME").toString();
		return scheduleName;
    }
	/**
	 * Picks the task name from the scan type the same way as updateScheduleValues. MSP setups look
	 * the task up per technician and customer; other setups look it up per technician only,
	 * ignoring customerID. When no task exists nothing is removed, and the response reports
	 * "success" in either case.
	 */
	public Hashtable deleteSchedule(String scantype, Long technicianID, Long customerID){
		Hashtable<String, String> retinfo = new Hashtable<String, String>();
		JSONObject logData=new JSONObject();
		logData.put("Customer_ID", customerID);
		logData.put("Tech_IDs", technicianID);
		logData.put("Scan_Type", scantype);
		String taskName = (scantype!=null && !scantype.equalsIgnoreCase("inventoryscan"))? "inventory_scheduled_file_scan" :"inventory_scheduled_scan" ; 
		Long taskID;
		if(CustomerInfoUtil.getInstance().isMSP()){
			  taskID = InventoryConfigurationUtil.getInstance().getTaskIDForTechnician(taskName, technicianID, customerID);
		}else{
			  taskID = InventoryConfigurationUtil.getInstance().getTaskIDForTechnician(taskName, technicianID);
		}
		if(taskID!=null){
			   InventoryConfigurationUtil.getInstance().removeScheduleDetails(taskID,true);
		}		
		retinfo.put("status", "success");
		logData.put("status", "success");
		SecurityOneLineLogger.log("Inventory", "Delete_Schedule_Scan", logData, Level.INFO);
		return retinfo;
	}
	/**
	 * Removes the schedule details of the given task directly, without checking that the task
	 * exists; the response is "success" whenever no exception escapes.
	 */
	public Hashtable deleteSchedule(Long taskID){
		Hashtable<String, String> retinfo = new Hashtable<String, String>();
		JSONObject logData=new JSONObject();
		logData.put("Task_ID", taskID);
		InventoryConfigurationUtil.getInstance().removeScheduleDetails(taskID,true);
		retinfo.put("status", "success");
		logData.put("status", "success");
		SecurityOneLineLogger.log("Inventory", "Delete_Schedule_Scan", logData, Level.INFO);
		return retinfo;	
	} 

    /**
     * Builds the scheduler name: customer-wide names use one underscore before the customer ID,
     * and technician names use double underscores between prefix, customer and technician. For
     * scan type "filescan", customer 3 and technician 7, a non-admin gets
     * "InvTechFileScanTaskScheduler__3__7" and an admin gets "InvFileScanTaskScheduler_3". A null
     * or "inventoryscan" type gives "InvTechScanTaskScheduler__3__7" or "InvScanTaskScheduler_3".
     * The format has to stay in step with the names the schedules are stored under.
     */
    private String getScheduleName(String scanType, Long technicianID, boolean isAdmin, Long customerID) {
        String schedulerName = ((scanType!=null && !scanType.equalsIgnoreCase("inventoryscan"))? "InvFileScanTaskScheduler_" : "InvScanTaskScheduler_") + customerID;
        if (!isAdmin) {
        	schedulerName = ((scanType!=null && !scanType.equalsIgnoreCase("inventoryscan"))? "InvTechFileScanTaskScheduler__" : "InvTechScanTaskScheduler__") + customerID +"__"+ technicianID;
        }
        return schedulerName;
    }
    /**
     * Returns the scheduled audit (job) ID stored for the customer, but only if taskID belongs to
     * a task named "inventory_scheduled_scan". A task ID of 0 returns only an error entry.
     * Otherwise the defaults (taskID 0, jobID 0, "JobID Not Generated") stay unless both the task
     * check and the InvParams lookup succeed. The job ID is tied to the customer parameter, not to
     * the given task.
     */
    public Hashtable getScheduleScanJobID(Long taskID, Long customerID )
    {
    	Hashtable jobIDTable=new Hashtable();
    	
		if(taskID == 0)
    	{
    		jobIDTable.put("error", "Please provide valid TaskID");
    		return jobIDTable;
    	}
		
		jobIDTable.put("taskID", 0L);
		jobIDTable.put("jobID", 0L);
    	jobIDTable.put("jobIDStatus", "JobID Not Generated");		
			
    	//Verify TaskID
		
		SelectQuery taskIDQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
		Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), "inventory_scheduled_scan", 0,Boolean.FALSE);
		criteria = criteria.and(new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, 0));
		taskIDQuery.setCriteria(criteria);
		taskIDQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASK_ID"));
		//verify TaskId ends here
			
		try 
		{
			final DataObject taskDO = DataAccess.get(taskIDQuery);
			if(!taskDO.isEmpty())
			{
				// The parameter name carries the customer ID; for example, customer 4 reads
				// "SCHEDULED_AUDIT_ID_4". Its PARAM_VALUE text is parsed as a Long, and a
				// non-numeric value throws NumberFormatException, which is not caught here.
				Criteria criteria1 = new Criteria(Column.getColumn("InvParams", "PARAM_NAME"),"SCHEDULED_AUDIT_ID_" +customerID, 0,Boolean.FALSE);	

				DataObject invParamDO = DataAccess.get("InvParams", criteria1);

				if ( invParamDO != null && !invParamDO.isEmpty() ) 
				{
										
					Row jobIdRow = invParamDO.getRow("InvParams");
					if ( jobIdRow != null ) 
					{
						jobIDTable.put("taskID", taskID);
						jobIDTable.put("jobID", Long.valueOf(String.valueOf(jobIdRow.get(("PARAM_VALUE")))));
						jobIDTable.put("jobIDStatus", "JobID Generated");
					}
				}
			}
		} catch (final DataAccessException e) {
			SyMLogger.error(logger, sourceClass, "getScheduleScanJobID", "Exception while getting scheduled scan jobID values ", e);
		}
		return jobIDTable;			
	}
	
	 
    /**
     * Counts the computers of one audit job by scan status, then adds the job's completion flag. A
     * job ID of 0 returns only an error entry. Counts default to 0 and the completion status to
     * "Unknown", so a job with no rows still returns a full table.
     */
    public Hashtable getScheduleJobSummary(Long jobID )
	{
		Hashtable jobSummary=new Hashtable();		

		if(jobID == 0)
    	{
    		jobSummary.put("error", "Please provide valid JobID");
    		return jobSummary;
    	}
    	
		jobSummary.put("succeededCount", 0L);
		jobSummary.put("failedCount", 0L);
		jobSummary.put("pendingCount", 0L);
		jobSummary.put("completionStatus", "Unknown");
		
		Connection connection = null;
		// Groups the audit's InvAuditToComputerRel rows by SCAN_STATUS and counts RESOURCE_ID per
		// group under the alias COMPUTER_COUNT, giving one result row per distinct status.
		SelectQuery jobSummaryQuery = new SelectQueryImpl(Table.getTable("InvAuditToComputerRel"));
		jobSummaryQuery.setCriteria(new Criteria(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"), jobID, 0));
		
		List groupByColumns = new ArrayList();
		groupByColumns.add(Column.getColumn("InvAuditToComputerRel", "SCAN_STATUS"));
		GroupByClause groupByClause = new GroupByClause(groupByColumns);
		Column computerCountColumn = new Column("InvAuditToComputerRel", "RESOURCE_ID").count();
		computerCountColumn.setColumnAlias("COMPUTER_COUNT");
		
		jobSummaryQuery.addSelectColumn(Column.getColumn("InvAuditToComputerRel", "SCAN_STATUS", "SCAN_STATUS"));
		jobSummaryQuery.addSelectColumn(computerCountColumn);
		jobSummaryQuery.setGroupByClause(groupByClause);

		try
		{
			// The query runs on a raw connection from RelationalAPI. The finally block closes it
			// on every path, including after an SQL or query construction error.
			connection = RelationalAPI.getInstance().getConnection();	    
			DataSet dataSet = RelationalAPI.getInstance().executeQuery(jobSummaryQuery,connection);
			while(dataSet.next())
			{
				String scanStatus = String.valueOf(dataSet.getValue("SCAN_STATUS"));					
				Long computerCount = Long.valueOf(String.valueOf(dataSet.getValue("COMPUTER_COUNT")));

				// Status text "-1" is stored as the pending count, "0" as the failed count, and
				// any other status value under succeededCount. For status -1 with 4 computers and
				// status 0 with 2, the table holds pendingCount 4 and failedCount 2.
				jobSummary.put("-1".equalsIgnoreCase(scanStatus) ? "pendingCount" : ("0".equalsIgnoreCase(scanStatus) ? "failedCount" : "succeededCount"), computerCount);
			}
					
		} 
		catch (SQLException e) 
		{
				SyMLogger.error(logger, sourceClass, "getScheduleJobSummary", "Exception while getting scheduled scan job summary ", e);
		}
		catch (QueryConstructionException e) 
		{
			SyMLogger.error(logger, sourceClass, "getScheduleJobSummary", "Exception while getting scheduled scan job summary ", e);
		}
		finally
		{
			 try
			 {
				 if(connection!=null)
					 connection.close();
			 }
			 catch(SQLException e)
			 {
					SyMLogger.error(logger, sourceClass, "getScheduleJobSummary", "Exception while closing connection ", e);
			 }
		}
		
		//Completion Status
		
		try
		{
			// Completion comes from AUDIT_COMPLETION_STATUS of the InvAuditEntry row; without such
			// a row, "Unknown" remains. This lookup runs even when the count query failed.
			DataObject dataObject = DataAccess.get("InvAuditEntry", new Criteria(Column.getColumn("InvAuditEntry", "AUDIT_ID"), jobID, 0));
			if(!dataObject.isEmpty())
			{
				Row auditRow = dataObject.getRow("InvAuditEntry");
				jobSummary.put("completionStatus", ((Boolean)auditRow.get("AUDIT_COMPLETION_STATUS"))?"Completed":"Not Completed");				
			}		
		}
		catch(DataAccessException e)
		{
			SyMLogger.error(logger, sourceClass, "getScheduleJobSummary", "Exception while getting scheduled scan job status ", e);
		}
		
		return jobSummary;		
	}
	
    /**
     * A task ID of 0 means the schedule is derived from user, scan type and customer; any other
     * value resolves it through the task mapping. The scheduler API stores the schedule as a JSON
     * object in the request attribute "schedulerObj", which is read back and flattened into the
     * response. Any exception is logged, and the entries collected until then are returned.
     */
    public Hashtable getScheduleScanInfo(String scanType,DCUser dcUser, Long customerID,Long taskID,HttpServletRequest request){
    	Hashtable scheduledScanHash = new Hashtable();

    	try{
    		
	    String scheduleName = "--";
        if(taskID == 0)
	    {    	
        	boolean isAdmin = (dcUser.isAdminUser() || DMUserHandler.isUserManagingAllComputers(dcUser.getLoginID())) ? true : false;
            scheduleName = getScheduleName(scanType,dcUser.getLoginID(), isAdmin, customerID);
	     }
        else
         scheduleName = getScheduleName(taskID);
        
        
        boolean ismodify = false;
        boolean deletable = true;
        	
        // The schedule's disabled flag is handed to setScheduledValuesInJson together with fixed
        // modify and delete flags. The request has to be the live servlet request, because the
        // result arrives through its attributes.
        boolean isCallerScheduler = (Boolean) ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(scheduleName);
        ApiFactoryProvider.getSchedulerAPI().setScheduledValuesInJson(scheduleName,request, ismodify, deletable, isCallerScheduler, true);
        org.json.JSONObject postScheduleJSON = (org.json.JSONObject)request.getAttribute("schedulerObj");
        // An empty JSON object means no schedule exists under the name, and only a status message
        // is returned.
        if(postScheduleJSON.length()==0)
        {
        	 scheduledScanHash.put("status", "Schedule has not been configured.");
        }
        else
        {
	        // Boolean fields are cast to Boolean and returned as text; time fields go through
	        // toString. A missing key makes get throw and ends the method with a partial table.
	        scheduledScanHash.put("isOnceScheduleReq", Boolean.toString((Boolean) postScheduleJSON.get("isOnceScheduleReq")));
	        scheduledScanHash.put("nextRunTime", postScheduleJSON.get("nextRunTime").toString());
	        scheduledScanHash.put("scheduleType", postScheduleJSON.get("scheduleType").toString());
	        scheduledScanHash.put("removeScheduleReq", Boolean.toString((Boolean) postScheduleJSON.get("removeScheduleReq")));
	        scheduledScanHash.put("startTime", postScheduleJSON.get("startTimeText").toString());
	        scheduledScanHash.put("schedulerDisabled", Boolean.toString((Boolean) postScheduleJSON.get("schedulerDisabled")));	        
            scheduledScanHash.put("taskTimeZone", postScheduleJSON.get("taskTimeZone").toString());	        
	        // Notification e-mail and push users are read only for inventory scans. A failure
	        // there is logged, and the schedule-type fields below are still filled.
	        if(scanType==null || "inventoryscan".equalsIgnoreCase(scanType))
		    	{
		    	try 
			    		{	
							InvMailManager mailManager = new InvMailManager();
							String notificationEmail = mailManager.getEMailAddress("inventory-schedule", customerID, dcUser.getLoginID());
							String pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("InventorySchedulePushNotification");						   
							scheduledScanHash.put("pushNotifyUsers", getPushNotifyUsersList(pushNotifyUsers, customerID));							
							scheduledScanHash.put("notificationEmail", notificationEmail == null ? "" : notificationEmail);
						} 
		    	catch (Exception e) 
			    		{
								SyMLogger.error(logger, sourceClass, "getScheduleScanInfo", "Exception while getting email ", e);
					    }
		    }
	        
	        // Each schedule type adds its own fields, and any other type returns only the common
	        // ones. Weekly days and monthly months are split on commas into String arrays; for
	        // example, "1,3,5" becomes {"1","3","5"}.
	        String scheduleType = postScheduleJSON.get("scheduleType").toString();
	        if ("daily".equalsIgnoreCase(scheduleType)) {
	        	scheduledScanHash.put("dailyIntervalType", postScheduleJSON.get("dailyIntervalType").toString());
	        	scheduledScanHash.put("dailyTime", postScheduleJSON.get("dailyTime").toString());     	
	        } else if ("weekly".equalsIgnoreCase(scheduleType)) {
	        	scheduledScanHash.put("weeklyTime", postScheduleJSON.get("weeklyTime").toString());
	        	String daysOfWeek [] = postScheduleJSON.get("daysOfWeek").toString().split(",");
	        	scheduledScanHash.put("daysOfWeek", daysOfWeek);
	        } else if ("monthly".equalsIgnoreCase(scheduleType)) {
	        	scheduledScanHash.put("monthlyPerform", postScheduleJSON.get("monthlyPerform").toString());
	        	String monthsList [] = postScheduleJSON.get("monthsList").toString().split(",");
	        	scheduledScanHash.put("monthsList", monthsList);
	        	scheduledScanHash.put("monthlyTime", postScheduleJSON.get("monthlyTime").toString());
	        	// A monthlyPerform of "weekday" (any case) adds the week number and weekday; any
	        	// other value adds the day of the month.
	        	if("weekday".equalsIgnoreCase(postScheduleJSON.get("monthlyPerform").toString())) 
	        	{
	        		scheduledScanHash.put("monthlyWeekNum", postScheduleJSON.get("monthlyWeekNum").toString());
	        		scheduledScanHash.put("monthlyWeekDay", postScheduleJSON.get("monthlyWeekDay").toString());
	        	} else {
	        		scheduledScanHash.put("monthlyDay", postScheduleJSON.get("monthlyDay").toString());
	        	}
	        }
	        // With no task ID given, it is looked up as in deleteSchedule: per technician and
	        // customer on MSP setups, per technician otherwise. A given task ID is echoed back.
	        if(taskID == 0)
	        {	
	        	String taskName = (scanType!=null && !scanType.equalsIgnoreCase("inventoryscan"))? "inventory_scheduled_file_scan" :"inventory_scheduled_scan"; 
	        	if(CustomerInfoUtil.getInstance().isMSP()){
	        		taskID = InventoryConfigurationUtil.getInstance().getTaskIDForTechnician(taskName,dcUser.getLoginID(), customerID);
	    		}else{
	    			taskID = InventoryConfigurationUtil.getInstance().getTaskIDForTechnician(taskName,dcUser.getLoginID());
	    		}
	        	scheduledScanHash.put("taskID", taskID);
	        }
	        else
 	        {
	        	scheduledScanHash.put("taskID", taskID);
 	        }
        }
    	}
    	catch(Exception e){
    		SyMLogger.error(logger, sourceClass, "getScheduleScanInfo", "Exception while getting scheduled scan values ", e);	
    	}	
        return scheduledScanHash;
    }
    /**
     * Returns the subset of the candidate users from PushNotificationUtil whose "userID" appears
     * in the comma-separated text. Matching uses List.contains, so an ID matches only if it is a
     * String equal to a split token. Tokens are not trimmed, so "4, 7" yields "4" and " 7". Null
     * or empty input returns an empty list, and errors are logged with the list returned as
     * collected so far.
     */
    public List<Hashtable> getPushNotifyUsersList(String pushNotifyUsers, Long customerID )
    {
    	List<Hashtable> usersToBeNotified = new ArrayList<Hashtable>();
    	try
    	{
	    	if(pushNotifyUsers != null && !pushNotifyUsers.equalsIgnoreCase(""))
	    	{
		    	List<String> pushNotifyUsersList = Arrays.asList(pushNotifyUsers.split(","));
		    	PushNotificationUtil pushNotificationUtil = new PushNotificationUtil();
		    	List<Hashtable> usersList = pushNotificationUtil.getPushNotifyUsersList(3,customerID);
		    	if(usersList.size() > 0)
		    	{
		    		for(int i=0; i < usersList.size();i++)
		    		{
		    			Hashtable user = usersList.get(i);
		    			if(pushNotifyUsersList.contains(user.get("userID")))
		    			{
		    				usersToBeNotified.add(user);
		    			}
		    		}
		    	}
	    	}
    	} 
    	catch(Exception e) {
    		SyMLogger.error(logger, sourceClass, "getPushNotifyUsersList", "Exception while getting push notify users list", e);
    	}
    	return usersToBeNotified;
    }

	/**
	 * MSP setups read the global HOME_PAGE_SUMMARY_GEN_IN_PROGRESS parameter, other setups the
	 * technician's own. Only the exact text "true" counts; null or any other value, including
	 * "TRUE", gives false.
	 */
	public  boolean  isSummaryGenerationInProgress(boolean isAMSP, Long technicianID){
		boolean result = false;
		String returnVal="";

		if(isAMSP){
			returnVal = InvDBUtil.getInvParameter("HOME_PAGE_SUMMARY_GEN_IN_PROGRESS");
		}
		else{			
			returnVal = InvDBUtil.getInvParameter(technicianID,"HOME_PAGE_SUMMARY_GEN_IN_PROGRESS");
		}

		if (returnVal!= null && "true".equals(returnVal)){
			result = true;
		}
		else{
			result = false;
		}
		return result;
	}

	/**
	 * Builds the alert screen data in two stages. First, constructJSON maps each alert key of each
	 * category to its old alert type ID and EMAIL_ALERT flag, and the threshold setters add
	 * percentages and day counts. Then convertAlertIdsToEventIDs replaces each ID with its event
	 * code and resets "enabled" from the alerts-enabled event list. It also fills the e-mail and
	 * SMS subscription lists used to look up the notification address, user and phone number. The
	 * mail server message is shown or hidden afterwards.
	 */
	public Hashtable getConfigureAlerts(DCUser dcUser, Long customerID){
		Hashtable alertProps = new Hashtable();
		TemplatesUtil templatesUtil = new TemplatesUtil();
		// Only rows of this customer and login ID are read; constructJSON and the later lookups
		// search within this one DataObject.
		Criteria crit = new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "CUSTOMER_ID"), customerID, 0).and(new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "TECH_ID"), dcUser.getLoginID(), 0)) ;
		try {				
			DataObject dataObject = DataAccess.get("CustomerTechAlertTypeRel", crit);

			Hashtable hardwareProps = new Hashtable();
			hardwareProps.put("added", constructJSON(getHardwareAddList(), dataObject));
			hardwareProps.put("removed", constructJSON(getHardwareRemoveList(), dataObject));		
			alertProps.put("hardware", hardwareProps);

			Hashtable softwareProps = new Hashtable();
			softwareProps.put("added", constructJSON(getSoftwareAddList(), dataObject));
			softwareProps.put("removed", constructJSON(getSoftwareRemoveList(), dataObject));		
			alertProps.put("software", softwareProps);

			Hashtable licenseProps = constructJSON(getLicenseList(), dataObject);				
			// Thresholds are written into the same inner tables that the conversion later reuses,
			// so "licensePercent", "expiryAlertDays", "warningAlertDays" and "Warning_Alert_ID"
			// survive into the result.
			licenseProps = setLicensePercent(licenseProps, "licenseUsageLimit", customerID);
			licenseProps = setLicenseExpiryDays(licenseProps, "licenseExpiry", customerID, dcUser.getLoginID());
			alertProps.put("license", licenseProps);

			// setDiskSpacePercent reads the entry's alertID, so it must run before the conversion
			// replaces the old ID: for logicalDiskFreeSpace it passes 67, not 1011.
			Hashtable diskSpaceProps = constructJSON(getDiskSpaceList(), dataObject);				
			diskSpaceProps = setDiskSpacePercent(diskSpaceProps, "logicalDiskFreeSpace", customerID);
			diskSpaceProps = setDiskSpacePercent(diskSpaceProps, "hardDiskFreeSpace", customerID);				
			alertProps.put("diskSpace", diskSpaceProps);

			Hashtable certificateProps = constructJSON(getCertificateList(), dataObject);				
			certificateProps = setCertificateExpiryDays(certificateProps, "certificateExpiry", customerID, dcUser.getLoginID());
			alertProps.put("certificate", certificateProps);

			//Add Notification Details
			DataObject eventTemplateDO = templatesUtil.getEventDO(dcUser.getUserID(), customerID);						
			// These lists start empty and are filled by convertAlertIdsToEventIDs with the event
			// IDs that have e-mail or SMS template rows, across all categories.
			List emailIdSubsribedEventList = new ArrayList();
			List smsSubscribedEventList = new ArrayList();
			ArrayList alertsEnabledList = templatesUtil.getAlertsEnabledEventList(customerID, dcUser.getUserID());

			alertProps = convertAlertIdsToEventIDs(alertProps, eventTemplateDO, emailIdSubsribedEventList, smsSubscribedEventList, alertsEnabledList);

			// The notification e-mail is left out of the response when isInvHTRIntegrationMode
			// returns true.
			if(!SolutionUtil.getInstance().isInvHTRIntegrationMode()) {
				String notificationEmail = templatesUtil.getEmailAddressForEvent(customerID, dcUser.getUserID(),emailIdSubsribedEventList);
				alertProps.put("notificationEmail", notificationEmail);
			}

			alertProps.put("notificationUser", templatesUtil.getSMSUserIDForEvent(customerID,dcUser.getUserID(),smsSubscribedEventList));
			alertProps.put("notificationPhoneNo", templatesUtil.getPhoneNoForEvent(customerID,dcUser.getUserID(),smsSubscribedEventList));

			//Add Configuration Status Details.
			Long userID = dcUser.getUserID();
			// Each entry is whatever isTemplateConfigured returns for the named template;
			// isAlertsConfigured expects these values to be tables with a "status" entry.
			Hashtable configureStatus = new Hashtable();
			configureStatus.put("hardwareAdded", templatesUtil.isTemplateConfigured("Hardware Added", userID, customerID));
			configureStatus.put("hardwareRemoved", templatesUtil.isTemplateConfigured("Hardware Removed", userID, customerID));
			configureStatus.put("allSoftwareAdded", templatesUtil.isTemplateConfigured("Software Installation", userID, customerID));
			configureStatus.put("commercialSoftwareAdded", templatesUtil.isTemplateConfigured("Commercial Software Installation", userID, customerID));
			configureStatus.put("prohibitedSoftwareAdded", templatesUtil.isTemplateConfigured("Prohibited Software Installation", userID, customerID));
			configureStatus.put("allSoftwareRemoved", templatesUtil.isTemplateConfigured("Software Uninstallation", userID, customerID));
			configureStatus.put("commercialSoftwareRemoved", templatesUtil.isTemplateConfigured("Commercial Software Uninstallation", userID, customerID));
			configureStatus.put("licenseUsageLimit", templatesUtil.isTemplateConfigured("Software license usage alert", userID, customerID));
			configureStatus.put("licenseUsedAfterExpiry", templatesUtil.isTemplateConfigured("License expired software detected alert", userID, customerID));
			configureStatus.put("underLicense", templatesUtil.isTemplateConfigured("Under licensed software", userID, customerID));
			configureStatus.put("certificateExpiry", templatesUtil.isTemplateConfigured("Certificate to be expired", userID, customerID));
			configureStatus.put("logicalDiskFreeSpace", templatesUtil.isTemplateConfigured("Individual Disk free space alert", userID, customerID));
			configureStatus.put("hardDiskFreeSpace", templatesUtil.isTemplateConfigured("Overall free space alert", userID, customerID));
			configureStatus.put("licenseExpiryInfo", templatesUtil.isTemplateConfigured("License to be expired information", userID, customerID));
			configureStatus.put("licenseExpiryWarning", templatesUtil.isTemplateConfigured("License to be expired warning", userID, customerID));
			alertProps.put("configureStatus", configureStatus);

		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, "getConfigureAlerts", "Exception while getting configure alerts...", e);
		}
		catch(Exception e){
			SyMLogger.error(logger, sourceClass, "getConfigureAlerts", "Exception while getting configure alerts...", e);
		}

		// Runs after the try, so the mail-server message state is updated even when reading the
		// alerts failed; calls through isAlertsConfigured update it too.
		boolean isMailserverConfigured = ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
		if(!isMailserverConfigured){
			MessageProvider.getInstance().unhideMessage("MAIL_SERVER_NOT_CONFIGURED");
		}
		else{
			MessageProvider.getInstance().hideMessage("MAIL_SERVER_NOT_CONFIGURED");
		}
		return alertProps;
	}

	/**
	 * Rebuilds the full alert data and returns true when at least one entry of "configureStatus"
	 * has a "status" whose text is "true" (any case); with none, it returns false.
	 */
	public boolean isAlertsConfigured(DCUser dcUser, Long customerID){
		Hashtable hash = (Hashtable)getConfigureAlerts(dcUser, customerID).get("configureStatus");
		boolean alertsConfigured = Boolean.FALSE;
		Set<String>  keys =  hash.keySet();
		for (String key: keys) {
			Hashtable checkHash = (Hashtable)hash.get(key);					
			if(checkHash.containsKey("status") && "true".equalsIgnoreCase(checkHash.get("status").toString())){
				alertsConfigured = Boolean.TRUE;
			}		
		}
		return alertsConfigured;
	}

	/**
	 * Returns new outer tables for hardware, software, license, certificate and disk space. The
	 * inner per-alert tables are the same objects as in the input and are changed in place. The
	 * key sets of each old and new list must match, because every key of a new list is looked up
	 * in the input and a missing one throws.
	 */
	public Hashtable convertAlertIdsToEventIDs(Hashtable inputHashTable, DataObject eventDO, List emailIdSubsribedEventList, List smsSubscribedEventList, ArrayList alertsEnabledList) throws DataAccessException {
		Hashtable outputHashTable = new Hashtable();
		Hashtable hardwareTable = new Hashtable();

		Hashtable inputHardwareTable = (Hashtable)inputHashTable.get("hardware");
		hardwareTable.put("added", constructHashTable((Hashtable)inputHardwareTable.get("added"), getHardwareAddNewList(), emailIdSubsribedEventList, smsSubscribedEventList, eventDO, alertsEnabledList)); 
		hardwareTable.put("removed", constructHashTable((Hashtable)inputHardwareTable.get("removed"), getHardwareRemoveNewList(), emailIdSubsribedEventList, smsSubscribedEventList, eventDO, alertsEnabledList));
		outputHashTable.put("hardware", hardwareTable);

		Hashtable softwareTable = new Hashtable();
		Hashtable inputSoftwareTable = (Hashtable)inputHashTable.get("software");
		softwareTable.put("added", constructHashTable((Hashtable)inputSoftwareTable.get("added"), getSoftwareAddNewList(), emailIdSubsribedEventList, smsSubscribedEventList, eventDO, alertsEnabledList)); 
		softwareTable.put("removed", constructHashTable((Hashtable)inputSoftwareTable.get("removed"), getSoftwareRemoveNewList(), emailIdSubsribedEventList, smsSubscribedEventList, eventDO, alertsEnabledList));
		outputHashTable.put("software", softwareTable);

		outputHashTable.put("license", constructHashTable((Hashtable)inputHashTable.get("license"), getLicenseNewList(), emailIdSubsribedEventList, smsSubscribedEventList, eventDO, alertsEnabledList));
		outputHashTable.put("certificate", constructHashTable((Hashtable)inputHashTable.get("certificate"), getCertificateNewList(), emailIdSubsribedEventList, smsSubscribedEventList, eventDO, alertsEnabledList));
		outputHashTable.put("diskSpace", constructHashTable((Hashtable)inputHashTable.get("diskSpace"), getDiskSpaceNewList(), emailIdSubsribedEventList, smsSubscribedEventList, eventDO, alertsEnabledList));

		return outputHashTable;		
	}	

	/**
	 * For each key of the new list, takes the input entry and sets "alertID" to its event code. It
	 * sets "enabled" to whether that code is in alertsEnabledList, which replaces the EMAIL_ALERT
	 * flag read earlier. It then resolves the event ID for the code and looks in the event
	 * DataObject for EventToTemplateRel rows of that event with the EMAIL and with the SMS medium.
	 * For each row found, it adds the event ID to the matching list. Both lists are shared with
	 * the caller and keep growing across categories.
	 */
	private Hashtable constructHashTable(Hashtable inputObj,Hashtable eventList, List emailIdSubscribedEventList,	List smsSubscribedEventList, DataObject eventDO, ArrayList alertsEnabledList) throws DataAccessException {
		Hashtable newHashTable = new Hashtable();
		TemplatesUtil templatesUtil = new TemplatesUtil();
		Iterator eventItr =  eventList.keySet().iterator();
		while(eventItr.hasNext())
		{
			String key=(String)eventItr.next();
			Hashtable inputInnerObj = (Hashtable) inputObj.get(key);
			String alertName = (String)inputInnerObj.get("alertName");
			// The code is looked up by alertName, which constructJSON set equal to the key, so key
			// and name select the same entry.
			int eventCode=(Integer) eventList.get(alertName);
			inputInnerObj.put("alertID", eventCode);
			// The code is boxed as Long, so contains matches only list entries that are Long
			// values equal to it.
			inputInnerObj.put("enabled", alertsEnabledList.contains(new Long(eventCode)));
			newHashTable.put(alertName, inputInnerObj);

			Long eventID=templatesUtil.getEventIDForCode((long) eventCode);
			Criteria crit = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventID, 0);
			Criteria crit1 = crit.and(new Criteria(Column.getColumn("EventToTemplateRel", "MEDIUM_ID"), templatesUtil.getMediumIdByName("EMAIL"), 0));
			Row eventRow = eventDO.getRow("EventToTemplateRel",crit1);
			if(eventRow!=null)
				emailIdSubscribedEventList.add((long)eventID);				

			crit1 = crit.and(new Criteria(Column.getColumn("EventToTemplateRel", "MEDIUM_ID"), templatesUtil.getMediumIdByName("SMS"), 0));
			eventRow = eventDO.getRow("EventToTemplateRel",crit1);
			if(eventRow!=null)			
				smsSubscribedEventList.add((long)eventID);							
		}
		return newHashTable;
	}

	/**
	 * Puts the certificate alert days for the customer and technician into the entry under key; a
	 * result of -1 is replaced by the default of 30.
	 */
	public Hashtable setCertificateExpiryDays(Hashtable hashtable, String key, Long customerId,Long technicianID){
		Hashtable hashtable1 = (Hashtable)hashtable.get(key);
		int alertDays = InvAlertsUtil.getInstance().getCertificateAlertDays(customerId,technicianID,InvAlertConstants.CERTIFICATE_ALERT);
        if(alertDays==-1)
            alertDays=30;
		hashtable1.put("expiryAlertDays", alertDays);
		hashtable.put(key, hashtable1);
		return hashtable;	
	}

	/**
	 * Info days default to 30 when the map has no "licenseAlertInfoDays"; warning days are copied
	 * without a default. "Warning_Alert_ID" is set to 1062, the code that updateAddedRemovedEvents
	 * handles right after 1061, the licenseExpiry event code.
	 */
	public Hashtable setLicenseExpiryDays(Hashtable hashtable, String key, Long customerId,Long technicianID){
		Hashtable hashtable1 = (Hashtable)hashtable.get(key);
		HashMap licenseExpiryDays = InvAlertsUtil.getInstance().getLicenseAlertDays(customerId,technicianID,InvAlertConstants.LICENSE_ALERT);
		if(licenseExpiryDays.get("licenseAlertInfoDays")==null){
			hashtable1.put("expiryAlertDays", 30);
		}else{
			hashtable1.put("expiryAlertDays", (int)licenseExpiryDays.get("licenseAlertInfoDays"));
		}
		hashtable1.put("warningAlertDays", (int)licenseExpiryDays.get("licenseAlertWarningDays"));
		hashtable1.put("Warning_Alert_ID", 1062);
		hashtable.put(key, hashtable1);
		return hashtable;	
	}

	/**
	 * Looks up the percentage by the entry's current alertID, which at this point is the old type
	 * ID; -1 becomes the default of 10. For example, no stored value for alertID 66 gives a
	 * diskSpace of 10.
	 */
	private Hashtable setDiskSpacePercent(Hashtable hashtable, String key, Long customerId){
		Hashtable hashtable1 = (Hashtable)hashtable.get(key);
		int diskSize = InvAlertsUtil.getInstance().getDiskSpaceAlertPercent(customerId,Long.parseLong(hashtable1.get("alertID").toString()));
		if(diskSize==-1)
		{
			diskSize=10;
		}
		hashtable1.put("diskSpace", diskSize);
		hashtable.put(key, hashtable1);
		return hashtable;	
	}

	/**
	 * Reads the customer's over-license percentage; -1 becomes the default of 75, stored as
	 * "licensePercent".
	 */
	public Hashtable setLicensePercent(Hashtable hashtable, String key, Long customerId){
		Hashtable hashtable1 = (Hashtable)hashtable.get(key);
		int licenseLimit = InvAlertsUtil.getInstance().getLicPercent(customerId,InvAlertConstants.OVER_LICENSE);
		if(licenseLimit==-1)
		{
			licenseLimit=75;
		}
		hashtable1.put("licensePercent", licenseLimit);
		hashtable.put(key, hashtable1);
		return hashtable;	
	}

	/**
	 * For each name and alert type ID, finds the row with that ALERT_TYPE_ID in the already
	 * fetched DataObject and uses its EMAIL_ALERT value; without a row, the alert counts as
	 * disabled. Each result entry holds alertName, alertID and enabled, keyed by the name.
	 * Hashtable key order is unspecified, so the entries come back in no fixed order.
	 */
	private Hashtable constructJSON(Hashtable hardwareList, DataObject dataObject) throws DataAccessException {
		Hashtable hashtable = new Hashtable();
		Iterator itr = hardwareList.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			int alertID = (int) hardwareList.get(key);
			boolean emailAlert = false;
			Row row = dataObject.getRow("CustomerTechAlertTypeRel",new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "ALERT_TYPE_ID"), alertID, 0));
			if (row != null) {
				// The cast to boolean throws if EMAIL_ALERT is null in the row.
				emailAlert = (boolean) row.get("EMAIL_ALERT");
			}
			Hashtable hashtable1 = new Hashtable();
			hashtable1.put("alertName", key);
			hashtable1.put("alertID", alertID);
			hashtable1.put("enabled", emailAlert);
			hashtable.put(key, hashtable1);
		}
		return hashtable;
	}
	/**
	 * Old alert type IDs per hardware component for additions. The keys, spelling included, are
	 * shared with getHardwareAddNewList and are looked up in the posted "added" map, so a key
	 * renamed in one place must be renamed in all three.
	 */
	public Hashtable getHardwareAddList(){
		Hashtable hardwares = new Hashtable();
		hardwares.put("hardwareAdded", 2);
		hardwares.put("monitor", 17);
		hardwares.put("keyboard", 18);
		hardwares.put("soundDevice", 19);
		hardwares.put("pointingDevice", 20);
		hardwares.put("printer", 23);
		hardwares.put("hardDisk", 37);
		hardwares.put("cdromDrive", 36);
		hardwares.put("logicalPartition", 24);
		hardwares.put("mappedLogicalDisk", 25);
		hardwares.put("physicalMemory", 26);
		hardwares.put("usbController", 21);
		hardwares.put("videoController", 27);
		hardwares.put("ideController", 28);
		hardwares.put("pcmciaController", 29);
		hardwares.put("networkAdapter", 30);
		hardwares.put("modem", 31);
		hardwares.put("serialPort", 32);
		hardwares.put("parallerPort", 33);
		hardwares.put("usbHub", 22);
		hardwares.put("bios", 38);
		hardwares.put("processor", 39);
		hardwares.put("motherBoard", 40);
		hardwares.put("battery", 35);
		return hardwares;
	}
	/**
	 * Removal counterpart. Its IDs differ from the addition IDs, while the component keys are the
	 * same apart from the category key "hardwareRemoved".
	 */
	public Hashtable getHardwareRemoveList(){
		Hashtable hardwares = new Hashtable();
		hardwares.put("hardwareRemoved", 3);
		hardwares.put("monitor", 41);
		hardwares.put("keyboard", 42);
		hardwares.put("soundDevice", 43);
		hardwares.put("pointingDevice", 44);
		hardwares.put("printer", 47);
		hardwares.put("hardDisk", 61);
		hardwares.put("cdromDrive", 60);
		hardwares.put("logicalPartition", 48);
		hardwares.put("mappedLogicalDisk", 49);
		hardwares.put("physicalMemory", 50);
		hardwares.put("usbController", 45);
		hardwares.put("videoController", 51);
		hardwares.put("ideController", 52);
		hardwares.put("pcmciaController", 53);
		hardwares.put("networkAdapter", 54);
		hardwares.put("modem", 55);
		hardwares.put("serialPort", 56);
		hardwares.put("parallerPort", 57);
		hardwares.put("usbHub", 46);
		hardwares.put("bios", 62);
		hardwares.put("processor", 63);
		hardwares.put("motherBoard", 64);
		hardwares.put("battery", 59);
		return hardwares;
	}
	/**
	 * Software addition IDs; the key set must match getSoftwareAddNewList, and removals have no
	 * "prohibitedSoftware" entry.
	 */
	public Hashtable getSoftwareAddList(){
		Hashtable software = new Hashtable();
		software.put("allSoftware", 5);
		software.put("commercialSoftware", 14);
		software.put("prohibitedSoftware", 7);
		return software;
	}
	public Hashtable getSoftwareRemoveList(){
		Hashtable software = new Hashtable();
		software.put("allSoftware", 16);
		software.put("commercialSoftware", 15);				
		return software;
	}
	/**
	 * License alert IDs. "licenseUsageLimit" receives the percentage and "licenseExpiry" the info
	 * and warning days in getConfigureAlerts.
	 */
	public Hashtable getLicenseList(){
		Hashtable license = new Hashtable();
		license.put("underLicense", 10); 
		license.put("licenseUsageLimit", 11);
		license.put("usedAfterExpiry", 12);
		license.put("licenseExpiry", 69);
		return license;
	}
	/**
	 * Disk space alert IDs; 66 and 67 are also the ALERT_TYPE_ID values whose sent flags
	 * updateDiskSpaceAlerts resets.
	 */
	public Hashtable getDiskSpaceList(){
		Hashtable diskSpace = new Hashtable();
		diskSpace.put("logicalDiskFreeSpace" , 67);
		diskSpace.put("hardDiskFreeSpace" , 66);
		return diskSpace;
	}
	/**
	 * Single certificate alert; its key also names the entry that carries the expiry days.
	 */
	public Hashtable getCertificateList(){
		Hashtable certificate = new Hashtable();
		certificate.put("certificateExpiry", 68);
		return certificate;
	}

	/**
	 * Event codes for the same hardware keys, used with the templates framework; in the response,
	 * the code for each key replaces the old ID from getHardwareAddList.
	 */
	public Hashtable getHardwareAddNewList(){
		Hashtable hardwares = new Hashtable();
		hardwares.put("hardwareAdded", 1009);
		hardwares.put("monitor", 1013);
		hardwares.put("keyboard", 1014);
		hardwares.put("soundDevice", 1015);
		hardwares.put("pointingDevice", 1016);
		hardwares.put("printer", 1019);
		hardwares.put("hardDisk", 1033);
		hardwares.put("cdromDrive", 1032);
		hardwares.put("logicalPartition", 1020);
		hardwares.put("mappedLogicalDisk", 1021);
		hardwares.put("physicalMemory", 1022);
		hardwares.put("usbController", 1017);
		hardwares.put("videoController", 1023);
		hardwares.put("ideController", 1024);
		hardwares.put("pcmciaController", 1025);
		hardwares.put("networkAdapter", 1026);
		hardwares.put("modem", 1027);
		hardwares.put("serialPort", 1028);
		hardwares.put("parallerPort", 1029);
		hardwares.put("usbHub", 1018);
		hardwares.put("bios", 1034);
		hardwares.put("processor", 1035);
		hardwares.put("motherBoard", 1036);
		hardwares.put("battery", 1031);
		return hardwares;
	}
	/**
	 * Removal event codes, keyed like getHardwareRemoveList.
	 */
	public Hashtable getHardwareRemoveNewList(){
		Hashtable hardwares = new Hashtable();
		hardwares.put("hardwareRemoved", 1010);
		hardwares.put("monitor", 1037);
		hardwares.put("keyboard", 1038);
		hardwares.put("soundDevice", 1039);
		hardwares.put("pointingDevice", 1040);
		hardwares.put("printer", 1043);
		hardwares.put("hardDisk", 1057);
		hardwares.put("cdromDrive", 1056);
		hardwares.put("logicalPartition", 1044);
		hardwares.put("mappedLogicalDisk", 1045);
		hardwares.put("physicalMemory", 1046);
		hardwares.put("usbController", 1041);
		hardwares.put("videoController", 1047);
		hardwares.put("ideController", 1048);
		hardwares.put("pcmciaController", 1049);
		hardwares.put("networkAdapter", 1050);
		hardwares.put("modem", 1051);
		hardwares.put("serialPort", 1052);
		hardwares.put("parallerPort", 1053);
		hardwares.put("usbHub", 1042);
		hardwares.put("bios", 1058);
		hardwares.put("processor", 1059);
		hardwares.put("motherBoard", 1060);
		hardwares.put("battery", 1055);
		return hardwares;
	}

	/**
	 * Software event codes, keyed like getSoftwareAddList.
	 */
	public Hashtable getSoftwareAddNewList(){
		Hashtable software = new Hashtable();
		software.put("allSoftware", 1000);
		software.put("commercialSoftware", 1001);
		software.put("prohibitedSoftware",1002);
		return software;
	}

	public Hashtable getSoftwareRemoveNewList(){
		Hashtable software = new Hashtable();
		software.put("allSoftware", 1003);
		software.put("commercialSoftware", 1004);				
		return software;
	}

	/**
	 * License event codes; 1061 for "licenseExpiry" also brings code 1062 into the update loop in
	 * updateAddedRemovedEvents.
	 */
	public Hashtable getLicenseNewList(){
		Hashtable license = new Hashtable();
		license.put("underLicense", 1005);
		license.put("licenseUsageLimit", 1006);
		license.put("usedAfterExpiry", 1007);
		license.put("licenseExpiry", 1061);
		return license;
	}

	public Hashtable getDiskSpaceNewList(){
		Hashtable diskSpace = new Hashtable();
		diskSpace.put("logicalDiskFreeSpace" ,1011);
		diskSpace.put("hardDiskFreeSpace" ,1012);
		return diskSpace;
	}

	public Hashtable getCertificateNewList(){
		Hashtable certificate = new Hashtable();
		certificate.put("certificateExpiry", 1008);
		return certificate;
	}

	/**
	 * Applies posted alert settings in a fixed order. First come the template events and their
	 * notification targets, which are stored as they go. Then come the old alert table rows,
	 * collected in one DataObject and written by a single update at the end, with the license,
	 * certificate and disk thresholds saved along the way. A failure in the second stage therefore
	 * leaves the first stage in place. The posted data needs "hardware" and "software" maps, each
	 * with "added" and "removed", plus "license", "certificate" and "diskSpace" maps from key to a
	 * map with a boolean "enabled".
	 */
	public Hashtable updateConfigureAlerts(DCUser user, Long customerID, Map postAlertData )
	{
		Hashtable<String, String> retinfo = new Hashtable<String, String>();
		String status = "success";
		String statusMessage = "Successfully updated the email alerts.";
		JSONObject logData=new JSONObject();
		logData.put("Customer_ID",customerID);
		try
		{
				//Update in EMSEvents
			TemplatesUtil templatesUtil = new TemplatesUtil();
			DataObject eventsDO= templatesUtil.getEventDO(user.getUserID(), customerID);
			// updateAllEvents catches its own exceptions, so problems in the templates stage are
			// only logged as warnings and do not turn the result into "failure".
			updateAllEvents(customerID,user.getUserID(), postAlertData, eventsDO);

				//update in Datbase
			Criteria crit = new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "CUSTOMER_ID"), customerID, 0).and(new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "TECH_ID"), user.getLoginID(), 0));
			DataObject dataObject = DataAccess.get("CustomerTechAlertTypeRel", crit);
			updateHardwareAlerts(customerID, user.getLoginID(), postAlertData, dataObject);
			updateSoftwareAlerts(customerID, user.getLoginID(), postAlertData, dataObject);
			updateLicenseAlerts(customerID, user.getLoginID(), postAlertData, dataObject);
			updateCertificateAlerts(customerID, user.getLoginID(), postAlertData, dataObject);
			updateDiskSpaceAlerts(customerID, user.getLoginID(), postAlertData, dataObject);
			// Writes all updated and newly added CustomerTechAlertTypeRel rows collected by the
			// update methods above.
			DataAccess.update(dataObject);

			// The posted data and login ID enter the security log only when both stages completed.
			logData.put("Configure_Alert_Details", postAlertData);
			logData.put("User_ID", user.getLoginID());
		}
		catch (DataAccessException e)
		{
			SyMLogger.error(logger, sourceClass, "updateConfigureAlerts", "Exception while updating configure alerts...", e);
			status = "failure";
			statusMessage = "Unable to update the email alerts with given details.";
		}
		catch (Exception e)
		{
			SyMLogger.error(logger, sourceClass, "updateConfigureAlerts", "Exception while updating configure alerts...", e);
			status = "failure";
			statusMessage = "Unable to update the email alerts with given details.";
		}
		// Closes the "ENABLE_EMAIL_ALERTS" messages for this user on success and on failure; each
		// message entry supplies contentID and pageID as text that is parsed to Long.
		InventoryUtil invUtil = new InventoryUtil();
		MessageProvider messageProvider= MessageProvider.getInstance();
		Iterator corruptScanItr = ((ArrayList)invUtil.getMessageDetails().get("ENABLE_EMAIL_ALERTS")).iterator();
		while(corruptScanItr.hasNext())
		{
			Hashtable messageHash = (Hashtable)corruptScanItr.next();
			messageProvider.closeMsgForUser(user.getUserID(), Long.parseLong(messageHash.get("contentID").toString()),Long.parseLong(messageHash.get("pageID").toString()),customerID);
		}
		retinfo.put("status", status);
		retinfo.put("statusMessage", statusMessage);
		logData.put("status", status);
		logData.put("statusMessage", statusMessage);
		SecurityOneLineLogger.log("Inventory", "Configure_Alerts_Update", logData, Level.INFO);
		return retinfo;
	}
	/**
	 * Copies the notification e-mail, SMS user list and phone number into mediumDetails only when
	 * their keys are posted, so an absent key leaves that target untouched. Removal events are
	 * processed before addition events in each category. Any exception stops the remaining
	 * categories and is logged as a warning without reaching the caller.
	 */
	private void updateAllEvents( Long customerID,Long userID, Map postAlertData,DataObject eventsDO)
	{
		try
		{
			Hashtable mediumDetails=new Hashtable();
			if(postAlertData.containsKey("notificationEmail"))
				mediumDetails.put("notificationEmail", postAlertData.get("notificationEmail"));
			if(postAlertData.containsKey("notificationUser"))
				mediumDetails.put("notificationUser", postAlertData.get("notificationUser"));
			if(postAlertData.containsKey("notificationPhoneNo"))
				mediumDetails.put("notificationPhoneNo", postAlertData.get("notificationPhoneNo"));

			LinkedHashMap hardwareMap = (LinkedHashMap) postAlertData.get("hardware");
			LinkedHashMap hardwareRemovedMap = (LinkedHashMap) hardwareMap.get("removed");
			updateAddedRemovedEvents(customerID, userID, hardwareRemovedMap, eventsDO, getHardwareRemoveNewList(), mediumDetails);
			LinkedHashMap hardwareAddedMap = (LinkedHashMap) hardwareMap.get("added");
			updateAddedRemovedEvents(customerID, userID, hardwareAddedMap, eventsDO, getHardwareAddNewList(), mediumDetails);

			LinkedHashMap softwareMap = (LinkedHashMap) postAlertData.get("software");
			LinkedHashMap softwareRemovedMap = (LinkedHashMap) softwareMap.get("removed");
			updateAddedRemovedEvents(customerID, userID, softwareRemovedMap, eventsDO, getSoftwareRemoveNewList(), mediumDetails);
			LinkedHashMap softwareAddedMap = (LinkedHashMap) softwareMap.get("added");
			updateAddedRemovedEvents(customerID, userID, softwareAddedMap, eventsDO, getSoftwareAddNewList(), mediumDetails);

			LinkedHashMap certificateMap = (LinkedHashMap) postAlertData.get("certificate");
			updateAddedRemovedEvents(customerID, userID, certificateMap,eventsDO, getCertificateNewList(), mediumDetails);

			LinkedHashMap licenseMap = (LinkedHashMap) postAlertData.get("license");
			updateAddedRemovedEvents(customerID, userID, licenseMap,eventsDO, getLicenseNewList(), mediumDetails);

			LinkedHashMap diskSpaceMap = (LinkedHashMap) postAlertData.get("diskSpace");
			updateAddedRemovedEvents(customerID, userID, diskSpaceMap,eventsDO, getDiskSpaceNewList(), mediumDetails);
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING,"Exception occured while storing the enabled events in the alerts framework ",ex);
		}
	}

	/**
	 * Stores the per-key flags first. It then saves the usage percentage when "licensePercent" is
	 * present and non-null, and the expiry days when "expiryAlertDays" is. Warning days default to
	 * 0 when absent, so posting {"expiryAlertDays": 15, "enabled": true} saves 15 info days and 0
	 * warning days.
	 */
	private void updateLicenseAlerts(Long customerID, Long techID, Map postAlertData, DataObject dataObject) throws DataAccessException {
		LinkedHashMap  licenseMap = (LinkedHashMap) postAlertData.get("license");
		updateAddedRemovedAlert(customerID, techID, licenseMap, dataObject, getLicenseList());
		LinkedHashMap licenseUsageLimit = (LinkedHashMap) licenseMap.get("licenseUsageLimit");
		if(licenseUsageLimit.containsKey("licensePercent") && licenseUsageLimit.get("licensePercent") != null){
			updateLicensePercent(customerID, Integer.parseInt(licenseUsageLimit.get("licensePercent").toString()), (Boolean)licenseUsageLimit.get("enabled"));
		}
		LinkedHashMap licenseExpiryAlert = (LinkedHashMap) licenseMap.get("licenseExpiry");
		if(licenseExpiryAlert.containsKey("expiryAlertDays") && licenseExpiryAlert.get("expiryAlertDays") != null){
			Integer warningAlertDays = 0;
			if(licenseExpiryAlert.containsKey("warningAlertDays") && licenseExpiryAlert.get("warningAlertDays") != null){
				warningAlertDays = Integer.parseInt(licenseExpiryAlert.get("warningAlertDays").toString());
			}
			updateLicenseExpiryDays(customerID,techID,Integer.parseInt(licenseExpiryAlert.get("expiryAlertDays").toString()), warningAlertDays, (Boolean)licenseExpiryAlert.get("enabled"));
		}		
	}

	/**
	 * Stores the certificate flags, then the expiry days when "expiryAlertDays" is posted, using
	 * the entry's enabled flag.
	 */
	private void updateCertificateAlerts(Long customerID, Long techID, Map postAlertData, DataObject dataObject) throws DataAccessException {
		LinkedHashMap certificateMap = (LinkedHashMap) postAlertData.get("certificate");
		updateAddedRemovedAlert(customerID, techID, certificateMap, dataObject, getCertificateList());
		LinkedHashMap certificateExpiryAlert = (LinkedHashMap) certificateMap.get("certificateExpiry");
		if(certificateExpiryAlert.containsKey("expiryAlertDays") && certificateExpiryAlert.get("expiryAlertDays") != null){
			updateCertificateExpiryDays(customerID,techID,Integer.parseInt(certificateExpiryAlert.get("expiryAlertDays").toString()), (Boolean)certificateExpiryAlert.get("enabled"));
		}
	}

	/**
	 * For each disk alert with a posted "diskSpace" value, saves the percentage and then clears
	 * IS_EMAIL_ALERT_SENT on the InvDiskSpaceAlertSentStatus rows of this customer, technician and
	 * alert type. The type is 66 for hardDiskFreeSpace and 67 for logicalDiskFreeSpace, matching
	 * getDiskSpaceList. Without a posted value, the sent flags stay as they are.
	 */
	private void updateDiskSpaceAlerts(Long customerID, Long techID, Map postAlertData, DataObject dataObject) throws DataAccessException {
		LinkedHashMap diskSpaceMap = (LinkedHashMap) postAlertData.get("diskSpace");
		updateAddedRemovedAlert(customerID, techID, diskSpaceMap, dataObject, getDiskSpaceList());
		LinkedHashMap diskFreeSpace = (LinkedHashMap) diskSpaceMap.get("hardDiskFreeSpace");
		if(diskFreeSpace.containsKey("diskSpace") && diskFreeSpace.get("diskSpace") != null){
			updateDiskSpacePercent(customerID,Integer.parseInt(diskFreeSpace.get("diskSpace").toString()),InvAlertConstants.DISK_SPACE_ALERT,(Boolean)diskFreeSpace.get("enabled"));
			Criteria cr = new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "CUSTOMER_ID"),
					customerID, 0);
			cr = cr.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "TECH_ID"),
					techID, 0));
			cr = cr.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"),
					Long.valueOf(66L), 0));
			UpdateQuery updateQuery =new  UpdateQueryImpl("InvDiskSpaceAlertSentStatus");
			updateQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", false);
			updateQuery.setCriteria(cr);
			DataAccess.update(updateQuery);
		}
		diskFreeSpace = (LinkedHashMap) diskSpaceMap.get("logicalDiskFreeSpace");
		if(diskFreeSpace.containsKey("diskSpace") && diskFreeSpace.get("diskSpace") != null){
			updateDiskSpacePercent(customerID,Integer.parseInt(diskFreeSpace.get("diskSpace").toString()),InvAlertConstants.PARTITION_DISK_SPACE_ALERT,(Boolean)diskFreeSpace.get("enabled"));
			Criteria cr = new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "CUSTOMER_ID"),
					customerID, 0);
			cr = cr.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "TECH_ID"),
					techID, 0));
			cr = cr.and(new Criteria(Column.getColumn("InvDiskSpaceAlertSentStatus", "ALERT_TYPE_ID"),
					Long.valueOf(67L), 0));
			UpdateQuery updateQuery =new  UpdateQueryImpl("InvDiskSpaceAlertSentStatus");
			updateQuery.setUpdateColumn("IS_EMAIL_ALERT_SENT", false);
			updateQuery.setCriteria(cr);
			DataAccess.update(updateQuery);
		}
	}
	/**
	 * These small delegates pass the alert-type constants to InvAlertsUtil. They store right away,
	 * not through the DataObject written at the end of updateConfigureAlerts.
	 */
	public void updateCertificateExpiryDays(Long customerId,Long technicianID,int certificateAlertDays, Boolean isAlertEnabled){
		InvAlertsUtil.getInstance().updateCertificateAlert(customerId, technicianID, certificateAlertDays, InvAlertConstants.CERTIFICATE_ALERT, isAlertEnabled);
	}
	public void updateLicenseExpiryDays(Long customerId,Long technicianID,int licenseAlertDays,int warningAlertDays, Boolean isAlertEnabled){
		InvAlertsUtil.getInstance().updateLicenseAlert(customerId, technicianID, licenseAlertDays, warningAlertDays, InvAlertConstants.LICENSE_ALERT, isAlertEnabled);
	}
	private void updateDiskSpacePercent(Long customerId,int percent, Long alertType, Boolean isAlertEnabled){
		InvAlertsUtil.getInstance().updateDiskSpaceAlert(customerId, alertType, percent, isAlertEnabled);
	}
	public void updateLicensePercent(Long customerId,int percent, Boolean isAlertEnabled){
		InvAlertsUtil.getInstance().updateLicPercent(customerId, InvAlertConstants.OVER_LICENSE, percent, isAlertEnabled);
	}
	/**
	 * Removed flags are applied before added ones, both into the shared DataObject.
	 */
	private void updateSoftwareAlerts(Long customerID, Long techID, Map postAlertData, DataObject dataObject) throws DataAccessException {
		LinkedHashMap softwareMap = (LinkedHashMap) postAlertData.get("software");
		LinkedHashMap softwareDetailMap = (LinkedHashMap)softwareMap.get("removed");
		updateAddedRemovedAlert(customerID, techID, softwareDetailMap, dataObject, getSoftwareRemoveList());
		softwareDetailMap = (LinkedHashMap)softwareMap.get("added");
		updateAddedRemovedAlert(customerID, techID, softwareDetailMap, dataObject, getSoftwareAddList());
	}

	/**
	 * Same order as updateSoftwareAlerts: removals first, then additions.
	 */
	private void updateHardwareAlerts(Long customerID, Long techID, Map postAlertData, DataObject dataObject) throws DataAccessException {
		LinkedHashMap hardwareMap = (LinkedHashMap) postAlertData.get("hardware");
		LinkedHashMap hardwareDetailMap = (LinkedHashMap)hardwareMap.get("removed");
		updateAddedRemovedAlert(customerID, techID, hardwareDetailMap, dataObject, getHardwareRemoveList());
		hardwareDetailMap = (LinkedHashMap)hardwareMap.get("added");
		updateAddedRemovedAlert(customerID, techID, hardwareDetailMap, dataObject, getHardwareAddList());
	}

	/**
	 * For every key of the old ID list, the posted map must have an entry with a boolean
	 * "enabled". A missing entry or value throws and aborts the whole update before anything of
	 * the old table is written. An existing row for the alert type only gets its EMAIL_ALERT
	 * changed; otherwise a new row with customer, technician, type and flag is added. Changes stay
	 * in the DataObject until the caller updates it.
	 */
	private void updateAddedRemovedAlert(Long customerID, Long techID, LinkedHashMap hardwareMap, DataObject dataObject, Hashtable hardwareList) throws DataAccessException {
		Iterator itr = hardwareList.keySet().iterator();
		while(itr.hasNext()){
			String key = (String)itr.next();
			int alertID = (int)hardwareList.get(key);
			LinkedHashMap alertMap = (LinkedHashMap) hardwareMap.get(key);
			boolean emailAlert = (boolean)alertMap.get("enabled");
			Row row = dataObject.getRow("CustomerTechAlertTypeRel", new Criteria(Column.getColumn("CustomerTechAlertTypeRel", "ALERT_TYPE_ID"), alertID, 0));
			if(row!=null){
				row.set("EMAIL_ALERT",emailAlert);
				dataObject.updateRow(row);
			}else{
				row = new Row("CustomerTechAlertTypeRel");
				row.set("CUSTOMER_ID", customerID);
				row.set("TECH_ID", techID);
				row.set("ALERT_TYPE_ID", alertID);
				row.set("EMAIL_ALERT", emailAlert);
				dataObject.addRow(row);
			}			
		}		
	}
	/**
	 * For each key, finds the user's template for the event's subcategory, falling back to the
	 * subcategory default when the user has none (-1). It resolves the event ID from EMSEvents and
	 * sets ENABLED_STATUS on the EventToTemplateRel rows of that event and template. Each changed
	 * row's medium, e-mail or SMS, decides which notification details addOrUpdateMediumDetails
	 * stores for it.
	 */
	private void updateAddedRemovedEvents(Long customerID, long userID, LinkedHashMap eventMap, DataObject eventDataObject, Hashtable eventList, Hashtable mediumDetails) throws DataAccessException, SyMException {
		Iterator itr = eventList.keySet().iterator();
		TemplatesUtil templatesUtil=new TemplatesUtil();
		while(itr.hasNext())
		{
			Boolean licenseWarningAlertAdded = true;
			String key = (String)itr.next();
			int eventCode = (int)eventList.get(key);
			LinkedHashMap currentEventMap=(LinkedHashMap) eventMap.get(key);
			// The posted entry for the key must exist and hold a boolean "enabled"; otherwise the
			// cast throws.
			boolean eventStatus=(boolean) currentEventMap.get("enabled");
			// the license expiry event (1061) is followed by its warning event (1062)
			while(licenseWarningAlertAdded == true){
				Long templateID=templatesUtil.getTemplateIDForUser(templatesUtil.getSubCategoryIDForEventCode((long) eventCode), userID, customerID);
				if(templateID==-1)
					templateID=templatesUtil.getDefaultTemplateForSubCategory(templatesUtil.getSubCategoryIDForEventCode((long) eventCode));

				DataObject eventsDO=DataAccess.get("EMSEvents", new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), eventCode, 0));
				Long eventID=(Long) eventsDO.getFirstRow("EMSEvents").get("EVENT_ID");
				Criteria eventIDCriteria = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventID, 0);
				Criteria templateIDCriteria =  new Criteria(Column.getColumn("EventToTemplateRel", "TEMPLATE_ID"), templateID, 0);
				Iterator eventItr=eventDataObject.getRows("EventToTemplateRel",eventIDCriteria.and(templateIDCriteria));
				Long eventTemplateRelID=-1L;
				while(eventItr.hasNext())
				{
					Row eventRow=(Row) eventItr.next();					
					eventRow.set("ENABLED_STATUS", eventStatus);
					eventTemplateRelID=(Long) eventRow.get("EVENT_TEMPLATE_REL_ID");
					Long mediumID = (Long) eventRow.get("MEDIUM_ID");
					eventDataObject.updateRow(eventRow);
					// Writes the shared DataObject after each changed row instead of once at the
					// end.
					DataAccess.update(eventDataObject);
					addOrUpdateMediumDetails(eventTemplateRelID, mediumDetails, mediumID);
				}
				if(eventCode == 1061){
					eventCode = 1062;
				}else{
					licenseWarningAlertAdded = false;
				}
			}
		}				
	}
	/**
	 * Updates only the target that fits the row's medium. E-mail rows take the posted address
	 * unless isInvHTRIntegrationMode returns true, and an empty address deletes it. SMS rows take
	 * the user list and the phone number, and an empty phone number deletes it.
	 */
	public void addOrUpdateMediumDetails(Long eventTemplatRelID, Hashtable mediumDetails,Long mediumID) throws DataAccessException
	{
		TemplatesUtil templatesUtil = new TemplatesUtil();
		ArrayList notificationUserArray;
		Long emailMediumID = templatesUtil.getMediumIdByName("EMAIL");
		Long smsMediumID = templatesUtil.getMediumIdByName("SMS");
		// Long.valueOf on the boxed mediumID only unboxes and reboxes it, so the test is a value
		// comparison with the EMAIL medium ID.
		if(mediumDetails.containsKey("notificationEmail") && !SolutionUtil.getInstance().isInvHTRIntegrationMode() && Long.valueOf(mediumID).equals(emailMediumID))
		{
			if(!mediumDetails.get("notificationEmail").toString().isEmpty())
			{
				templatesUtil.addOrUpdateEmailAddressToEvent(eventTemplatRelID,(String) mediumDetails.get("notificationEmail"));
			}else
			{
				templatesUtil.deleteEmailDetailsToEvent(eventTemplatRelID);
			}
		}
		if(mediumDetails.containsKey("notificationUser") && Long.valueOf(mediumID).equals(smsMediumID))
		{
			if(!mediumDetails.get("notificationUser").toString().isEmpty())
			{
				// The user list must be an ArrayList of String IDs. A non-empty list replaces all
				// SMS users by deleting first and then adding each ID, so ["12","15"] leaves users
				// 12 and 15. An empty list prints as "[]", passes the emptiness check above and
				// deletes all users.
				notificationUserArray=(ArrayList) mediumDetails.get("notificationUser");
				if(notificationUserArray.size() != 0)
				{
					templatesUtil.deleteSMSDetailsToEvent(eventTemplatRelID);
					for (Object userID : notificationUserArray) {
						templatesUtil.addOrUpdateSMSDetailsToEvent(eventTemplatRelID,Long.valueOf((String) userID));
				}
				}else
				{
					templatesUtil.deleteSMSDetailsToEvent(eventTemplatRelID);
				}
			}
		}
		if(mediumDetails.containsKey("notificationPhoneNo") && Long.valueOf(mediumID).equals(smsMediumID))
		{
			if(!mediumDetails.get("notificationPhoneNo").toString().isEmpty()){
				templatesUtil.addOrUpdatePhoneNoToEvent(eventTemplatRelID,(String) mediumDetails.get("notificationPhoneNo"));
			}else
			{
				templatesUtil.deletePhoneNoDetailsToEvent(eventTemplatRelID);
			}
		}
	}
	/**
	 * Lists custom groups of GROUP_TYPE 1 with GROUP_CATEGORY 1 or 5, sorted by resource name
	 * ascending. A null name becomes "", a null offset becomes -1 (no paging), and a null limit
	 * becomes 30. Non-admins see only groups mapped to their login ID through
	 * UserCustomGroupMapping. Errors are logged, and the list is returned as built so far.
	 */
	public List<Hashtable> getCustomGroupsList(String customGroupName, DCUser dcUser, Long customerId, Integer offset, Integer limit) {
		customGroupName = (customGroupName!=null)? customGroupName: "";
		offset = (offset == null) ? -1 : offset;
		limit = (limit == null) ? 30 : limit;
		List cgList = new ArrayList();
		String sourceMethod = "getCustomGroupsList";
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
			Join joinComputerCustomGroup = new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
			query.addJoin(joinComputerCustomGroup);
			Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, 0);
			criteria = criteria.and( new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[] {1, 5}, 8));
			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("Resource", "NAME"));
			query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			query.addSortColumn(new SortColumn("Resource", "NAME", true));
			// Names of 0 to 2 characters use one comparison operator and longer names another,
			// both with the same trailing false flag; the first two branches build identical
			// criteria.
			if("".equals(customGroupName)){
				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), customGroupName, 10, false));
			}else if(customGroupName.length()<3){
				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), customGroupName, 10, false));
			}
			else{
				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), customGroupName, 12, false));
			}
			// Paging applies only when an offset was given; without one, the limit is ignored.
			if(offset != -1){
				query.setRange(new Range(offset,limit));
			}
			if (!dcUser.isAdminUser()) {
				query.addJoin(new Join("Resource", "UserCustomGroupMapping", new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, 2));
				criteria = criteria.and(new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), dcUser.getLoginID(), 0));
			}
			query.setCriteria(criteria);
			DataObject dobj = SyMUtil.getPersistence().get(query);
			if (!dobj.isEmpty()) {
				Iterator iterator = dobj.getRows("Resource");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Hashtable swHash = new Hashtable();
					swHash.put("customGroupName", row.get("NAME"));
					swHash.put("customGroupID", row.get("RESOURCE_ID"));
					swHash.put("domainName", row.get("DOMAIN_NETBIOS_NAME"));
					cgList.add(swHash);
				}
			}
		}
		catch (DataAccessException ex) {
			  SyMLogger.error(logger, sourceClass , sourceMethod, 
	                   "DataAccessException while getting custom group list for given criteria. Returning null...", ex);
		}
		catch (Exception ex) {
			 SyMLogger.error(logger, sourceClass , sourceMethod, 
		                "Exception while getting computers custom group for given criteria. Returning null...", ex);
		}
		return cgList;
	}
	
	/**
	 * Queues summary generation asynchronously and returns at once. Users managing all computers,
	 * and all users on MSP setups, get operation type 6141 when optimized and 6131 otherwise;
	 * other users get 6142 or 6133. Technician and current customer IDs go with the task in both
	 * branches. The closing info log is written even when queuing failed.
	 */
	public Hashtable generateCompleteSummary(boolean isOptimized) {
		Hashtable hashtable = new Hashtable();
		String sourceMethod = "generateCompleteSummary";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Inventory Management : Going to generate inventory complete summary and counts");
		try {
			long technicianID = DMUserHandler.getLoginId();			
			boolean isAdmin= DMUserHandler.isUserManagingAllComputers(technicianID);	
			boolean isMSP=CustomerInfoUtil.getInstance().isMSP();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Summary Generation request for loginID : "+technicianID+" and is admin : "+isAdmin);
			InvUtil invUtil = new InvUtil();
			Properties props=new Properties();
			if(isAdmin || isMSP){
				if(isOptimized) {
					props.put("operationType", 6141);
				}
				else {
					props.put("operationType", 6131);
				}
				props.put("technicianID", technicianID);
				props.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
			} else {
				if(isOptimized) {
					props.put("operationType", 6142);
				}
				else {
					props.put("operationType", 6133);
				}
				props.put("technicianID", technicianID);
				props.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
			}
			invUtil.executeAsAsynTask(props);
			hashtable.put("status", "Complete Summary generation task initiated");
		}catch(SyMException ex) {
			SyMLogger.error(logger, sourceClass , sourceMethod, 
	                  "Exception while adding task", ex);
			hashtable.put("status", "Exception while adding task");
		}catch(Exception ex) {
			SyMLogger.error(logger, sourceClass , sourceMethod, 
	                  "Exception while adding task", ex);
			hashtable.put("status", "Exception while adding task");
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Inventory Management : inventory complete summary and counts generation has been initiated successfully");
		return hashtable;
	}
	
	/**
	 * Generates the home page summary synchronously. The optimized flow calls the admin or the
	 * technician generator, depending on whether the user manages all computers, passing -1. The
	 * other flow hands the customer, technician, admin and MSP flags to InvSummaryGenerator.
	 * Unlike generateCompleteSummary, the MSP flag plays no part in the optimized branch.
	 */
	public Hashtable generateHomePageSummary(boolean isOptimized) {
		Hashtable hashtable = new Hashtable();
		String sourceMethod = "generateHomePageSummary";
		try {
			SyMLogger.info(logger, sourceClass, sourceMethod, "Inventory Management : Generating home page summary");
			Long customerID=CustomerInfoUtil.getInstance().getCustomerId();
			Long technicianID=DMUserHandler.getLoginId();
			boolean isAdmin= DMUserHandler.isUserManagingAllComputers(technicianID);	
			boolean isMSP=CustomerInfoUtil.getInstance().isMSP();

			if(isOptimized) {
				if(isAdmin) {
					InvSummaryGeneration.newInstance().generateAdminSummaryAndCounts(customerID, -1L);
				}
				else {
					InvSummaryGeneration.newInstance().generateTechnicianSummaryAndCounts(technicianID, customerID, -1l);
				}
			}
			else{
				InvSummaryGenerator.generateSummaryForHomePage(customerID, technicianID, isAdmin, isMSP);
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Inventory Management : Home page summary generation successful");
			hashtable.put("status", "Home page summary generation successful");  

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while generating overall inventory summary", e);
			hashtable.put("status", "Exception occurred while generating overall inventory summary");
		}
		return hashtable;
	}
	
	/**
	 * API to switch summary generation flows between optimized and non-optimized
	 * @param enableOptimizedFlow true to use the optimized flow, false for the non-optimized one
	 * @return status of the modification
	 */
	public Hashtable modifySummaryGenFlow(Boolean enableOptimizedFlow) {
		// A null argument changes nothing and only reports that; otherwise the flag is stored as
		// the text "true" or "false".
		Hashtable hashtable = new Hashtable();
		String sourceMethod = "modifySummaryGenFlow";
		try {
			if(enableOptimizedFlow != null) {
				InvDBUtil.updateInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW",Boolean.toString(enableOptimizedFlow));
				hashtable.put("status", "Summary Generation Flow Successfully modified.. Optimized Flow is set to ".concat(Boolean.toString(enableOptimizedFlow)));
			}
			else {
				hashtable.put("status", "Null value passed! Can't modify the summary generation flow..");
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while modify the summary generation flow..", e);
			hashtable.put("status", "Exception while modifying the summary generation flow..");
		}
		return hashtable;
	}

	/**
	 * Null arguments fall back to "1" for diff scan, "0" for one-time full scan and "5" for the
	 * notification wait time. All three are stored in one updateInvSettings call without checking
	 * their format.
	 */
	public Hashtable modifyDiffScan(String enableDiff, String enableOneTimeFullScan, String swNotificationWaitTime ) {
		Hashtable hashtable = new Hashtable();
		String method = "modifyDiffScan";
		try {
			Map<String, String> settings = new HashMap<>();
			settings.put("ENABLE_DIFF_SCAN",(enableDiff == null) ? "1" : enableDiff);
			settings.put("ENABLE_ONE_TIME_FULL_SCAN",(enableOneTimeFullScan == null) ? "0" : enableOneTimeFullScan);
			settings.put("SW_NOTIFICATION_WAIT_TIME",(swNotificationWaitTime == null) ? "5" : swNotificationWaitTime);
			InvDBUtil.updateInvSettings(settings);
			hashtable.put("status", "Updated");  
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, method, "Inventory Management : Exception while updating enable diff notification param",ex);
			hashtable.put("status", "Exception while updating enable diff notification param");
		}
		return hashtable;
	}

	/**
	 * Stores the compliance scan frequency only when the flag is exactly "true" and a frequency is
	 * given; otherwise it removes the parameter. The settings XML is then regenerated for one
	 * customer: the logged-in user's customer on MSP setups, the default customer otherwise. Two
	 * CustomerInfoUtil classes are used here, the admin one for the MSP check and the default
	 * customer, and the framework one for the login customer.
	 */
	public Hashtable enableComplianceScan(String enableComplianceScan, String scanFrequency) {
		Hashtable hashtable = new Hashtable();
		String method = "enableComplianceScan";
		try {
			if(enableComplianceScan!=null && enableComplianceScan.equals("true") && scanFrequency!=null){
				InvDBUtil.updateInvParameter("INVSCAN_COMPILANCE_FREQUENCY",scanFrequency);
			}else {
				InvDBUtil.removeInvParameter("INVSCAN_COMPILANCE_FREQUENCY");
			}
			Long[] customers;
            if (com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().isMSP()) {
            	customers = new Long[] {CustomerInfoUtil.getInstance().getCustomerIDForLoginUser()};
            }
            else{
                Long customerId= com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getDefaultCustomer();
                customers = new Long[]{customerId};
            }
			// Parameters written into the settings XML: the same list as in changeSWComponentFlow
			// plus INVSCAN_COMPILANCE_FREQUENCY.
			ArrayList<String> params= new ArrayList<>();
			params.add("INVSCAN_COMPILANCE_FREQUENCY");
			params.add("ENABLE_ONE_TIME_FULL_SCAN");
			params.add("ENABLE_DIFF_SCAN");
			params.add("FULL_SCAN_UPDATED_TIME");
			params.add("SW_NOTIFICATION_WAIT_TIME");
			params.add("FULL_JSON_ENABLED");
			params.add("GET_SW_COMPONENT");
			InvDBUtil.populateInvSettingsXML(customers,params);
			hashtable.put("status", "Inventory Compliance Scan Updated");
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, method, "Inventory Management : Exception while updating enableComplianceScan param",ex);
			hashtable.put("status", "Exception while updating enableComplianceScan");
		}
		return hashtable;
	}
	/**
	 * Passes the event summary value straight to InvDBUtil; errors become a failure status.
	 */
	public Hashtable enableEventSummary(String eventSummary) {
		Hashtable hashtable = new Hashtable();
		String method = "enableEventSummary";
		try {
			InvDBUtil.updateInvSettingsForEventSummary(eventSummary);
			hashtable.put("status", "Updated");  
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, method, "Inventory Management : Exception while updating eventSummary param",ex);
			hashtable.put("status", "Exception while updating eventSummary param");
		}
		return hashtable;
	}
	
	/**
	 * Updates the inventory setting first and then the full-JSON configuration with the same
	 * value; a failure in the first step skips the second.
	 */
	public Hashtable enableFullScanJSON(String enableJSON) {
		Hashtable hashtable = new Hashtable();
		String method = "enableFullScanJSON";
		try {
			InvDBUtil.updateInvSettings(enableJSON);
			InvDBUtil.updateFullJSONConfigurations(enableJSON);	
			hashtable.put("status", "Updated");  
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, method, "Inventory Management : Exception while updating fullJSON param",ex);
			hashtable.put("status", "Exception while updating fullJSON param");
		}
		return hashtable;
	}
	/**
	 * Hands the hardware notify status to InvDBUtil; errors become a failure status.
	 */
	public Hashtable enableHwScan(String hwNotifyStatus) {
		Hashtable hashtable = new Hashtable();
		String method = "enableHwNotifyScan";
		try {
			InvDBUtil.enableHardwareNotify(hwNotifyStatus);	
			hashtable.put("status", "Updated");  
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, method, "Inventory Management : Exception while updating HW_EVENT_NOTIFY_ENABLED param",ex);
			hashtable.put("status", "Exception while updating Hw Notify Event param");
		}
		return hashtable;
	}
	
	/**
	 * Queues the auto-assign task (operation 1908) for the current customer only when auto-assign
	 * is enabled; otherwise the returned table is empty, with no status. Only SyMException is
	 * caught.
	 */
	public Hashtable autoAssignNow() {
		Hashtable hashtable = new Hashtable();
		String method = "autoAssignNow";
		try {
			if(InvSWUtils.getInstance().isAutoAssignEnabled()){
			InvUtil invUtil = new InvUtil();
			Properties invProps = new Properties();
			invProps.put("operationType", 1908);
			invProps.put("customerID", CustomerInfoUtil.getInstance().getCustomerId());
			invUtil.executeAsAsynTask(invProps);
			hashtable.put("status", "AutoAssign Task Successfully initiated");
			}
		} catch (SyMException e) {
			SyMLogger.error(logger, sourceClass ,	method,"Inventory Management : Exception occurred while auto assigning",e);
			hashtable.put("status", "Exception occurred while auto assigning");
			}
		return hashtable;
	}
	
	/**
	 * Selects the COMPUTER_ID of computers whose manufacturer name matches any of four wildcard
	 * patterns. It then starts a warranty scan for each through the details service, one after
	 * another. Success is reported once all calls have returned, and a DataAccessException is
	 * reported as failure.
	 */
	public Hashtable initiateWarrantyScan() {
		Hashtable hashtable = new Hashtable();
		String method = "autoAssignNow";
		try {
		    SelectQuery resourceIDQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
		    resourceIDQuery.addJoin(new Join("InvComputer", "InvManufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
		    Column col = Column.getColumn("InvComputer", "COMPUTER_ID");
		    Criteria crit = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), "*Lenovo*", 2, false);
		    crit = crit.or(new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), "*Dell*", 2, false));
		    crit = crit.or(new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), "*Apple*", 2, false));
		    crit = crit.or(new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), "*Toshiba*", 2, false));
		    resourceIDQuery.addSelectColumn(col);
		    resourceIDQuery.setCriteria(crit);
		    DataObject dobj = SyMUtil.getPersistence().get(resourceIDQuery);
		    Iterator iter = dobj.getRows("InvComputer");
		    while (iter.hasNext()) {
		      Row row = (Row)iter.next();
		      this.computerDetailsService.initiateWarrantyScan(Long.parseLong(row.get("COMPUTER_ID").toString()));
		    } 
		    hashtable.put("status", "Warranty Successfully initiated");
		  } catch (DataAccessException e) {
		    hashtable.put("status", "Exception occurred while initiate warranty");
		    SyMLogger.error(this.logger, sourceClass, method, "Inventory Management : Exception occurred while initiate warranty", (Throwable)e);
		  } 

		return hashtable;
	}
	/**
	 * On MSP setups, the thread-local skip-customer-filter flag is saved, set to "true" to fetch
	 * all customer IDs, and restored at the end. A SyMException there is logged, and customers
	 * stays null. GET_SW_COMPONENT is written before the settings XML is regenerated with it. The
	 * component alert restriction (type 18, alert 2) is then applied whatever the value.
	 */
	public Hashtable changeSWComponentFlow(String value) {
	    Long[] customers = null;
	    String skipCustomerFilter = null;
	    if (CustomerInfoUtil.getInstance().isMSP()) {
	      try {
	        skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
	        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
	        customers = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
	      } catch (SyMException ex) {
	        this.logger.log(Level.SEVERE, "Exception occurred while getting customer id", (Throwable)ex);
	      } 
	    } else {
	      Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
	      customers = new Long[] { customerId };
	    } 
	    Hashtable<Object, Object> hashtable = new Hashtable<>();
	    List<String> params = new ArrayList<>();
	    params.add("ENABLE_ONE_TIME_FULL_SCAN");
	    params.add("ENABLE_DIFF_SCAN");
	    params.add("FULL_SCAN_UPDATED_TIME");
	    params.add("SW_NOTIFICATION_WAIT_TIME");
	    params.add("FULL_JSON_ENABLED");
	    params.add("GET_SW_COMPONENT");
	    InvDBUtil.updateInvParameter("GET_SW_COMPONENT", value);
	    InvDBUtil.populateInvSettingsXML(customers, params);
	    hashtable.put("status", "Flow change Successfully initiated");
	    restrictComponentAlert(18, 2);
	    if (CustomerInfoUtil.getInstance().isMSP())
	      CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter); 
	    return (Hashtable)hashtable;
	  }
	  
	  /**
	   * Replaces the alert settings for this component type and alert pair. It deletes all
	   * existing rows of the pair, then adds one row per InvComputer computer whose Computer row
	   * has OS_PLATFORM 1, in a single add call. Errors are logged and not rethrown.
	   */
	  private void restrictComponentAlert(int comType, int alertType) {
	    this.logger.info(" Adding computerid, componentype and alert type  into invcomponentalertsettings table");
	    try {
	      Criteria crit = new Criteria(Column.getColumn("InvComponentAlertSettings", "COMPONENT_TYPE"), Integer.valueOf(comType), 0);
	      crit = crit.and(new Criteria(Column.getColumn("InvComponentAlertSettings", "ALERT"), Integer.valueOf(alertType), 0));
	      DataAccess.delete("InvComponentAlertSettings", crit);
	      DataObject alertSettingAddDO = (DataObject)new WritableDataObject();
	      SelectQuery computerListQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
	      computerListQuery.addJoin(new Join("InvComputer", "Computer", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 
	            2));
	      computerListQuery.setCriteria(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(1), 0));
	      computerListQuery.addSelectColumn(new Column("InvComputer","COMPUTER_ID"));
	      DataObject computerListDO = DataAccess.get(computerListQuery);
	      Iterator computerListIterator = computerListDO.getRows("InvComputer");
	      while (computerListIterator.hasNext()) {
	        Row computerLisRow = (Row)computerListIterator.next();
	        Long ComputerID = (Long)computerLisRow.get("COMPUTER_ID");
	        Row alertSettingRow = new Row("InvComponentAlertSettings");
	        alertSettingRow.set("COMPUTER_ID", ComputerID);
	        alertSettingRow.set("COMPONENT_TYPE", Integer.valueOf(comType));
	        alertSettingRow.set("ALERT", Integer.valueOf(alertType));
	        alertSettingAddDO.addRow(alertSettingRow);
	      } 
	      DataAccess.add(alertSettingAddDO);
	    } catch (Exception e) {
	      this.logger.log(Level.SEVERE, "Exception occurred while Adding computerid, componentype and alert type into invcomponentalertsettings table", e);
	    }
	  }

	  /**
	   * Delegates to InventoryOptimizedViewUtil, which receives a new empty table and returns the
	   * result.
	   */
	  public Hashtable switchViewFlow(String viewIDStr, String isOptimizedStr) {
	    Hashtable<Object, Object> resultHash = new Hashtable<>();
	    InventoryOptimizedViewUtil util = new InventoryOptimizedViewUtil();
	    return util.switchFlow(viewIDStr, isOptimizedStr, (Hashtable)resultHash);
	  }
	  
	  /**
	   * Returns the flag as a Boolean under "isEnabled".
	   */
	  public Hashtable isFeatureParamEnabled(String paramName){
		    Hashtable returnJSON = new Hashtable();
		    boolean isEnabled = InvDBUtil.isFeatureParamEnabled(paramName);
		    returnJSON.put("isEnabled", Boolean.valueOf(isEnabled));
		    return returnJSON;
		  }
	  /**
	   * Only INV_NEW_ALERTS_FLOW is handled; other names answer "failure" with "Not Supported".
	   * For the supported name, the configured alerts of the previous flow are deleted only when
	   * updateFeatureParam returns true, yet the status is "success" either way. Any exception,
	   * including the NullPointerException that a null name causes in the switch, leaves the table
	   * empty.
	   */
	  public Hashtable toggleFeatureParams(String paramName,boolean isEnabled)
	  {
	    Hashtable hashtable = new Hashtable();
	    try
	    {
	      String statusMessage = "Inv Param "+paramName +" is updated as "+isEnabled;
	      switch(paramName)
	      {
	      case "INV_NEW_ALERTS_FLOW"  :
	      {
	        if(InvDBUtil.updateFeatureParam(paramName,String.valueOf(isEnabled)))
	        {
	          InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
	          invScopedAlertsUtil.deleteConfigureAlertsForPreviousFlow(isEnabled);
	        }
	        logger.log(Level.INFO,statusMessage);
	        hashtable.put("status","success");
	        hashtable.put("statusMessage", statusMessage);
	        break;
	      }
	      default:
	      {
	        hashtable.put("status","failure");
	        hashtable.put("statusMessage", "Not Supported");
	        logger.log(Level.INFO,"Update of Inv Param "+paramName +" is not supported");
	      }
	      }
	    }
	    catch (Exception e)
	    {
	      logger.log(Level.SEVERE,"Exception thrown while trying to update Inv Param "+paramName +" as "+isEnabled,e);
	    }
	    return hashtable;
	  }

	  /**
	   * Clears the personalizations of one allowed view, one named cache, or both. With neither
	   * given, it reports failure and does nothing else. With both, the cache step runs after the
	   * view step and overwrites its status and message, so the response shows the cache outcome.
	   */
	  public Hashtable resetData(String viewName, String cacheName)
	  {
	    Hashtable hashtable = new Hashtable();
	    try
	    {

	      if(viewName==null && cacheName==null)
	      {
	        hashtable.put("status", "failure");
	        hashtable.put("statusMessage", "View Name or Cache Name not provided");
	        logger.log(Level.INFO,"View Name and Cache Name not provided");
	      }
	      if(viewName!=null)
	      {
	        // Allowlist of view names whose personalizations may be cleared; contains is
	        // case-sensitive, so names must match exactly.
	        ArrayList<String> allowedViewNames = new ArrayList<String>(Arrays.asList("InvAlerts", "BlockPolicyView", "AppDetailsView",
	            "AppliedConfigStatus", "InvConfigProhbSWView", "InvCompByProhbSWView", "InvCompByProhbSWDetailView",
	            "InvProhibitedSWReqDetail", "InvProhibitedSWAuditDetail", "InvSystemsWithProhSWDetails",
	            "InvProhSWForCompDetail", "InvPSWUninstallSummary", "InvPSWUninstallDetails",
	            "FileScanRulesView", "InvMappedLogDiskByComp", "InvComputersByOS",
	            "InvComputersSummary", "InvAllComputersSummary", "InvUnIdentifiedWarranty",
	            "InvHWSummary", "InvComputersByHW", "InvComputersByMan", "InvComputersByMemory"
	            , "InvComputersByAge", "InvComputersByType", "InvCompByDiskUsage",
	            "InvCompByDiskUsageDetails","InvMappedLogDiskReport",
	            "InvExpiredCertReport",
	            "InvExpiringCertReport",
	            "InvSmallKeyCertReport",
	            "InvWeakAlgCertReport",
	            "InvComputersByCert",
	            "InvCertView",
	            "FileTypeRulesSummaryView",
	            "FileScanScheduleDetails",
	            "InvFileScanSummary",
	            "InvFileTypesSummary",
	            "CustomerInventorySummary",
	            "InvSWLicenseSummary",
	            "InvSWLicenseDetails",
	            "InvLicenseByComplianceSummary",
	            "InvLicenseByComplianceDetails",
	            "InvLicensesToRenew",
	            "InvMngLicViewTemp",
	            "InvLicToRenewTempSummary",
	            "InvLicByComplianceTemp",
	            "InvLicByComplianceDetails",
	            "InvLicToRenewTemp",
	            "InvSWLicDetailsSummary",
	            "InvLicToResMapping",
	            "InvSWLicDeleteSummary",
	            "InvScanScheduleDetails",
	            "InvScanSystems",
	            "InvAntiVirusReport",
        		"InvBitlockerReport",
        		"InvBitlockerRecoveryKeyByComputer",
        		"InvFirewallReport",
        		"InvTPMReport",
        		"InvMacFileVaultReport",
           		"InvTPMStatusReport",
           		"InvSharePermissionsDetails",
        		"InvSWCategories",
        		"InvSWbyCategory",
        		"InvSWDetails",
        		"InvMetroAppDetails",
        		"InvSWDetailslive",
        		"InvSWGroups",
        		"InvSWMetering",
        		"InvSWMRulesSummary",
        		"InvSWMRulesCompWiseSummary",
        		"InvComputerWiseMetering",
        		"InvComputerUserWiseMetering",
        		"InvComputersWithMeteredReport",
        		"InvUserWithMeteredReport",
        		"InvDriverDetails",
        		"InvSWSummary",
	            "InvComputersBySW",
	            "InvComputersByGroupedSW",
	            "InvSoftware",
	            "InvProhbSoftware",
	            "InvProhibitedSWDetail",
	            "InvRecentSW",
	            "InvSWUsage",
	            "InvSWDetailWithCDKey",
	            "InvComputersBySoftware",
	            "InvUserSpecificSWSummary",
	            "InvUserSpecificSW",
	            "InvGroupsDetails",
	            "InvGroupMembersDetails",
	            "InvServiceDetail",
	            "InvSystemGrpUser",
	            "InvServicesDetails",
	            "InvSharesDetails",
	            "InvSharesDetailsReport",
	            "InvSystemUsersDetails",
	            "InvUSBUsageView",
	        	"USBReportSummaryView",
	        	"USBReportDetailsView",
	            "SoonToExpireWarranty",
	            "ExpiredWarranty",
	            "WarrantyDetailsView",
	            "ADLocalUserAccountComputers",
	            "DisabledUserAccountByComputers",
	            "NoPWDAccountByComputers",
	            "GuestUserAccountByComputers",
	            "AdminUserAccountByComputers",
	            "PWDChangeableByComputers",
	            "InvUserLogonHistoryView",
	            "invAllPatchesViewTable",
	            "SoMUnManagedComputers",
                "InvPrinterReport",
                "Windows11Compatibility",
                "ScopedAlerts",
                "InvWin11Comp"));

	        if (allowedViewNames.contains(viewName))
	        {
	          DataObject personalisedViewDO = SyMUtil.getPersonalisedViewsForViewName(viewName);
	          if (personalisedViewDO != null)
	          {
	            // Each PersonalizedViewMap row links a personalized view number (PERSVIEWNAME) to
	            // an account. The ViewConfiguration row matched by VIEWNAME_NO supplies the
	            // personalized view name whose cache is cleared, and rows without such a match are
	            // skipped.
	            Iterator iterator = personalisedViewDO.getRows("PersonalizedViewMap");
	            while (iterator.hasNext())
	            {
	              Row personalisedView = (Row) iterator.next();
	              Long personalisedViewID = (Long) personalisedView.get("PERSVIEWNAME");
	              Long accountID= (Long) personalisedView.get("ACCOUNT_ID");
	              Criteria viewIDCriteria = new Criteria(new Column("ViewConfiguration", "VIEWNAME_NO"), personalisedViewID, 0);
	              Row viewConfigurationRow = personalisedViewDO.getRow("ViewConfiguration", viewIDCriteria);
	              if( viewConfigurationRow != null) {
	                String personalisedViewName = (String) viewConfigurationRow.get("VIEWNAME");
	                // The personalization is removed by base view name and account, while the
	                // cache is cleared by the personalized view name.
	                UserPersonalizationAPI.removePersonalizedView(viewName, accountID);
	                logger.log(Level.INFO,"Successfully cleared personalized view : {0}, account id : {1}",new Object[]{personalisedViewName,accountID});
	                SyMUtil.getInstance().clearCacheForView(personalisedViewName);
	                logger.log(Level.INFO,"Cache cleared for the personalized view : {0}",personalisedViewName);
	              }
	            }
	          }
	          // Reported as success also when no personalized views existed for the view.
	          hashtable.put("status", "success");
	          hashtable.put("statusMessage", "Successfully cleared personalization for view : "+viewName );
	        }
	        else
	        {
	          hashtable.put("status", "failure");
	          hashtable.put("statusMessage", "View Name not supported");
	          logger.log(Level.INFO,"Invalid Viewname received : {0}",viewName);
	        }
	      }
	      if(cacheName!=null)
	      {      
	        String statusMessage = "Successfully cleared cache for : "+cacheName;
	        
	        // Only "invScan" and "osList" are recognised; each removes one named cache, and any
	        // other name reports failure.
	        if(cacheName.equals("invScan"))
	        {
	          ApiFactoryProvider.getCacheAccessAPI().removeCache("InvScanTaskList", 2);
	          hashtable.put("status", "success");
	          hashtable.put("statusMessage", statusMessage);
	          logger.log(Level.INFO,statusMessage);
	        }
	        else if(cacheName.equals("osList"))
	        {
	          ApiFactoryProvider.getCacheAccessAPI().removeCache("INV_DEFAULT_OS_LIST", 2);
	          hashtable.put("status", "success");
	          hashtable.put("statusMessage", statusMessage);
	          logger.log(Level.INFO,statusMessage);
	        }
	        else
	        {
	          hashtable.put("status", "failure");
	          hashtable.put("statusMessage", "Cache Name not supported");
	          logger.log(Level.INFO,"Invalid Cache Name received : {0}",cacheName);
	        }
	      }
	    }
	    catch (Exception e)
	    {
	      logger.log(Level.SEVERE,"Exception thrown while trying to reset data!",e);
	      hashtable.put("status", "failure");
	      hashtable.put("statusMessage", "Error occurred while resetting data");
	    }
	    return hashtable;
	  }
}
