/*
 * Serves the server settings API by merging common settings from one ServerSettingsApiUtil with
 * edition-specific parts from the AdminSettingsAPI obtained through ApiFactoryProvider. Reading
 * starts from the common parameters, adds the additional details, then fills in email alert
 * configuration. Saving goes in a fixed order: common data, community, data sharing, notification
 * server port, and finally email alerts. A failure part way leaves the earlier steps saved.
 */
package com.me.ems.onpremise.server.api.v1.service;

import com.me.devicemanagement.onpremise.server.admin.AdminSettingsAPI;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.server.core.ServerSettingsApiUtil;
import com.me.ems.onpremise.server.factory.ServerSettingsService;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class ServerSettingsServiceImpl implements ServerSettingsService {
	
	
	protected static Logger logger = Logger.getLogger("ServerSettingsLogger");
	
	/**
	 * One helper per service instance; each AdminSettingsAPI save call below receives it so they
	 * work through the same helper.
	 */
	protected ServerSettingsApiUtil apiUtil=  new ServerSettingsApiUtil();

	@Override
	public Map<String, Object> getServerSettings() {

		Map<String, Object> returnMap = apiUtil.commonServerSettingsParameters();
		
		AdminSettingsAPI adminSettingsAPI =  ApiFactoryProvider.getAdminSettingsAPI();
		
		Map<String,Object> additionalInfo = adminSettingsAPI.getAdditionalDetailsForServerSettings();
		
		// putAll overwrites any common key that the additional details also contain.
		returnMap.putAll(additionalInfo);	
		
		// Adds the email alert fields into returnMap in place rather than returning a new map.
		apiUtil.getEmailAlertConfigInfo(returnMap);
		
		
		return returnMap;
	}

	@Override
	public Map<String, Object> getDomainList() {
		
		Map<String, Object> returnMap = new HashMap<String, Object>();
		apiUtil.authenticationDomainList(returnMap);
		
		return returnMap;
	}

	@Override
	public Response saveServerSettings(Map<String, Object> dataMap, HttpServletRequest httpServletRequest)
			throws APIException {
		try{
			logger.log(Level.INFO, "saveServerSettings() Starts");
			
			apiUtil.saveCommonServerSettingsData(dataMap);
			
			AdminSettingsAPI adminSettingsAPI =  ApiFactoryProvider.getAdminSettingsAPI();
			
			adminSettingsAPI.saveCommunitySettingsDetails(dataMap, apiUtil);
			adminSettingsAPI.saveDataSharingDetails(dataMap, apiUtil);
			adminSettingsAPI.saveNotificationServerPortDetails(dataMap, apiUtil);
			
			// String.valueOf turns a missing "emailID" entry into the text "null", which is passed
			// on as is.
			String emailIDs = String.valueOf(dataMap.get("emailID"));
			apiUtil.updateEmailAlertInfo(Boolean.TRUE, emailIDs);
		}catch(APIException apie){
			throw apie;
		}catch(Exception e){
			logger.log(Level.WARNING, "Exception while ServerSettingsAction:saveServerSettings() ", e);
			throw new APIException("GENERIC0005");
		}
		logger.log(Level.INFO, "ServerSettingsAction:saveServerSettings() Ends");
		return Response.ok().build();
	}

	@Override
	public Response openNSPortInFirewall() throws APIException {
		
		logger.log(Level.INFO, "Entering into ServerSettingsAction:openNSPortInFirewall()");
		AdminSettingsAPI adminSettingsAPI =  ApiFactoryProvider.getAdminSettingsAPI();
		
		// The response built by AdminSettingsAPI is returned directly, so its status and body are
		// decided there.
		return adminSettingsAPI.openNSPortInFirewall();
	}

}
