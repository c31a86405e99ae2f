/*
 * Wraps CheckForUpdatesUtil for the update and end-of-support REST endpoints, turning its results
 * into maps or HTTP responses and its failures into one error. Each method catches exceptions,
 * logs them and then throws a DCAPIException with the internal-error code, so callers see one
 * error shape whatever failed. Most read methods return an empty map on OEM-migrated builds before
 * touching the util. The update methods map the util's boolean to 200 when it changed something
 * and to 304 when it did not.
 */
package com.me.dcop.server.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dcop.server.core.CheckForUpdatesUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class CheckForUpdatesService{

	private static Logger logger = Logger.getLogger(CheckForUpdatesService.class.getName());

	/**
	 * The util instance is created once per service and used by every method; the service holds no
	 * other state.
	 */
	private CheckForUpdatesUtil apiUtil;

	public CheckForUpdatesService()
	{
		this.apiUtil = new CheckForUpdatesUtil();
	}

	public Map<String, Object> getLatestBuildDetails() throws DCAPIException
	{
		logger.log(java.util.logging.Level.FINEST, "invoked getLatestBuildDetails from  CheckForUpdatesService");
		try
		{
			// OEM-migrated builds skip the update check and get an empty map, which the controller
			// turns into 304 Not Modified.
			if (SyMUtil.isOEMMigratedBuild()) {
				return new HashMap<>();
			}
			Map<String, Object> latestBuildDetails = apiUtil.checkForUpdates();
			return latestBuildDetails;
		}
		catch (DCAPIException dcEx)
		{
			// A DCAPIException from the util is rethrown unchanged, so its own code and message
			// reach the client. Only other exceptions are logged and replaced below.
			throw dcEx;
		}
		catch (Exception ex)
		{
			logger.log(java.util.logging.Level.WARNING, "Exception in getLatestBuildDetails", ex);
		}
		// Reached only after a non-DCAPIException was caught and logged, since the try block
		// otherwise returns or rethrows.
		throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);

	}
	
	public Map<String, Boolean> notifyCustomer() throws DCAPIException	{
            try {
                if(SyMUtil.isOEMMigratedBuild()){
                    return new HashMap<String, Boolean>();
                }
                Boolean response=apiUtil.notifyCustomer();
                // The util's flag is wrapped in a one-entry map under showVersionMsg. Unlike
                // getLatestBuildDetails, this method also catches a DCAPIException from the util
                // and replaces it with the generic internal error.
                Map<String, Boolean> notifyCustomerMap=new HashMap<String, Boolean>(1);
                notifyCustomerMap.put("showVersionMsg", response);
                return notifyCustomerMap;

            }
            catch (Exception e) {
                logger.log(java.util.logging.Level.SEVERE, "Exception while notifyCustomer", e);
            }
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}

    public Response removeNotificationIcon(String userName) throws DCAPIException
	{
		try
		{
			// Any failure, including a DCAPIException from the util, is logged and rethrown as the
			// generic internal error. On success the response is 200 with no body.
			apiUtil.removeNotification(userName);
		}
		catch (Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE, "Exception while removeNotificationIcon", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
		return Response.ok().build();

	}

	public Map getLoginBannerNotificationSettings() throws DCAPIException
	{
		try
                {
                // The util's map is returned as it is, with no OEM check, so this call reaches the
                // util on every build.
                return apiUtil.getLoginBannerNotificationSettings();
                }
                catch(Exception ex)
                {
                     logger.log(java.util.logging.Level.SEVERE, "Exception while getting login banner settings", ex);
                }
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
	}
	
	public Response updateLoginBannerNotificationSettings(Boolean isUpdateNotificationEnabledInLogin, Boolean isFlashMessageEnabledInLogin, Boolean isEnabledUpdateNotificationAdminOnly,String userName) throws DCAPIException
	{
            try
            {
                boolean isUpdated=apiUtil.updateLoginBannerNotificationSettings(isUpdateNotificationEnabledInLogin, isFlashMessageEnabledInLogin, isEnabledUpdateNotificationAdminOnly,userName);
                // The util reports whether it stored a change: true gives 200, and false gives 304
                // Not Modified with no body.
                if(isUpdated) return Response.status(Response.Status.OK).build();
                
                return Response.status(Response.Status.NOT_MODIFIED).build();
            }
            catch(Exception ex)
            {
                 logger.log(java.util.logging.Level.SEVERE, "Exception while updating login banner settings", ex);
            }
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
	}
	
	public Response doItLaterForUpdate(String userName) throws DCAPIException
	{
		try
                {
                    // The caller's do-it-later choice uses the same mapping: true from the util
                    // gives 200, false gives 304.
                    boolean isUpdated=apiUtil.doItLaterForUpdate(userName);
                    if(isUpdated) return Response.status(Response.Status.OK).build();
                    
                    return Response.status(Response.Status.NOT_MODIFIED).build();
                }
                catch(Exception ex)
                {
                    logger.log(java.util.logging.Level.SEVERE, "Exception while updating do it later for update", ex);
                }
		throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
	}

	public Response remindMeLaterForEOS(String userName) throws DCAPIException
	{
		try
                {
                    // Both actions of the end-of-support popup in the controller reach this
                    // method. The util's boolean maps to 200 or 304 in the same way as the other
                    // updates.
                    boolean isUpdated=apiUtil.remindMeLaterForEOS(userName);
                    if(isUpdated) return Response.status(Response.Status.OK).build();
                    
                    return Response.status(Response.Status.NOT_MODIFIED).build();
                }
                catch(Exception ex)
                {
                    logger.log(java.util.logging.Level.SEVERE, "Exception while updating remind me later for eos", ex);
                }
		throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
	}
	
	public Map<String, Object> notifyEndOfSupport() throws DCAPIException{
		try
            {
            	// Returns an empty map on OEM-migrated builds, so no end-of-support popup details
            	// are sent there.
            	if (SyMUtil.isOEMMigratedBuild()) {
            		return new HashMap<>();
				}
           return apiUtil.notifyEndOfSupport();
            }
		catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Exception while notifyEnOfSupport", e);
		}
		throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
	}

	/**
	 * getEOSVHDetail, getEOSTBDetail and getEosSupportDetail follow one pattern. Each returns an
	 * empty map for OEM-migrated builds and the util's map otherwise, and any exception becomes
	 * the internal error.
	 */
	public Map<String, Object> getEOSVHDetail() throws DCAPIException
	{
		try
		{	if (SyMUtil.isOEMMigratedBuild()) {
    		return new HashMap<>();
			}
			return apiUtil.getEOSVHDetail();
		}
		catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Exception while getEOSVHDetail", e);
		}
		throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
	}

	public Map<String, Object> getEOSTBDetail() throws DCAPIException
	{
		try
		{	if (SyMUtil.isOEMMigratedBuild()) {
    		return new HashMap<>();
			}
			return apiUtil.getEOSTBDetail();
		}
		catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Exception while getEOSTBDetail", e);
		}
		throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
	}

	public Map<String, Object> getEosSupportDetail() throws DCAPIException
	{
		try
		{	if (SyMUtil.isOEMMigratedBuild()) {
    		return new HashMap<>();
			}
			return apiUtil.getEosSupportDetail();
		}
		catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Exception while getEosSupportDetail", e);
		}
		throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
	}

}
