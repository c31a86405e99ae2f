/*
 * Implements the DMApi login hooks, recording mobile app logins and post-login actions, while
 * every other overridden method is a stub answering false or null. On a mobile login, the chatbot
 * process is started and the outcome is cached. The user ID from the auth JSON is then recorded
 * with a platform name derived from the user agent. After any login the integration parameter is
 * recorded, and AnalyticsPlus logins also mark report API consent for the user.
 */
package com.me.galderel.webclient.admin;

import com.adventnet.sym.server.medc.METrackerThirdPartyIntegImpl;
import com.adventnet.sym.webclient.reports.ReportBIDataCollector;
import com.me.galderel.server.util.ChatBotProcessUtil;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mobapp.MobileAppUtil;
import com.me.devicemanagement.framework.webclient.api.util.DMApi;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * DMApi implementation handling mobile app login entries and post login actions.
 */

public class DCApiImpl implements DMApi{

    /**
     * Always returns false regardless of user, roles or scope, so a caller relying on it gets a
     * denial.
     */
    @Override
    public boolean getRolesAndCheckAuthorization(Long userId, String requiredRoles, String scope) throws Exception {
        return false;
    }

    @Override
    public AuthUserDOModel getAPIKeyDO(HttpServletRequest httpServletRequest) throws Exception {
        return null;
    }

    @Override
    public boolean isResourcesManagedByCustomer(String customerID, List resourceIdList) throws Exception {
        return false;
    }

    @Override
    public boolean checkProductValidity(String tech) {
        return false;
    }

    @Override
    public boolean isResourcesManagedByTech(Long techID, List resourceIDList) {
        return false;
    }

    @Override
    public String urltoValidateSDPticket() throws Exception {
        return null;
    }

    @Override
    public boolean isInvalidEdition(List tempSoftwareList) {
        return false;
    }
    
    @Override
    public void mobileAppLoginEntry(JSONObject authDataJSON, String userAgent) {
    	// The chatbot start is attempted only for the two mobile agent strings, compared ignoring
    	// case. ChatBotUnableToStart caches the inverse of the start result. A null userAgent
    	// throws here.
    	if(userAgent.equalsIgnoreCase("DCMobileAppAndroid") || userAgent.equalsIgnoreCase("DCMobileAppiOS")){
    		if(!ChatBotProcessUtil.startChatBotProcess()) {			
				ApiFactoryProvider.getCacheAccessAPI().putCache("ChatBotUnableToStart", true);
			} else {				
				ApiFactoryProvider.getCacheAccessAPI().putCache("ChatBotUnableToStart", false);
			}
		}

    	
    	// The login entry is written only when auth_data is present. A missing user_data is
    	// logged. Any exception, including a ClassCastException when user_id is not held as a
    	// Long, is caught and logged, so the login goes on.
    	if(authDataJSON.has("auth_data")) {
       	  try{
       		  boolean isUserDataExists = authDataJSON.has("user_data");
       		  if(isUserDataExists) {
       			  final JSONObject userData = authDataJSON.getJSONObject("user_data");
       			  Long userID = (Long) userData.get("user_id");
       			  MobileAppUtil.getInstance().addMobileAppLoginEntry(userID, getUserAgentType(userAgent));
       		  }
       		  else {
       			  Logger.getLogger("UserAuthenticationAPI").log(Level.SEVERE, "user_data not found");
       		  }
        	}catch(Exception ex) {
        		Logger.getLogger("UserAuthenticationAPI").log(Level.SEVERE, "Exception in addMobileAppLoginEntry",ex);
        	}
        }
    }
    
    private String getUserAgentType(String userAgent){
    	// Matching here is case-sensitive, unlike the check in mobileAppLoginEntry. So
    	// dcmobileappandroid passes that check but maps to null here, and any other agent also
    	// yields null.
    	String userAgentType = null;
   	  	try{
   	  		if(userAgent.equals("DCMobileAppAndroid")){
   	  			userAgentType = "Android";
   	  		}else if(userAgent.equals("DCMobileAppiOS")) {
   	  			userAgentType = "iOS";
   	  		}
   	  	} catch(Exception e) {
   	  		Logger.getLogger("UserAuthenticationAPI").log(Level.SEVERE,"Exception in getUserAgentType",e);
   	  	} 
   	  	
   	  	return userAgentType;
 
    	
    }
    
    @Override
    public void handlePostLogin(JSONObject authDataJSON, String userAgent, String integrationName, String loginName){
    	
    	// Runs for every login, before and regardless of the user agent check below, and receives
    	// userAgent even when it is null.
    	METrackerThirdPartyIntegImpl.addIntegEnabledParam(userAgent, integrationName);
		
		if(userAgent != null && userAgent.equalsIgnoreCase("AnalyticsPlus")) {
			// Unlike the mobile path, no exception is caught here: a missing user_data or user_id
			// throws JSONException to the caller. getLong also accepts numeric text.
			JSONObject user_data = authDataJSON.getJSONObject("user_data");
			Long user_id = user_data.getLong("user_id");
			ReportBIDataCollector.getInstance().updateReportAPIConsent(true, user_id, null, loginName);
		}
    }

}
