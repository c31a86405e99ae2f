/*
 * Backs the report settings endpoints for user logon, power and Active Directory reports by
 * reading values from singleton helpers and persistence tables into plain maps, and by writing
 * maps of the same shape back. getAdReportsSettings and setNewScheduler mirror each other on the
 * scheduler map. The read path splits comma-joined day, month and week fields into arrays, and the
 * save path joins the submitted lists back into comma strings before rebuilding the
 * ADUpdateScheduler schedule. Saving AD settings runs in three stages: first the update scope and
 * scheduler state, then the scheduler flag and mail settings, then a copy of the selected VIEW_IDs
 * from ReportsToEmailTemp into ReportsToEmail.
 */
package com.me.dc.reports.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.scheduler.SchedulerConstants;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.reports.core.ADReportsUtility;
import com.me.dc.reports.core.ADUpdateScopeProvider;
import com.me.dc.reports.core.PowerHistoryHandler;
import com.me.dc.reports.core.UserLogonUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class ReportSettingsService 
{
    
	private Logger log = Logger.getLogger(ReportSettingsService.class.getName());
	
	/**
	 * Combines three separate lookups for one customer into a map keyed enableUserLogonReport,
	 * userLogonHistoryPeriod and enablePowerReport; any exception is logged and rethrown
	 * unchanged.
	 */
	public Map getUserLogonSettings(Long customerId) throws Exception {
		
		Map response = new HashMap();		

		try {
						
			boolean isUserLogonEnabled = UserLogonUtil.getInstance().isUserLogonEnabled(customerId);            	
	    	int historyPeriod = UserLogonUtil.getInstance().getUserLogonHistory(customerId);
	    	boolean isPowerReportEnabled = PowerHistoryHandler.getInstance().isPowerReportEnabled(customerId);
	    	
	    	response.put("enableUserLogonReport", isUserLogonEnabled);
			response.put("userLogonHistoryPeriod", historyPeriod);
			response.put("enablePowerReport", isPowerReportEnabled);
			
		} catch (Exception e) {
			log.log(Level.WARNING, "Exception while loading Reportsettings Page", e);
			throw e;
			
		}

		return response;
		
	}
	
	/**
	 * Persists the settings map through UserLogonUtil, then copies the enableUserLogonReport flag
	 * into agent settings as SHOW_USER_LOGON_MENU for the same customer. The returned status is
	 * whatever the util reported, but the message is always the success text. Any exception
	 * becomes a 500 DCAPIException carrying the original message.
	 */
	public Map saveUserLogonSettings(Map userLogonSettings, Long customerId) throws DCAPIException {
		Map response = new HashMap();
		boolean updatestatus = false;
		try {
			// The map must hold a Boolean under enableUserLogonReport; if it is absent, toString
			// below throws and the call ends as an internal error.
			Boolean userLogonOption = (Boolean) userLogonSettings.get("enableUserLogonReport");
			updatestatus = UserLogonUtil.getInstance().updateUserLogonSettings(userLogonSettings, customerId);    
    	
			
			Properties props = new Properties();
			props.setProperty("SHOW_USER_LOGON_MENU", userLogonOption.toString());
			// Uses put rather than setProperty because the customer id is a Long, which Properties
			// accepts only through its Map interface.
			props.put("CUSTOMER_ID", customerId);
			AgentSettingsUtil.addOrUpdateAgentSettings(props);		
			
			
		response.put("status", updatestatus);
		response.put("message", I18N.getMsg("dc.admin.userlogon_saved_success", new Object[0]));
		} catch(Exception e){
			log.log(Level.WARNING, "Exception while updating UserLogon Report Settings ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError", new String[] {e.getMessage()});
		}
		return response;
    }
	
	
	/**
	 * Builds the AD settings map from the scheduled domains with their resource ids, the
	 * update-only-modified flag, the scheduler enable flag and the ADUpdateScheduler schedule.
	 * Mail settings are merged in last, so any mail key with the same name would overwrite an
	 * earlier entry.
	 */
	public Map getAdReportsSettings(Long customerID) throws Exception {

		Map adreportSettings = new HashMap();

		try {

			List scheduledDomainList = ADUpdateScopeProvider.getInstance()
					.getDomainNamesFromADUpdateScope(true);

			log.log(Level.INFO, "Scheduled Domain List  " + scheduledDomainList);

			// When the provider returns null, scheduledDomains is left out of the map entirely
			// rather than set to an empty list.
			if (scheduledDomainList != null) {
				List domainList = new ArrayList();

				Iterator iterator = scheduledDomainList.iterator();

				while (iterator.hasNext()) {
					String domainName = (String) iterator.next();
					// Each domain NetBIOS name is resolved to its ADDomainToSync row so that
					// RESOURCE_ID can be returned alongside the name.
					Row row = DBUtil.getRowFromDB("ADDomainToSync",
							"DOMAIN_NETBIOS_NAME", domainName);
					Long resourceId = (Long) row.get("RESOURCE_ID");
					Map domainDetails = new HashMap();

					domainDetails.put("domainName", domainName);
					domainDetails.put("resourceID", resourceId);

					domainList.add(domainDetails);

				}

				adreportSettings.put("scheduledDomains", domainList);
			}

			Integer reportUpdateType = ADUpdateScopeProvider.getInstance()
					.getReportUpdateType();

			boolean updateType = false;
			// saveADReportSettings writes 5001 when updateOnlyModified is true and 5000 when
			// false, so here any value other than 5000 reads back as true; a null type stays
			// false.
			if (reportUpdateType != null) {
				if (reportUpdateType.intValue() == 5000) {
					updateType = false;
				} else {
					updateType = true;
				}

			}

			adreportSettings.put("updateOnlyModified", updateType);
			
			Boolean adSchedulerStatus = false;
			adSchedulerStatus  = SyMUtil.getADSchedulersettings("IS_SCHEDULER_ENABLE");
			// A missing IS_SCHEDULER_ENABLE setting is stored as false and read back, so the
			// response and later saves find a stored value.
			if(adSchedulerStatus == null) {
				SyMUtil.updateADSchedulersettings("IS_SCHEDULER_ENABLE", false);
				adSchedulerStatus = SyMUtil.getADSchedulersettings("IS_SCHEDULER_ENABLE");
			}
			
			adreportSettings.put("enableADScheduler", adSchedulerStatus);
			
			SchedulerProviderInterface schedulerAPI = ApiFactoryProvider.getSchedulerAPI();
			String schedulerName = "ADUpdateScheduler";
			Long dateTime = System.currentTimeMillis();
			// Fetches the current ADUpdateScheduler schedule as JSON, evaluated against the
			// current time, and flattens it into a map for the response.
			JSONObject scheduler = schedulerAPI.getScheduleJsonValues(schedulerName,true,false,false,false,dateTime);
			Map schedulerMap = SyMUtil.jsonToMap(scheduler,false);
			
			String scheduleType = (String) schedulerMap.get("scheduleType");
			
			// Comma-joined strings are split into arrays so the client gets lists; for example,
			// daysOfWeek "1,3,5" becomes ["1","3","5"], and setNewScheduler does the reverse join.
			// monthlyWeekNum is split only for Monthly schedules performed by WeekDay.
			if(scheduleType.equals("Weekly")) {
				String[] daysOfWeek = schedulerMap.get("daysOfWeek").toString().split(",");
				schedulerMap.replace("daysOfWeek", daysOfWeek);
			} else if(scheduleType.equals("Monthly")) {
				String[] monthsList = schedulerMap.get("monthsList").toString().split(",");
				schedulerMap.replace("monthsList", monthsList);
				if(schedulerMap.get("monthlyPerform").equals("WeekDay")) {
					String[] monthlyWeekNum = schedulerMap.get("monthlyWeekNum").toString().split(",");
					schedulerMap.replace("monthlyWeekNum", monthlyWeekNum);
				}
			}
			
			adreportSettings.put("scheduler", schedulerMap);			
			adreportSettings.putAll(ADReportsUtility.getADReportsMailSettings());

		} catch (Exception e) {
			log.log(Level.WARNING, "Exception while loading personalise page", e);
			throw e;

		}

		return adreportSettings;
	}
	
	
	/**
	 * Never throws. Failures in the first block are logged and reported as status false, and the
	 * emailed report list is still rewritten. "status" appears in the response only when that
	 * rewrite succeeds.
	 */
	public Map saveADReportSettings(Long customerID, Map adReportSettings) {

		Map response = new HashMap();
		boolean status = false;
		boolean settingsSaved = false;
		try {
			String email = null;
			
			Boolean updateOnlyModified = (Boolean) adReportSettings.get("updateOnlyModified");
			
			int updateType;
			
			// updateOnlyModified must be a non-null Boolean; true maps to update type 5001 and
			// false to 5000, the pair that getAdReportsSettings reads back.
			if(updateOnlyModified) {
				updateType = 5001;
			} else {
				updateType = 5000;
			}
			
			List domainsToAdd = (List) adReportSettings.get("scheduledDomains");
			
			// A non-empty list is written as the new scope, and updateDomainsToDB also calls
			// changeADUpdateStatus first; an empty list only calls changeADUpdateStatus.
			if(!domainsToAdd.isEmpty()) {
				
				updateDomainsToDB(domainsToAdd, "Add", updateType);
				
			} else {
				ADUpdateScopeProvider.getInstance().changeADUpdateStatus();
			}
			
			
			//Update AD Scheduler Settings
			Boolean adSchedulerStatus = (Boolean) adReportSettings.get("enableADScheduler");
			
			String schedulerName = "ADUpdateScheduler";
			
			// Enabling sets the scheduler state, rebuilds the schedule from the submitted
			// scheduler map and hides the ADSYNC_NOT_SCHEDULE message. Disabling only changes the
			// state and shows that message again, leaving the stored schedule as it is.
			if(adSchedulerStatus) {
				ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(),schedulerName);
				setNewScheduler(adReportSettings,customerID);
				 MessageProvider.getInstance().hideMessage("ADSYNC_NOT_SCHEDULE");
			} else {
				ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(),schedulerName);
				MessageProvider.getInstance().unhideMessage("ADSYNC_NOT_SCHEDULE");
			}
			log.log(Level.INFO, "adSchedulerState  " + adSchedulerStatus);
			
			// Read before the update so the old and new values can be compared for the event log
			// below.
			Boolean prevState = SyMUtil.getADSchedulersettings("IS_SCHEDULER_ENABLE");
			
			
			SyMUtil.updateADSchedulersettings("IS_SCHEDULER_ENABLE", adSchedulerStatus);
			
			String adSchedulerEnabledI18N = "dc.reports.adScheduler_enabled";
			String adSchedulerDisabledI18N = "dc.reports.adScheduler_disabled";
			
			String owner = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			// log an event only when the scheduler state actually changes
			 if(adSchedulerStatus.equals(true) && prevState.equals(false)) {
			            // Event 795 pairs with the enabled message key and 796 with the disabled
			            // one; each is recorded under the current login name for this customer.
			            DCEventLogUtil.getInstance().addEvent(795,owner, null, adSchedulerEnabledI18N, "", true,customerID);
			        }
			        else if(adSchedulerStatus.equals(false) && prevState.equals(true)) {
			            DCEventLogUtil.getInstance().addEvent(796,owner , null, adSchedulerDisabledI18N, "", true,customerID);
			}
			 
			// email settings
			
		     Boolean isshowEmailTab=(Boolean) adReportSettings.get("isShowMailTab");
			
			 // Mail settings are saved only when the mail tab is shown, but IS_REPORT_EMAIL_ENABLE
			 // is stored in both cases.
			 if(isshowEmailTab){
				 ADReportsUtility.saveADReportMailSettings(adReportSettings);
			    }
			 SyMUtil.updateADSchedulersettings("IS_REPORT_EMAIL_ENABLE", isshowEmailTab);
			 // Reached only when every step above succeeded; this value becomes the reported
			 // status.
			 settingsSaved = true;
		} catch (Exception ee) {
			log.log(Level.WARNING, "Error values in ReportsToEmailDetails", ee);
		}

		// list to save view_id from reportstoemailTemp

		List list = null;
		Integer view_id = null;
		// Collects each VIEW_ID from ReportsToEmailTemp. A failure here is logged and keeps
		// whatever was collected so far, so the rewrite below still runs, with a partial or empty
		// list.
		try {
			list = new ArrayList();
			
	    	SelectQuery query = new SelectQueryImpl(Table.getTable("ReportsToEmailTemp"));
			query.addSelectColumn(Column.getColumn("ReportsToEmailTemp", "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ReportsToEmailTemp");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					if (row != null) {
						view_id = (Integer) row.get("VIEW_ID");
					}
					list.add(view_id);
				}
			}
		} catch (Exception ee) {
			log.log(Level.WARNING,
					"Error in Retrieving data from ReportsToEmailTemp to ReportsToEmail ", ee);
		}

		DataObject d = null;
		// Replaces ReportsToEmail wholesale: all rows are deleted and committed first, then each
		// collected VIEW_ID is added and committed one at a time, so an error midway leaves only
		// the rows added so far.
		try {
			Persistence per = (Persistence) BeanUtil.lookup("Persistence");
			d = per.get("ReportsToEmail", (Criteria) null);
			d.deleteRows("ReportsToEmail", (Criteria) null);
			per.update(d);
			for (int i = 0; i < list.size(); i++) {
				Row r = new Row("ReportsToEmail");
				r.set("VIEW_ID", list.get(i));
				d.addRow(r);
				per.update(d);
			}
			// status follows settingsSaved. For example, if the scheduler step threw, the list is
			// still copied but the response carries false and the failure message.
			status = settingsSaved;
			response.put("status", status);
			response.put("message", status ? "AD Report Settings has been updated successfully" : "Failure while saving Reports Settings");
			
		} catch (Exception e) {
			log.log(Level.WARNING, "Error in saveSelectedReports methods",	e);
			response.put("message", "Failure while saving Reports Settings");
		}
		return response;
	}
	
	/**
	 * Resets the AD update status, then, for the Add operation, writes each domain's string form
	 * to the update scope with the given update type. Any other operation type only performs the
	 * reset.
	 */
	private void updateDomainsToDB(List domains, String operationType, int updateType)
			throws SyMException, DataAccessException {
		log.log(Level.FINEST,
				"Inside updateDomainsToDB method.., Domains :" + domains);

		ADUpdateScopeProvider.getInstance().changeADUpdateStatus();
		if (operationType.equals("Add")) {
			for (int i = 0; i < domains.size(); i++) {
				ADUpdateScopeProvider.getInstance().addOrUpdateADUpdateScope(domains.get(i).toString(),updateType, true);

			}
		}
	}
	
	/**
	 * Converts the client's list fields back to comma-joined strings in place, changing the
	 * caller's scheduler map, then recreates the ADUpdateScheduler schedule that runs the
	 * ADUpdateTask workflow under the current login name and customer. The list elements must be
	 * Strings for Collectors.joining to work; for example, a Weekly daysOfWeek of ["1","3","5"] is
	 * stored as "1,3,5".
	 */
	public void setNewScheduler(Map adReportSettings,Long customerID) throws Exception {
		Map schedulerMap = (Map) adReportSettings.get("scheduler");
		
		String scheduleType = (String) schedulerMap.get("scheduleType");
		
		
		if(scheduleType.equals("Weekly")) {
			String daysOfWeek = ((ArrayList)schedulerMap.get("daysOfWeek")).stream().collect(Collectors.joining(",")).toString();
			schedulerMap.replace("daysOfWeek",daysOfWeek);
		} else if(scheduleType.equals("Monthly")) {
			String monthsList = ((ArrayList)schedulerMap.get("monthsList")).stream().collect(Collectors.joining(",")).toString();
			schedulerMap.replace("monthsList",monthsList);
			if(schedulerMap.get("monthlyPerform").equals("WeekDay")) {
				String monthlyWeekNum = ((ArrayList)schedulerMap.get("monthlyWeekNum")).stream().collect(Collectors.joining(",")).toString();
				schedulerMap.replace("monthlyWeekNum",monthlyWeekNum);
			}
		}
		
		JSONObject scheduler = new JSONObject(schedulerMap);
		
		String operationType = String.valueOf(50);
		String workflowName = "ADUpdateTask";
		String workEngineId="DesktopCentral";
		ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(scheduler, operationType, "ADUpdateTask", "ADUpdateScheduler", workEngineId, workflowName, "com.adventnet.sym.server.activedir.task.ADUpdateTask", null, null, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(),customerID,null);
		
	}	
	
}
