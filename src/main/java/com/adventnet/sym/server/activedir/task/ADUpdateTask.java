/*
 * Runs one Active Directory reports update over a list of domains. The domains come either from
 * the task properties when UPDATE_TYPE is present (a caller-supplied run) or from the stored
 * update scope (a scheduled run). Each domain is checked for a reachable domain controller and
 * then bulk-updated through ADToDBUpdator, while its status code is written into
 * ADUpdateTaskExecutor's shared per-domain status map. The run is bracketed by the SyMTask row
 * (5004 at the start, 5002 in the finally block) and by a start and a completion event log entry
 * that share one event ID. After the loop it produces change and failure summaries and refreshes
 * the days-to-expire data.
 */
package com.adventnet.sym.server.activedir.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.activedir.ADDataProvider;
import com.adventnet.sym.server.activedir.ADDataUpdator;
import com.adventnet.sym.server.activedir.ADPostUpdateActionsHandler;
import com.adventnet.sym.server.activedir.ADToDBUpdator;
import com.me.dc.reports.core.ADUpdateScopeProvider;
import com.adventnet.sym.server.activedir.util.ADReportsUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.winaccess.ADAccessProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUpdateTask implements SchedulerExecutionInterface
{
	
public static final String TASK_NAME = "ADUpdate";
	
	private Logger logger;
	private String sourceClass;
	
	/**
	 * These three are instance fields set only inside the property branches, so a later
	 * executeTask call on the same instance with null or empty properties reuses the previous
	 * run's values rather than returning early.
	 */
	private Integer updateType=null;
	private List domainNames=null;
	private Long customerID = null;
	public ADUpdateTask()
	{
		logger = SyMLogger.getADLogger();
		sourceClass = "ADUpdateTask";
	}

	@Override
	public void executeTask(Properties taskProps) {
		// The guard lookup has its own try, so a failure reading the status is only logged and the
		// run goes on; a status of 5004 ends this call before anything is written.
		try{
			//5004: update in progress
			if(com.me.dc.reports.core.ADUpdateTaskExecutor.getADUpdateStatus() == 5004){
				logger.log(Level.WARNING,"ADUpdate Task is already running.");
				return;
			}
		}catch(Exception e){
			logger.log(Level.WARNING,e.toString());
		}
		
		String sourceMethod = "executeTask";
		// startTime serves as the SyMTask start, the currentTime handed to every domain's bulk
		// update, the summary reference time and the base for the total duration.
		Long startTime = new Long(System.currentTimeMillis());
		SyMLogger.info(logger, sourceClass, sourceMethod, "\n\n");
		SyMLogger.info(logger, sourceClass, sourceMethod, "========================================================================");
		SyMLogger.info(logger, sourceClass, sourceMethod, "========================================================================");
		SyMLogger.info(logger, sourceClass, sourceMethod, "ADUpdate Task is getting started at "+SyMUtil.getDate(startTime.longValue()));
		SyMLogger.info(logger, sourceClass, sourceMethod, "========================================================================");
		SyMLogger.info(logger, sourceClass, sourceMethod, "========================================================================");
		Long endTime = null;
		Long eventLogID = null;
		String userName="DC-SYSTEM-USER";
		LinkedHashMap domainsWithStatus = new LinkedHashMap();
		// Values are read with get rather than getProperty because the executor copies Integer and
		// List objects into these properties, and getProperty returns null for non-String values.
		if(taskProps != null && !taskProps.isEmpty()){
			// A non-null UPDATE_TYPE marks a caller-supplied run; the given domains and type are
			// also saved as the update scope, and a failure there is only logged.
			if(taskProps.get("UPDATE_TYPE")!=null) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "AD Reports update attributes is non null. Assuming this is invoked manually.");
				userName = (String)taskProps.get("USER_NAME");
				updateType=(Integer) taskProps.get("UPDATE_TYPE");
				domainNames =(List) taskProps.get("DOMAIN_NAMES");
				customerID = ((Long)taskProps.get("CUSTOMER_ID"));
				try {
					ADUpdateScopeProvider.getInstance().addOrUpdateADUpdateScope(domainNames,updateType);
				} catch(Exception ex) {
					SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating AD Update Scope - domains details in DB", ex);
				}
			} else {
				try {
					SyMLogger.info(logger, sourceClass, sourceMethod, "AD Reports update attributes is null. Assuming this is invoked from scheduler. So taking values from ADUpdateScope table.");
					ADReportsUtil adReportsUtil = new ADReportsUtil();
					domainNames = ADUpdateScopeProvider.getInstance().getDomainNamesFromADUpdateScope(true);
					updateType = ADUpdateScopeProvider.getInstance().getReportUpdateType();
					//Adding all the valid domains
					String[] domainNameArr = new String[domainNames.size()];
					// An invalid domain leaves a null slot at its index, so [dom1, bad, dom2] with
					// bad invalid gives [dom1, null, dom2]; the array only feeds the customer
					// lookup, and domainNames itself keeps every scoped domain for the loop below.
					for (int i = 0; i < domainNames.size(); i++) {
						String domain = (String) domainNames.get(i);
						if (adReportsUtil.isValidDomain(domain)) {
							domainNameArr[i] = domain;
						}
					}
					Criteria resCrit = new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"),domainNameArr, 8); //No i18n
					// If anything in this block throws, customerID keeps its earlier value, and
					// domainNames may already be set from the scope.
					customerID = CustomerInfoUtil.getInstance().getCustomerIDForResource(resCrit);
					SyMLogger.info(logger, sourceClass, sourceMethod,"customerID "+customerID);
				} catch(Exception ex) {
					SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving AD Update Scope details from DB", ex);
				}
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "ObjectStore - attributes value at ADUpdateTask " +taskProps );
		}
		
		// This also catches null or empty properties, since then neither branch runs and
		// domainNames holds whatever it held before.
		if(domainNames == null || domainNames.isEmpty()){
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot perform AD updates. Domains List passed as empty.");
			return;
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "AD update will be invoked for the Domains: "+domainNames);
		String i18n = "desktopcentral.server.activedir.task.AD_Reports_update_initiated";
		// The list text and the date are joined by @@@, e.g. "[dom1, dom2]@@@" followed by the
		// formatted start time.
		Object remarksArgs = domainNames+"@@@"+SyMUtil.getDate(startTime.longValue());
		DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
		// The returned ID is kept so that the completion entry at the end updates this same event
		// instead of adding another.
		eventLogID = dcEventLogUtil.addEvent(301, userName, null, i18n, remarksArgs, true, customerID);
		ArrayList syncFailedForDomains = new ArrayList();
		try{
			// No end time is passed here, so until the finally block runs the SyMTask row keeps
			// the previous run's COMPLETION_TIME beside status 5004.
			ADUpdateTaskExecutor.updateADTaskDetails(startTime, null, new Integer(5004));
			
			int domainsCnt = domainNames.size();
			long currentTime=startTime;
			for(int s=0; s<domainsCnt; s++){
				String domainName = (String)domainNames.get(s);
				try {
					Properties dcStatusProps = ADAccessProvider.getInstance().getDCStatus(domainName);
					// A null status result counts as reachable; only a non-null result whose
					// status property is not "true" (case-insensitive) skips the domain.
					if(dcStatusProps != null && !"true".equalsIgnoreCase(dcStatusProps.getProperty("status"))){ //No I18N
						SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot perform AD updates for domain: "+domainName+" Domain Controller is not reachable. Status Details: "+dcStatusProps);
						syncFailedForDomains.add(domainName);
						ADUpdateTaskExecutor.updateTaskStatus(domainName, new Integer(5003));
						domainsWithStatus.put(domainName,new Integer(5003));
						// For an unreachable domain the bulk update is still called, with 5003 in
						// the argument where the update type normally goes.
						ADToDBUpdator.getInstance().updateBulkADContents(domainName, new Integer(5003), currentTime,customerID);
					} else {
						long domainST = System.currentTimeMillis();
						SyMLogger.info(logger, sourceClass, sourceMethod, "------------------------------------------------------------------------");
						SyMLogger.info(logger, sourceClass, sourceMethod, "Starting ADUpdates for Domain: "+domainName+ " at: "+SyMUtil.getDate(domainST));
						SyMLogger.info(logger, sourceClass, sourceMethod, "------------------------------------------------------------------------");
						
						// The cached status is 5004 during the bulk update and 5002 after it, so
						// readers of the task list can see which domain is running.
						ADUpdateTaskExecutor.updateTaskStatus(domainName, new Integer(5004));
						ADToDBUpdator.getInstance().updateBulkADContents(domainName, updateType, currentTime,customerID);
						ADUpdateTaskExecutor.updateTaskStatus(domainName, new Integer(5002));
						
						long domainET = System.currentTimeMillis();
						// Integer division truncates to whole minutes: 150000 ms gives 2, and any
						// domain under 60000 ms reports 0.
						long domainTT = (domainET - domainST)/(60*1000);
						SyMLogger.info(logger, sourceClass, sourceMethod, "------------------------------------------------------------------------");
						SyMLogger.info(logger, sourceClass, sourceMethod, "Completing ADUpdates for Domain: "+domainName+ " at: "+SyMUtil.getDate(domainET) + " Time taken: "+domainTT+" minutes");
						SyMLogger.info(logger, sourceClass, sourceMethod, "------------------------------------------------------------------------");
						domainsWithStatus.put(domainName,new Integer(5002));
					}
				} catch(Exception ex) {
					// A failure stays confined to this domain and the loop goes on; the cache and
					// the stored AD update status get 5006, while domainsWithStatus records 5003,
					// the same code used for an unreachable domain.
					SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating contents of Domain: "+domainName, ex);
					ADUpdateTaskExecutor.updateTaskStatus(domainName, new Integer(5006));
					ADDataUpdator.getInstance().updateADUpdateStatus(getDomainID(domainName,customerID), 111, 
							5006, currentTime);
					domainsWithStatus.put(domainName,new Integer(5003));
				}
			}
				
		} catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while executing ADUpdate task.", ex);
		} finally{
			// This runs even if setup before the loop throws: the row gets its completion time and
			// 5002, and clearing the task list empties the status cache so executeTaskNow's
			// in-progress check passes again.
			endTime = new Long(System.currentTimeMillis());
			ADUpdateTaskExecutor.updateADTaskDetails(startTime, endTime, new Integer(5002));
			ADUpdateTaskExecutor.clearTaskList();
		}
		
		SyMLogger.info(logger, sourceClass, sourceMethod, "========================================================================");
		SyMLogger.info(logger, sourceClass, sourceMethod, "========================================================================");
		SyMLogger.info(logger, sourceClass, sourceMethod, "ADUpdate Task is completed at "+SyMUtil.getDate(endTime.longValue())+"");
		long totalTT = (endTime - startTime)/(60*1000);
		SyMLogger.info(logger, sourceClass, sourceMethod, "Domains updated: "+domainNames+ " Total time taken: "+totalTT+" minutes.");
        SyMLogger.info(logger, sourceClass, sourceMethod, "========================================================================");
        SyMLogger.info(logger, sourceClass, sourceMethod, "========================================================================");
        SyMLogger.info(logger, sourceClass, sourceMethod,"\n\n");
		SyMLogger.info(logger, sourceClass, sourceMethod, "Start of AD Changes Summary for domains: "+domainsWithStatus);
		ADPostUpdateActionsHandler adPostHandler = new ADPostUpdateActionsHandler();
		// domainsWithStatus is a LinkedHashMap, so the summary sees domains in processing order;
		// the failure summary gets only the unreachable domains, not those that threw.
		adPostHandler.generateADChangesSummary(domainsWithStatus,startTime);
		if(!syncFailedForDomains.isEmpty()){
			adPostHandler.generateADSyncFailureSummary(syncFailedForDomains);
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "End of AD Changes Summary for domains: "+domainsWithStatus);
		i18n = "desktopcentral.server.activedir.task.AD_Reports_update_completed";
		remarksArgs = domainNames+"@@@"+SyMUtil.getDate(endTime.longValue());
		// This rewrites the event created at the start, found by eventLogID, with the completion
		// text and the end time.
		dcEventLogUtil.addorUpdateEvent(eventLogID,301, userName, null, i18n, remarksArgs, true, customerID);
		SyMLogger.info(logger, sourceClass, sourceMethod, "Going to call updateDaysToExp method to update days to expire column");
		ADDataProvider.updateDaysToExp();

	}
	/**
	 * Returns the RESOURCE_ID of the managed domain row that matches both the NetBIOS name and the
	 * customer ID, or null when no row matches or the query throws; the failure path above passes
	 * that value on unchanged.
	 */
	public Long getDomainID(String domainName,Long customerId) {
		Long domainID = null;
		Criteria criteria;
		DataObject domainDO = null;
		try {
			criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, 0,false);
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
			domainDO = SoMUtil.getInstance().getManagedDomainDO(criteria);
			if(!domainDO.isEmpty()) {
				domainID = (Long) domainDO.getFirstValue("Resource","RESOURCE_ID");
			}
		} catch (SyMException | DataAccessException e) {
			logger.log(Level.SEVERE,"Domain not found in DB -> "+domainName);
		}
		return domainID;
				
	}
	
	public String toString(){
		return "ADUpdateTask created for domains: "+domainNames;
	
	}
}
