package com.adventnet.sym.server.patch.util;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.fileaccess.ApiFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Caches the product ids of the server applications.
 */
public class PatchCacheUtil {

	/** The source class name used in log entries. */
	private static final String SOURCE_CLASS = "PatchCacheUtil";

	/** The <code> Logger </code> object. */
	private static final Logger PM_LOGGER

	= Logger.getLogger ("PatchManagementLogger");

	private static PatchCacheUtil patchCacheUtil = null;	

	private PatchCacheUtil()	{
	}

	/**
	 * Each call builds a new instance. The class holds no per-instance state, since the cached ids
	 * live in the shared cache.
	 */
	public static PatchCacheUtil getInstance(){
		return new PatchCacheUtil();
	}

	
	/**
	 * Atomic operation : sets List of prodIds into cache.
	 * @param prodIds the list to be cached
	 */
	public void setServerApplications(Integer[] prodIds) {
		String sourceMethod = "setServerApplications" ;
		
		// A null or empty array is not cached, so the next getServerApplications call loads the
		// list again.
		if(prodIds != null && prodIds.length > 0) { 
			
			String cacheName = "SERVER_APPLICATIONS";
			List tableList = new ArrayList();
			tableList.add("DCServerApplications");
			// The entry is stored together with the table name DCServerApplications.
			ApiFactory.getCacheAccessAPI().putCache(cacheName,prodIds, tableList, 2);
				
		}
			else{
			SyMLogger.info(PM_LOGGER,SOURCE_CLASS, sourceMethod,
							"Cannot cache - prodIds is empty!! ");
			}
	}	
	

	/**
	 * Gets the cached prodIds, loading and caching them when the cache is empty.
	 * @return the server application product ids
	 */
	public Integer[] getServerApplications() {
		String sourceMethod = "getServerApplications";
		String cacheName = "SERVER_APPLICATIONS";		
		Integer[] prodIds;
		// The cache is read once and that same value is checked and returned.
		Object cached = ApiFactory.getCacheAccessAPI().getCache(cacheName, 2);
		if(cached != null){
			prodIds = (Integer[]) cached;
		}
		else {
			SyMLogger.debug(PM_LOGGER,SOURCE_CLASS, sourceMethod,
				"DCServerApplications prodIds Cache is empty!! ");
				// An empty result from this load is returned but not cached.
				prodIds =  PatchUtil.getInstance().getServerApplicationsList();
				setServerApplications(prodIds);
		}
		return prodIds;
	}
	

}
