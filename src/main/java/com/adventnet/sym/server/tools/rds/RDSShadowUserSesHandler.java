/*
 * Keeps each computer's shadow user session details in one shared cache entry named
 * RDS_SHADOW_USER. The entry is a map from resource ID to an inner map with the keys RESOURCE_ID,
 * SHADOW_USERNAME and SHADOW_USER_STATUS. Every change reads the whole map through
 * getShadowUserDetailFromCache, edits it and writes all of it back through
 * setShadowUserDetailsToCache. For callers sharing the getInstance object, the synchronized
 * methods keep these steps from overlapping. Readers return the inner map, its status or a Row
 * built from it.
 */
package com.adventnet.sym.server.tools.rds;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.tools.factory.ToolsActionFactory;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSShadowUserSesHandler {

	private static RDSShadowUserSesHandler rdsShadowUserSesHandler = null;
	protected static Logger logger = Logger.getLogger("RDSLogger");

	public static boolean isdelUserCacheThreadRunning = false;

	public static final String CONNECT_DESKTOP = "Desktop";
	public static final String SHADOW_USER_SESSION = "ShadowUserSesion";

	/**
	 * These are the values stored under SHADOW_USER_STATUS. getShadowUserSessionStatus returns
	 * null, not NO_SHADOW_USER_SESSION, when a resource has no entry.
	 */
	public static final int SHADOW_USER_INIT = 0;
	public static final int SHADOW_USER_SUCCESS = 1;
	public static final int SHADOW_USER_FAILED = 2;
	public static final int NO_SHADOW_USER_SESSION = -1;

	public static synchronized RDSShadowUserSesHandler getInstance() {
		if (rdsShadowUserSesHandler == null) {
			rdsShadowUserSesHandler = new RDSShadowUserSesHandler();
		}
		return rdsShadowUserSesHandler;
	}

	/**
	 * Creates or overwrites the entry for resourceID with all three keys, so afterwards it holds
	 * exactly the given name and status. Errors are logged, not thrown.
	 */
	public synchronized void addOrUpdateShadowUserDetailsToCache(Long resourceID, String shadowUsername, Integer status) {

		try {
			HashMap shadowUserDetailsFromCache = getShadowUserDetailFromCache();
			// The existing inner map is edited in place. Writing the outer map back whole is what
			// stores the change in the cache entry.
			if (!shadowUserDetailsFromCache.isEmpty() && shadowUserDetailsFromCache.containsKey(resourceID)) {
				HashMap shadowUserCacheMap = (HashMap) shadowUserDetailsFromCache.get(resourceID);
				shadowUserCacheMap.put("RESOURCE_ID", resourceID);
				shadowUserCacheMap.put("SHADOW_USERNAME", shadowUsername);
				shadowUserCacheMap.put("SHADOW_USER_STATUS", status);
				shadowUserDetailsFromCache.put(resourceID, shadowUserCacheMap);

				logger.log(Level.INFO," -> Updating ShadowUserDetails : {0}",shadowUserCacheMap);
				setShadowUserDetailsToCache(shadowUserDetailsFromCache);
			} else {
				HashMap newShadowUserHashMap = new HashMap();
				newShadowUserHashMap.put("RESOURCE_ID", resourceID);
				newShadowUserHashMap.put("SHADOW_USERNAME", shadowUsername);
				newShadowUserHashMap.put("SHADOW_USER_STATUS", status);

				logger.log(Level.INFO," -> Newly Adding ShadowUserDetails : {0}", newShadowUserHashMap);
				shadowUserDetailsFromCache.put(resourceID, newShadowUserHashMap);
				setShadowUserDetailsToCache(shadowUserDetailsFromCache);
			}
			logger.log(Level.INFO,"All ShadowUserCache Details: {0}",shadowUserDetailsFromCache);
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"RDSShadowUserSesHandler::addShadowUserDetailsToCache -> shadowUserHash : {0}",ex);
		}
	}

	/**
	 * Changes only the status of an existing entry. A resource with no entry is left without one,
	 * so it must first be added with addOrUpdateShadowUserDetailsToCache.
	 */
	public synchronized void updateShadowUserSessionStatus(final Long resourceID, final Integer status) {

		try {
			HashMap shadowUserCacheMapCache = getShadowUserDetailFromCache();
			if (!shadowUserCacheMapCache.isEmpty() && shadowUserCacheMapCache.containsKey(resourceID)) {

				HashMap shadowUserMap = (HashMap) shadowUserCacheMapCache.get(resourceID);
				shadowUserMap.put("SHADOW_USER_STATUS", status);
				shadowUserCacheMapCache.put(resourceID, shadowUserMap);
				logger.log(Level.INFO,"RDSShadowUserSesHandler::updateShadowUserSession ->  Updated status for ResourceID - {0}", resourceID);
				setShadowUserDetailsToCache(shadowUserCacheMapCache);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"RDSShadowUserSesHandler::updateShadowUserSession ->  {0}", e);
		}
	}

	/**
	 * Never returns null: with no cache entry it returns a new empty map, which is not stored
	 * until a writer puts it back. A cached value that is not a HashMap fails the cast, and the
	 * exception goes to the caller.
	 */
	public synchronized HashMap getShadowUserDetailFromCache() throws Exception {

		HashMap shadowUserHash = new HashMap();
		Object shadowUserObj = ApiFactoryProvider.getCacheAccessAPI().getCache("RDS_SHADOW_USER", 2);
		if (shadowUserObj != null) {
			shadowUserHash = (HashMap) shadowUserObj;
		}
		logger.log(Level.INFO,"RDSShadowUserSesHandler::getShadowUserDetailFromCache -> shadowUserHash : {0}",shadowUserHash);
		return shadowUserHash;
	}

	/**
	 * Replaces the whole RDS_SHADOW_USER entry, so the map passed in must hold every resource's
	 * details, not only the changed one.
	 */
	public synchronized void setShadowUserDetailsToCache(final HashMap shadowUserHashCache) {

		logger.log(Level.FINEST,"RDSShadowUserSesHandler::setShadowUserDetailsToCache -> shadowUserHashCache : {0}",shadowUserHashCache);
		ApiFactoryProvider.getCacheAccessAPI().putCache("RDS_SHADOW_USER", shadowUserHashCache, 2);
	}

	/**
	 * Nothing is written when the cache is empty. Otherwise the map is written back even if
	 * resourceId had no entry.
	 */
	public synchronized void clearShadowUserDetailsInCache(final Long resourceId) {

		final String sourceMethod = "RDSShadowUserSesHandler:clearShadowUserDetailsInCache";
		try {
			HashMap shadowUserHash = getShadowUserDetailFromCache();
			if (!shadowUserHash.isEmpty()) {
				logger.log(Level.FINEST,"{0} -> ShadowUserHash from Cache is : {1}",new Object[] {sourceMethod,shadowUserHash});
				if (shadowUserHash.containsKey(resourceId)) {
					shadowUserHash.remove(resourceId);
					logger.log(Level.INFO,"{0} -> ShadowUserDetils removed for resource ID - {1}",new Object[] {sourceMethod,resourceId});
				}
				setShadowUserDetailsToCache(shadowUserHash);
				logger.log(Level.INFO,"{0} -> ShadowUserDetils Cache at Last: {1}",new Object[] {sourceMethod,shadowUserHash});
			}
		} catch (Exception exp) {
			logger.log(Level.WARNING, sourceMethod + " -> Caught exception while clearing ShadowUserDetils from cache : ", exp);
		}
	}

	/**
	 * Returns the inner map for resourceID, or an empty map when there is none. It returns null
	 * only if reading the cache throws.
	 */
	public HashMap getShadowUserDetailFromCacheForResId(Long resourceID) {
		
		final String sourceMethod = "RDSShadowUserSesHandler::getShadowUserDetailFromCacheForResId";
		HashMap shadowUserHash;
		try {
			HashMap shadowUserCache = getShadowUserDetailFromCache();	
			shadowUserHash = new HashMap();
			if ((shadowUserCache != null) && !shadowUserCache.isEmpty()) {
				logger.log(Level.FINEST, sourceMethod + "Shadow User Session from cache is: {0}",shadowUserCache);
				if (shadowUserCache.containsKey(resourceID)) {
					shadowUserHash = (HashMap) shadowUserCache.get(resourceID);
				}
			} 

			logger.log(Level.FINE, sourceMethod +"Shadow User Session for resourceID{0}  is : {1}", new Object[] { resourceID, shadowUserHash });
			return shadowUserHash;
		} catch (Exception exp) {
			logger.log(Level.WARNING, sourceMethod + " -> Caught exception while Getting shadow user session for resourceID - "+ resourceID + "  from cache : ", exp);
		}	
		return null;
	}

	/**
	 * Builds an RDSShadowSessionUser row from the cached name inside a new WritableDataObject
	 * created here, so callers can read the cache entry as a table row.
	 */
	public Row getShadowUserRow(Long resourceID) {
		
		final String sourceMethod = "RDSShadowUserSesHandler::getShadowUserRow";
		try {
			HashMap shadowHashMapCache = getShadowUserDetailFromCacheForResId(resourceID);
			// A null lookup after a cache error makes this call throw, and the catch returns null,
			// so both a missing and a failed lookup give null.
			if(shadowHashMapCache.isEmpty()){
				return null;
			}
			Long cachedResourceId = (Long) shadowHashMapCache.get("RESOURCE_ID");
			String shadowUserName = (String) shadowHashMapCache.get("SHADOW_USERNAME");
			
			DataObject dummyUserDO = new WritableDataObject();
			Row dummyUserRow = new Row("RDSShadowSessionUser");
			dummyUserRow.set("SHADOW_USERNAME", shadowUserName);
			// RESOURCE_ID is set from the argument as a string, not from the cached value.
			dummyUserRow.set("RESOURCE_ID", resourceID.toString());
			dummyUserDO.updateRow(dummyUserRow);
			
			logger.log(Level.INFO, "{0}ShadowUser DummyDO Row - {1}",new Object[]{sourceMethod,dummyUserRow});
			return dummyUserRow;
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "{0}Exception while sending DO - {1}",new Object[]{sourceMethod,ex});
		}	
		return null;
	}

	/**
	 * Asks the implementation supplied by the tools factory. Any exception from it counts as no
	 * live viewer and gives false.
	 */
	public boolean isViewerAliveForResID(Long resourceID, String loginUserName) {

		boolean isViewerAlive = false;
		try {
			isViewerAlive = ToolsActionFactory.getRDSShadowUserSesHandlerImpl().isViewerAliveForResID(resourceID, loginUserName);
		} catch (Exception ex){
			logger.log(Level.WARNING,"isViewerAliveForResID - {0}"  , ex);
		}
		return isViewerAlive;
	}

	/**
	 * Returns the stored status, or null when there is no entry or the cache read failed.
	 */
	public Integer getShadowUserSessionStatus(Long resourceID) {

		HashMap shadowUserCache = getShadowUserDetailFromCacheForResId(resourceID);
		Integer isShadowUserSuccess = null;
		if ((shadowUserCache != null) && !shadowUserCache.isEmpty()) {
			isShadowUserSuccess = (Integer) shadowUserCache.get("SHADOW_USER_STATUS");
		}
		return isShadowUserSuccess;
	}

}
