/*
 * Runs a background directory update. executeTaskNow fills in any missing request attributes and
 * marks each target domain in a shared cache map. It then hands the attributes to the scheduler's
 * asynchronous thread pool. That cache map, from domain name to an integer status, also acts as a
 * busy flag: while it holds any entry, isUpdateInProgress is true and new starts are refused until
 * clearTaskList removes it. Separately, one persisted SyMTask row, found by task name, records
 * start time, completion time and status; updateADTaskDetails writes it and the two getters read
 * it.
 */
package com.adventnet.sym.server.activedir.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUpdateTaskExecutor {
	
	private static Logger logger =Logger.getLogger(ADUpdateTaskExecutor.class.getName());
	private static final String AD_UPDATE_TASK_NAME="AD_UPDATE_TASK";
	/**
	 * Cache key holding the domain-to-status HashMap read and written by every task-list method.
	 */
	private static final String AD_DOMAIN_TASK_STATUS_CACHE = "AD_DOMAIN_TASK_STATUS";

	
	/**
	 * Private, since every member is static.
	 */
	private ADUpdateTaskExecutor() {
		logger.log(Level.INFO, "ADUpdateTaskExecutor constructor called");
	}
	
	/**
	 * Class-level synchronization keeps the busy check and the marking of domains from
	 * interleaving with another start or task-list call on the same JVM. Defaults are written into
	 * the caller's own Hashtable.
	 */
	public static synchronized void executeTaskNow(Hashtable attributes) throws SyMException	{
		logger.log(Level.INFO,"ADUpdateTaskExecutor.executeTaskNow() invoked with hash: "+attributes);
		
		// Any leftover entry blocks a start, including one from an earlier run that never cleared.
		// This throw is outside the try, so it does not clear the list.
		if(isUpdateInProgress()){
			logger.log(Level.WARNING,"ADUpdate Task is already running.");
			throw new SyMException(1012,"ADUpdate Task is already running",null);
		}
		
		Integer resourceType=null;
		Integer updateType = null;
		List domainNames = null;
		String userName=null;
		try{
			if(attributes!=null){
				resourceType=(Integer) attributes.get("RESOURCE_TYPE");
				userName = (String)attributes.get("USER_NAME");
				updateType=(Integer) attributes.get("UPDATE_TYPE");
				domainNames =(List) attributes.get("DOMAIN_NAMES");
			}else{
				// A fresh table lets the defaults below be stored and forwarded to the scheduler.
				attributes = new Hashtable();
			}
			if(resourceType == null) {
				logger.log(Level.WARNING,"ADUpdateTaskExecutor: excuteTaskNow() invoked with RESOURCE_TYPE as null. Setting to UNKNOWN");
				resourceType = new Integer(111);
				attributes.put("RESOURCE_TYPE", resourceType);
			}
			if(updateType == null) {
				logger.log(Level.WARNING,"ADUpdateTaskExecutor: excuteTaskNow() invoked with UPDATE_TYPE as null. Setting to COMPLETE_UPDATE");
				updateType = new Integer(5000);
				attributes.put("UPDATE_TYPE", updateType);
			}
			if(domainNames == null) {
				logger.log(Level.WARNING,"ADUpdateTaskExecutor: excuteTaskNow() invoked with DOMAIN_NAMES as null. Taking all AD Domains");
				// If this returns an empty list, no domain gets marked, so the busy check stays
				// false while the task runs; a null result fails at size() and ends in the generic
				// error path.
				domainNames = SoMUtil.getInstance().getADManagedDomainNames();
				attributes.put("DOMAIN_NAMES", domainNames);
			}
			
			//marking every domain as waiting (5005)
			int domainsCnt = domainNames.size();
			for(int s=0; s<domainsCnt; s++){
				String domainName = (String)domainNames.get(s);
				addToTaskList(domainName, new Integer(5005));
			}
			
			
			HashMap taskInfoMap = new HashMap();
			taskInfoMap.put("taskName", "ADUpdateTask");
			taskInfoMap.put("schedulerTime", System.currentTimeMillis());
			Properties asyncProps = new Properties();
			// Properties extends a Hashtable of objects, so the Integer and List values are copied
			// through as they are, not turned into strings.
			asyncProps.putAll(attributes);
			
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.activedir.task.ADUpdateTask",taskInfoMap,asyncProps,"asynchThreadPool");
			logger.log(Level.INFO,"Task info which is passed to Scheduler.executeAsynchronously(): "+taskInfoMap+ " and with attributes :: "+asyncProps);
		}catch(SyMException ex){
			clearTaskList();
			throw ex;
		}catch(Exception ex){
			clearTaskList();
			throw new SyMException(1001,ex);
		}
	}
	
	/**
	 * Read-modify-write: the whole map is fetched, changed and set back, so a change is only
	 * visible once set() runs.
	 */
	public static synchronized void addToTaskList(String domainName, Integer taskStatus){
		logger.log(Level.INFO,"Adding to ADUpdate TaskList: domain name: "+domainName + "   with status: "+taskStatus);
		HashMap domainToTaskStatus = (HashMap) CacheAccess.getMapImpl().OrgCache.key(AD_DOMAIN_TASK_STATUS_CACHE).get();
		if(domainToTaskStatus == null){
			domainToTaskStatus = new HashMap();
		}
		domainToTaskStatus.put(domainName, taskStatus);
		CacheAccess.getMapImpl().OrgCache.key(AD_DOMAIN_TASK_STATUS_CACHE).set(domainToTaskStatus);
	}
	
	/**
	 * Same body as addToTaskList; it adds the domain if it is absent.
	 */
	public static synchronized void updateTaskStatus(String domainName, Integer taskStatus){
		logger.log(Level.INFO,"Update for TaskList: domain name: "+domainName + "   with status: "+taskStatus);
		HashMap domainToTaskStatus = (HashMap) CacheAccess.getMapImpl().OrgCache.key(AD_DOMAIN_TASK_STATUS_CACHE).get();
		if(domainToTaskStatus == null){
			domainToTaskStatus = new HashMap();
		}
		domainToTaskStatus.put(domainName, taskStatus);
		CacheAccess.getMapImpl().OrgCache.key(AD_DOMAIN_TASK_STATUS_CACHE).set(domainToTaskStatus);
	}
	
	/**
	 * A missing or empty map both mean no run is active.
	 */
	public static synchronized boolean isUpdateInProgress(){
		HashMap domainToTaskStatus = (HashMap) CacheAccess.getMapImpl().OrgCache.key(AD_DOMAIN_TASK_STATUS_CACHE).get();
		if(domainToTaskStatus != null && !domainToTaskStatus.isEmpty()){
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the cache key itself rather than emptying the map; the key is left alone when it is
	 * already absent.
	 */
	public static synchronized void clearTaskList(){
		HashMap domainToTaskStatus = (HashMap) CacheAccess.getMapImpl().OrgCache.key(AD_DOMAIN_TASK_STATUS_CACHE).get();
		if(domainToTaskStatus != null){
			CacheAccess.getMapImpl().OrgCache.key(AD_DOMAIN_TASK_STATUS_CACHE).remove();	
		}
	}
	
	/**
	 * Returns null when there is no row, no completion time, a non-positive value, or a lookup
	 * error.
	 */
	public static Long getLastUpdatedTime(){
		
		Long lastUpdatedTime = null;
		try{
			DataObject taskDO = getADUpdateSyMTaskDO();
			if(taskDO != null && !taskDO.isEmpty()){
				Row taskRow = taskDO.getRow("SyMTask");
				lastUpdatedTime = (Long) taskRow.get("COMPLETION_TIME");
				//only when the update is finished
				if(lastUpdatedTime != null && lastUpdatedTime <=0){
					lastUpdatedTime = null;
				}
			}
		}catch(Exception ex){
			logger.log(Level.WARNING,"Caught exception while getting AD Last Updated Time.",ex);
		}
		return lastUpdatedTime;
	}
	
	
	/**
	 * STATUS is stored as text. A null or non-numeric value throws inside the try and yields
	 * false; only the value 5004 gives true.
	 */
	public static boolean isADUpdatesIncomplete(){

		boolean isIncomplete=false;
		try{
			DataObject taskDO = getADUpdateSyMTaskDO();
			if(taskDO != null && !taskDO.isEmpty()){
				Row taskRow = taskDO.getRow("SyMTask");
				String statusStr = (String) taskRow.get("STATUS");
				if(Integer.parseInt(statusStr) == 5004){
					isIncomplete = true;
				}
			}
		}catch(Exception ex){
			logger.log(Level.WARNING,"Caught exception while getting AD Last Updated Status.",ex);
		}
		return isIncomplete;

	}
	
	/**
	 * Updates the single row when present, otherwise inserts it. A null status throws at
	 * toString() and is only logged, so nothing is saved.
	 */
	public static void updateADTaskDetails(Long startTime, Long endTime, Integer status){

		DataObject taskDO = getADUpdateSyMTaskDO();
		try{
			if(taskDO != null && !taskDO.isEmpty()){
				Row taskRow = taskDO.getRow("SyMTask");
				if(startTime != null){
					taskRow.set("START_TIME", startTime);
				}
				if(endTime !=null){
					taskRow.set("COMPLETION_TIME", endTime);
				}
				taskRow.set("STATUS", status.toString());
				taskDO.updateRow(taskRow);
				SyMUtil.getPersistence().update(taskDO);
			}else{
				// A new row takes startTime as both creation and start time, so a null startTime
				// leaves both unset.
				taskDO = SyMUtil.getPersistence().constructDataObject();
				Row taskRow = new Row("SyMTask");
				taskRow.set("TASK_NAME", AD_UPDATE_TASK_NAME);
				taskRow.set("CREATION_TIME", startTime);
				taskRow.set("START_TIME", startTime);
				taskRow.set("STATUS", status.toString());
				taskRow.set("REMARKS", "--");
				if(endTime != null){
					taskRow.set("COMPLETION_TIME", endTime);	
				}
				taskDO.addRow(taskRow);
				SyMUtil.getPersistence().add(taskDO);
			}
		}catch(Exception ex){
			logger.log(Level.WARNING,"Caught exception while updating AD update details in SyMTask table.",ex);
		}
	
	}
	
	/**
	 * Returns null on a lookup error; callers treat null and an empty result alike as "no row".
	 */
	private static DataObject getADUpdateSyMTaskDO(){
		DataObject taskDO = null;
		try{
			Criteria criteria = new Criteria(Column.getColumn("SyMTask","TASK_NAME"),AD_UPDATE_TASK_NAME,QueryConstants.EQUAL);
			taskDO = SyMUtil.getPersistence().get("SyMTask",criteria);
		}catch(Exception ex){
			logger.log(Level.WARNING,"Caught exception while getting AD update details from SyMTask table.",ex);
		}
		return taskDO;
	}

}
