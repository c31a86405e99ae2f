/*
 * Keeps the results of asking an agent for its logged-on users in one shared cache entry,
 * RDS_USER_REFRESH. That entry is a HashMap from resource ID to a detail map holding the status,
 * user list, resource ID and last update time. startRefreshAgentUserList seeds an INIT entry,
 * triggers the agent through ServiceUtil and polls the cache. Polling stops when
 * addOrUpdateRDSUserLoginCache records the agent's XML reply as success or failure, or when eight
 * seconds pass. Once a status is read, a single background thread sleeps five minutes and then
 * drops entries older than that. The add method and both clear methods read, modify and write back
 * the whole map while holding USER_REFRESH_CACHE_LOCK.
 */
package com.adventnet.sym.server.tools.rds;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.tools.ServiceUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves both as the cache helper and as the Runnable body of the cleanup thread, since
 * startDelCacheThread hands this instance to the Thread.
 */
public class RDSUserRefreshHandler implements Runnable{

	private static RDSUserRefreshHandler rdsUserRefreshHandler = null;
	private static Logger logger = Logger.getLogger("RDSLogger");
	/**
	 * Stays true from the moment a cleanup thread is scheduled until its sweep finishes, and
	 * startDelCacheThread reads it to avoid starting a second thread.
	 */
	public static volatile boolean isdelUserCacheThreadRunning = false;
	
	/**
	 * Five minutes in milliseconds, used both as the cleanup thread's sleep and as the age past
	 * which clearUserRefreshCache drops an entry.
	 */
	public static final long RDS_CLEAR_USERREFRESH_CACHE_TIMEOUT = 300000;
	/**
	 * Eight seconds, the longest time startRefreshAgentUserList polls for an agent reply.
	 */
	public static final long RDS_GET_REFERSH_USER_TIMEOUT = 8000;
	/**
	 * Status codes stored under REFRESH_USERLIST_STATUS: INIT is written when a refresh starts,
	 * and the poll loop stops early only on SUCCESS or FAILED.
	 */
	public static final int REFRESH_USERLIST_SUCCESS = 1;
	public static final int REFRESH_USERLIST_FAILED = 0;
	public static final int REFRESH_USERLIST_INIT = -1;
	public static final String DEL_CACHE_THREAD = "DELETE_USER_REFRESH_CACHE";
	
	/**
	 * Creates the shared instance on the first call, and later calls return that same object.
	 */
	public static RDSUserRefreshHandler getInstance(){
		if (rdsUserRefreshHandler==null) {
			rdsUserRefreshHandler = new RDSUserRefreshHandler();
		}
		return rdsUserRefreshHandler;
	}
	/**
	 * Holds the cleanup thread last started, which run logs and synchronizes on.
	 */
	private static Thread threadToDeleteCache = null;
	/**
	 * Guards the read-modify-write of the RDS_USER_REFRESH map, so concurrent updates and clears
	 * do not overwrite each other's changes.
	 */
	private static final Object USER_REFRESH_CACHE_LOCK = new Object();
	public void startDelCacheThread(){
		logger.log(Level.INFO,"RDSUserRefreshHandler::startDelCacheThread -> Is Deletion Thread Running - {0}", isdelUserCacheThreadRunning);
		// The flag is set to true before the thread starts, and back to false after the cleanup
		// completes.
		synchronized(RDSUserRefreshHandler.class){
		// The check and the set happen together under the class lock, so of several concurrent
		// callers only one starts a thread, and later calls do nothing until run resets the flag.
		if(!isdelUserCacheThreadRunning){
			isdelUserCacheThreadRunning = true;
			threadToDeleteCache = new Thread(this,DEL_CACHE_THREAD);
			threadToDeleteCache.start();
			logger.log(Level.INFO,"Thread started to delete User Refresh Cache");
		}
		}
	} 


	@Override
	public void run() {
		try{
			logger.log(Level.INFO," Delete UserRefreshCache Thread state - {0}",threadToDeleteCache.getState());
			synchronized(threadToDeleteCache){
				isdelUserCacheThreadRunning = true;
				logger.log(Level.FINE,"Deletion Thread wait time - {0}",RDS_CLEAR_USERREFRESH_CACHE_TIMEOUT);
				// Sleeping the full timeout before the sweep means entries last written before
				// this thread started have aged to about the timeout, so they are removed unless
				// they were updated again.
				Thread.sleep(RDS_CLEAR_USERREFRESH_CACHE_TIMEOUT);
				clearUserRefreshCache();
				// Reset only after a completed sweep, which lets the next startDelCacheThread call
				// schedule another one.
				isdelUserCacheThreadRunning = false;
				logger.log(Level.INFO,"Delete UserRefreshCache Thread Completed");
			}
		}catch(Exception e){
			// Any exception here, including an interrupt during the sleep, is logged and ends the
			// thread.
			logger.log(Level.WARNING,"Exception in running Delete UserRefreshCache Thread - {0}",e);
		}
		
	}
	public void addOrUpdateUserRefreshDetailsCache(Long resourceID, Integer statusInt, String loggedOnUsers) {

		String sourceMethod = "RDSUserRefreshHandler::addOrUpdateUserRefreshDetailsCache";
		logger.log(Level.FINE, "ADD OR UPDATE ARGUMENTS VALUE - resourceID  {0} statusInt - {1} loggedOnUsers - {2}", new Object[] { resourceID, statusInt, loggedOnUsers });
		try {
			synchronized (USER_REFRESH_CACHE_LOCK) {
			// Returns an empty map when nothing is cached, so the first add creates the map that
			// is then stored.
			HashMap getUserRefreshMapCache = getRDSUserRefreshFromCache();
			HashMap refreshUserListMap = new HashMap();

			// An existing detail map is updated in place, keeping any other keys it holds;
			// otherwise a new map with the four keys is built.
			if ((!getUserRefreshMapCache.isEmpty()) && getUserRefreshMapCache.containsKey(resourceID)) {
				logger.log(Level.FINEST, "{0} -> User RefreshCache : {1}",new Object[] { sourceMethod, getUserRefreshMapCache });
				refreshUserListMap = (HashMap) getUserRefreshMapCache.get(resourceID);
				refreshUserListMap.put("REFRESH_USERLIST_STATUS", statusInt);
				refreshUserListMap.put("LOGGED_ON_USERS", loggedOnUsers);
				refreshUserListMap.put("RESOURCE_ID", resourceID);
				// clearUserRefreshCache ages entries by UPDATED_TIME, so every add or update
				// restarts that entry's five-minute window.
				refreshUserListMap.put("UPDATED_TIME", System.currentTimeMillis());
				getUserRefreshMapCache.put(resourceID, refreshUserListMap);
				logger.log(Level.INFO, "{0} Updating User RefreshCache for Resource ID - {1}", new Object[] { sourceMethod, refreshUserListMap });
				// The whole map is written back, so the cache holds the change whether or not the
				// fetched map was shared with it.
				setRDSUserRefreshStatusToCache(getUserRefreshMapCache);
			} else {
				logger.log(Level.INFO, "{0} ---------- Adding UserRefreshCache for Resource ID - {1} --------------", new Object[] { sourceMethod, resourceID });
				refreshUserListMap.put("RESOURCE_ID", resourceID);
				refreshUserListMap.put("REFRESH_USERLIST_STATUS", statusInt);
				refreshUserListMap.put("LOGGED_ON_USERS", loggedOnUsers);
				refreshUserListMap.put("UPDATED_TIME", System.currentTimeMillis());
				getUserRefreshMapCache.put(resourceID, refreshUserListMap);
				logger.log(Level.INFO, "{0} Adding User RefreshCache for Resource ID - {1}", new Object[] { sourceMethod, refreshUserListMap });
				setRDSUserRefreshStatusToCache(getUserRefreshMapCache);
			}
			}
		} catch (Exception ex) {
			// Failures are logged and swallowed, so callers get no sign that the update was lost.
			logger.log(Level.WARNING, sourceMethod + " -> Caught exception while update in cache : ", ex);
		}
	}

	/*
	 * Get user refresh status from cache for the given resourceID, or null if none is cached
	 */
	public Integer getUserRefreshStatusFromCache(Long resourceID) {
		// Returns null both when the resource has no entry and when reading or parsing fails; the
		// status is read through its string form, so a seeded entry yields -1.
		String sourceMethod = "RDSUserRefreshHandler::getUserRefreshListStatusCache";
		try {
			HashMap userRefreshStatusHash = getRDSUserRefreshFromCache();
			Integer userRefreshStatus = null;
			if (!userRefreshStatusHash.isEmpty()) {
				logger.log(Level.FINEST, "{0}User Refresh Hash is: {1}", new Object[] { sourceMethod, userRefreshStatusHash });
				if (userRefreshStatusHash.containsKey(resourceID)) {
					HashMap rdsUserRefreshCacMap = (HashMap) userRefreshStatusHash.get(resourceID);
					userRefreshStatus = Integer.parseInt(rdsUserRefreshCacMap.get("REFRESH_USERLIST_STATUS").toString());
				}

			}
			logger.log(Level.FINE, "{0}User Refresh Status for resourceID{1} is : {2}", new Object[] { sourceMethod, resourceID, userRefreshStatus });
			return userRefreshStatus;
		} catch (Exception exp) {
			logger.log(Level.WARNING, sourceMethod + " -> Caught exception while Getting Users Refresh List status from cache : ", exp);
		}
		return null;
	}

	/*
	 * returns the value cached under RDS_USER_REFRESH: a hashmap of resourceid as key and that resource's refresh details map as value
	 */
	public HashMap getRDSUserRefreshFromCache() throws Exception {

		HashMap userRefreshStatusHash = new HashMap();
		// A cached value is cast to HashMap; when nothing is cached a new empty map is returned,
		// so callers never get null from here.
		Object rdsUserRefreshObj = ApiFactoryProvider.getCacheAccessAPI().getCache("RDS_USER_REFRESH", 2);
		if (rdsUserRefreshObj != null) {
			userRefreshStatusHash = (HashMap) rdsUserRefreshObj;
		}
		logger.log(Level.FINE, "RDSUserRefreshHandler::getRDSUserRefreshFromCache -> userRefreshStatusHash : {0}", userRefreshStatusHash);
		return userRefreshStatusHash;
	}

	/*
	 * puts the given hash map of refresh details corresponding to each resource_id into the cache under RDS_USER_REFRESH
	 */
	public void setRDSUserRefreshStatusToCache(final HashMap userRefreshStatusHash) {

		logger.log(Level.FINE, "RDSUserRefreshHandler::setRDSUserRefreshStatusToCache -> userRefreshStatusHash : {0}", userRefreshStatusHash);
		// Replaces the whole RDS_USER_REFRESH value; the add and clear methods call it while
		// holding USER_REFRESH_CACHE_LOCK.
		ApiFactoryProvider.getCacheAccessAPI().putCache("RDS_USER_REFRESH", userRefreshStatusHash, 2);
	}
	
	/*
	 * get user refresh details for the given resource id
	 */
	public HashMap getUserRefreshDetailsMapForResID(Long resourceID) {
		// Gives an empty map when the resource has no entry and null if reading the cache throws;
		// startRefreshAgentUserList calls it only after reading a SUCCESS status.
		String sourceMethod = "RDSUserRefreshHandler::getUserRefreshDetailsMapForResID";
		try {
			HashMap userRefreshDetCache = getRDSUserRefreshFromCache();
			HashMap userRefreshMap = new HashMap();

			if ((userRefreshDetCache != null) && (!userRefreshDetCache.isEmpty())) {
				logger.log(Level.FINEST, "{0}User Refresh Details from cache for resID:{1} userRefreshDetCache -{2}", new Object[] { sourceMethod, resourceID, userRefreshDetCache });
				if (userRefreshDetCache.containsKey(resourceID)) {
					userRefreshMap = (HashMap) userRefreshDetCache.get(resourceID);
				}
			}
			logger.log(Level.FINE, "{0}User Refresh Details from resourceID {1} is : {2}", new Object[] { sourceMethod, resourceID, userRefreshMap });
			return userRefreshMap;
		} catch (Exception exp) {
			logger.log(Level.WARNING, sourceMethod + " -> Caught exception while Getting shadow user session for resourceID - " + resourceID + "  from cache : ", exp);
		}
		return null;
	}

	/*
	 * adds to cache xml received from client
	 */
	public void addOrUpdateRDSUserLoginCache(String stringXML) {
		try {
			String loggedOnUsers = "--";
			String resourceIDStr = null;
			Long resourceID = null;
			String status = null;
			// Defaults to FAILED with "--" as the list, so a reply lacking LOGGED_ON_USERS is
			// recorded as a failed refresh, which still ends the caller's poll.
			Integer intStatus = REFRESH_USERLIST_FAILED;
			DataObject dataObject = SyMUtil.convertXMLToDO(stringXML.getBytes());
			Iterator iter = dataObject.getRows("AgentParams");
			logger.log(Level.INFO, "UPDATE CACHE FROM AGENT - {0}", stringXML);
			HashMap loggedOnUserMap = new HashMap();

			// Each AgentParams row becomes a name/value pair, and a repeated name keeps the last
			// row's value.
			while (iter.hasNext()) {
				Row dataRow = (Row) iter.next();
				String paramName = (String) dataRow.get("PARAM_NAME");
				String paramValue = (String) dataRow.get("PARAM_VALUE");
				loggedOnUserMap.put(paramName, paramValue);
			}

			// Without RESOURCE_ID the entry is stored under a null key; a non-numeric value makes
			// Long.valueOf throw, so nothing is cached and no event is sent.
			if (loggedOnUserMap.get("RESOURCE_ID") != null) {
				resourceIDStr = (String) loggedOnUserMap.get("RESOURCE_ID");
				resourceID = Long.valueOf(resourceIDStr);
			}

			if (loggedOnUserMap.get("LOGGED_ON_USERS") != null) {
				loggedOnUsers = (String) loggedOnUserMap.get("LOGGED_ON_USERS");
				// The user list is HTML-encoded before caching, so every reader of LOGGED_ON_USERS
				// receives the encoded form.
				loggedOnUsers = DMIAMEncoder.encodeHTML(loggedOnUsers);
				intStatus = REFRESH_USERLIST_SUCCESS;
			}
			logger.log(Level.INFO, "UPDATE CACHE FROM AGENT - {0}", loggedOnUserMap);
			addOrUpdateUserRefreshDetailsCache(resourceID, intStatus, loggedOnUsers);
			// The group event is raised only after the cache write has been attempted, once per
			// reply.
			GroupEventNotifier.getInstance().actionCompleted(resourceID, GroupEventNotifierConstants.RDS_USER_REFRESH);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "RDSUserRefreshHandler::addOrUpdateRDSUserLoginCache - {0}", ex);
		}
	}
	/*
	 * Clear user refresh cache
	 */
	public void clearUserRefreshCache(){
		String methodName = "RDSUserRefreshHandler::clearUserRefreshCache";
		logger.log(Level.INFO,"{0}----------- Clear UserRefreshCache Started -----------",methodName);
		try{
			// The cutoff is taken before waiting for the lock, so entries updated while waiting
			// are judged against the earlier time and kept.
			Long currentTime =System.currentTimeMillis();
			synchronized (USER_REFRESH_CACHE_LOCK) {
			HashMap userRefershTempHash = new HashMap();
			HashMap userRefreshFromCache = getRDSUserRefreshFromCache();
			if((userRefreshFromCache!=null)&&(!userRefreshFromCache.isEmpty())){
				for (Iterator iterator = userRefreshFromCache.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					Long resourceID = (Long) entry.getKey();
					userRefershTempHash = (HashMap)userRefreshFromCache.get(resourceID); 
					Long updatedTimeMillis = (Long) userRefershTempHash.get("UPDATED_TIME");
					// Example: an entry updated at 1,000,000 expires at 1,300,000 and is removed
					// only if currentTime is 1,300,001 or later.
					updatedTimeMillis = updatedTimeMillis+RDS_CLEAR_USERREFRESH_CACHE_TIMEOUT;
					if(updatedTimeMillis<currentTime){
						// Removing through the iterator avoids a ConcurrentModificationException
						// during the loop.
						iterator.remove();
						logger.log(Level.INFO, "{0} -> Removed Cache Entry for resourceID - {1}",new Object[] { methodName, resourceID });
					}
				}
				// Written back even when nothing was removed; an empty cached map is neither swept
				// nor rewritten.
				setRDSUserRefreshStatusToCache(userRefreshFromCache);
				logger.log(Level.INFO, " -> userRefreshFromCache after deletion - {0}",userRefreshFromCache);
			}
			}
		logger.log(Level.INFO,"{0}----------- Clear UserRefreshCache Ended -----------",methodName);
		}catch(Exception ex){
			logger.log(Level.WARNING,"RDSUserRefreshHandler::clearUserRefreshCache - {0}",ex);
		}
			
	}
	
	public void clearUserRefreshCacheForResourceID(Long resourceID){
		String sourceMethod = "RDSUserRefreshHandler:clearUserRefreshCacheForResourceID";
		try{
			synchronized (USER_REFRESH_CACHE_LOCK) {
			HashMap userRefreshMapCache = getRDSUserRefreshFromCache();
			// Nothing is written when the cached map is empty; otherwise the map is written back
			// even if the resource had no entry.
			if(!userRefreshMapCache.isEmpty()){
				logger.log(Level.FINEST,"{0} -> userRefreshDetails from Cache is : {1}", new Object[] { sourceMethod, userRefreshMapCache });
				if(userRefreshMapCache.containsKey(resourceID)){
					userRefreshMapCache.remove(resourceID);
					logger.log(Level.INFO,"{0} -> UserRefreshDetails removed for resource ID - {1}", new Object[] { sourceMethod, resourceID });
				}
				setRDSUserRefreshStatusToCache(userRefreshMapCache);
				logger.log(Level.INFO,"{0} -> UserRefreshDetails Cache at Last: {1}", new Object[] { sourceMethod, userRefreshMapCache });
			}
			}
		}catch(Exception exp){
			logger.log(Level.WARNING, sourceMethod + " -> Caught exception while clearing UserRefreshDetails from cache : ", exp);
		}
	}
	

	/*
	 * Requests the logged on users list from the agent and waits for the result in cache
	 */
	
	public Properties startRefreshAgentUserList(Long resourceID,String computerName){
		
		String sourceMethod = "RDSUserRefreshHandler::startRefreshAgentUserList";
		boolean isUserRefreshStarted = false;
		Integer rdsUserRefreshStatus = null;
		boolean isServiceSuccess = false;
		Properties refreshProps = new Properties();
		String loggedOnUsersList = null;
		try {
			Long defaultWaitTime = RDS_GET_REFERSH_USER_TIMEOUT;
			Long timeOut;
			Long currentTime = (System.currentTimeMillis());
			// The deadline is the start time plus 8000 ms.
			timeOut = defaultWaitTime + currentTime;
			int initStatus = REFRESH_USERLIST_INIT;
			refreshProps.put("refreshStatus", initStatus);
			refreshProps.put("startUserRefresh","false");
			refreshProps.put("resourceID", resourceID.toString());
			refreshProps.put("computerName", computerName);
			// Seeding INIT before triggering the agent replaces any earlier SUCCESS or FAILED for
			// this resource, so the poll waits for the new reply rather than a stale one.
			addOrUpdateUserRefreshDetailsCache(resourceID, initStatus, "--");
			// Only a true result leads to polling; on false the status stays null, so
			// startUserRefresh remains "false" and refreshStatus keeps the Integer -1.
			isUserRefreshStarted = ServiceUtil.getInstance().getAgentUserLogonStatus(resourceID);
			logger.log(Level.INFO, "{0} -> isUserRefreshStarted - {1}", new Object[] { sourceMethod, isUserRefreshStarted });
			if(isUserRefreshStarted){
				// Reads every 500 ms after an initial sleep, so the 8000 ms limit allows about 16
				// reads; a status still at INIT when the deadline passes also ends the loop.
				do{
					Thread.sleep(500);
					rdsUserRefreshStatus = getUserRefreshStatusFromCache(resourceID);
				}while(((rdsUserRefreshStatus==null)||((( rdsUserRefreshStatus.equals(REFRESH_USERLIST_SUCCESS))||(rdsUserRefreshStatus.equals(REFRESH_USERLIST_FAILED))))==false)&&(System.currentTimeMillis() < timeOut));
			}
			
			// Any non-null status, including INIT left after a timeout, sets startUserRefresh to
			// "true" and refreshStatus to its string form, for example "-1".
			if(rdsUserRefreshStatus!=null){
				isServiceSuccess = true;
				refreshProps.put("refreshStatus", String.valueOf(rdsUserRefreshStatus));
				refreshProps.put("startUserRefresh" ,String.valueOf(isServiceSuccess));
				// Schedules the five-minute cleanup, and does nothing if one is already pending.
				getInstance().startDelCacheThread();	
			}
			if((rdsUserRefreshStatus!=null)&&(rdsUserRefreshStatus.equals(REFRESH_USERLIST_SUCCESS))){
				HashMap usersListHash = getUserRefreshDetailsMapForResID(resourceID);
				// A SUCCESS status is only written together with a LOGGED_ON_USERS value, so this
				// reads the encoded list from the agent reply.
				loggedOnUsersList = usersListHash.get("LOGGED_ON_USERS").toString();
				refreshProps.put("usersList", loggedOnUsersList);
			}
			HashMap refreshUserListCache = getRDSUserRefreshFromCache();
			logger.log(Level.INFO, "{0} -> After loop stopped in given time limit - {1}", new Object[] { sourceMethod, refreshUserListCache });
		} catch (SyMException exp) {
			// A SyMException's error code is returned under "error" and this resource's entry is
			// dropped; any other exception sets "error" to "true" instead.
			int errorCode = exp.getErrorCode();
			String errorMessage = exp.getMessage();
			refreshProps.put("startUserRefresh", "false");
			refreshProps.put("error", errorCode);
			clearUserRefreshCacheForResourceID(resourceID);	
			logger.log(Level.INFO, "Error code got : {0} & Error code Message : {1}", new Object[] { errorCode, errorMessage });
		} catch (Exception ex) {
			logger.log(Level.WARNING, sourceMethod + " -> Exception while refreshUsersList from request ..", ex);
			refreshProps.put("startUserRefresh", "false");
			refreshProps.put("error","true");
			clearUserRefreshCacheForResourceID(resourceID);	
		}
		return refreshProps;
	}
}
