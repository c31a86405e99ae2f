package com.me.devicemanagement.framework.server.security;

import javax.servlet.ServletRequest;

/**
 * Contract for file-serve authorization backed by a resource cache. initResourceCache fills it at
 * startup. The update methods must be called when a resource is added, its id changes, or its
 * domain is renamed, so checks see current entries.
 */
public interface FileServeAuthorizationAPI {

    /**
    * Checks if the file authorisation is needed to be done for this particular request
    * @param request
    */
    boolean isFileServeAuthSkipNeeded(ServletRequest request);
   
    /**
    * Validates the request with the mandatory params: ResourceId,UserName and DomainName
    * @param resourceId
    * @param userName
    * @param domainName
    */
    boolean isValidRequest(String resourceId, String userName, String domainName);
    
    /**
    * Checks if the file authorisation is to be done or not
    */
    boolean isFileAuthorizationOn();

    /*
    *Inits Resource Cache
    *On Startup, getting valid resources and putting inside cache
    */
    void initResourceCache();

    /**
    * updates table for particular resource and domainName
    * @param resourceId
    * @param resourceName
    * @param domainName
    */
    void updateCache(String resourceId, String resourceName, String domainName);

    /*
     * Updates the cache for the new resource id and removes the old one
     */
    void updateCacheAndRemoveOldResID(String oldResId, String newResId, String resourceName, String domainName);
    
    /**
    * updates the domain name in case Of Domain Change
	* @param oldDomainName 
	* @param newDomainName
	* @param resId
	*/
    void updateCacheForDomainNameChange(String oldDomainName, String newDomainName, String resId);
}
