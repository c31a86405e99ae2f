package com.me.dc.integration.api.v1.service;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.siem.dccore.SIEMIntegrationCoreService;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/*
 * Routes application settings updates to the matching backend (ServiceNow, Jira, ELA,
 * help desk products, or a factory-provided implementation) and maps failures to API errors.
 */
public class IntegrationService implements IntegrationServiceInterface {
	
	private static String sourceClass = IntegrationService.class.getName();
    
    private Logger logger = Logger.getLogger("IntegrationService");

    @Override
    public Hashtable updateApplicationSettings(DCUser dcUser,Map appServerdetails, Long customerID,
			String appName, HttpServletRequest request) throws DCAPIException {
    	// ServiceNow receives this id as a Long, Jira as its string form.
    	Long login_id = dcUser.getLoginID();
		 Hashtable<String, Object> serverResponse = new Hashtable<>();
	        // Only null is rejected; an empty map gets through to the per-app checks.
	        if (appServerdetails == null) {
	            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "Server details can't be empty or null."
	                    + "Please provide correct values", new String[0]);
	        }
	        if (appName == null) {
	            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
	        }
	        else if (appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("HelpDeskOD")
	                || appName.equalsIgnoreCase("AssetExplorer")
	        		|| appName.equalsIgnoreCase("ServiceDeskPlusOP")) {
                // Under FIPS, help desk URLs must start with "https" (any case); ServiceDeskPlusOP
                // skips this check. serverURL must be present, because toString is called on it.
                if (EMSFIPSUtils.isFIPSModeEnabled() && !appServerdetails.get("serverURL").toString().toLowerCase().startsWith("https") &&
						!appName.equalsIgnoreCase("ServiceDeskPlusOP")) {
						throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.INVAILD_FIPS_PROTOCOL, "dc.admin.heldesk.invalid_fips_protocol", new String[0]);
					}
				try{
					serverResponse = updateHelpDeskApplicationSettings(appServerdetails, customerID, appName, request, serverResponse);
				}
				catch (Exception ex) {
					SyMLogger.error(logger,sourceClass, "updateApplicationSettings", "Exception occurred while updating application details in Database", ex);
					// DCAPIExceptions from the update are rewrapped rather than replaced, so their
					// error stays distinct from the generic internal error below.
					if (ex instanceof DCAPIException) {
						throw new DCAPIException(ex);
					}
					throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
				}
				// Errors returned in the map instead of thrown become a 400. Both keys must be
				// present; errorCode must be a Long and errorMsg a String.
				if(serverResponse.containsKey("errorMsg") && serverResponse.containsKey("errorCode"))
				{
					throw new DCAPIException(Response.Status.BAD_REQUEST, (Long) serverResponse.get("errorCode"), (String) serverResponse.get("errorMsg"), new String[0]);

				}
	        } else if (appName.equalsIgnoreCase("ServiceNow")) {
					try {
						// Properties rejects null values, so a missing serverURL, username,
						// password or dataPosting throws here and ends as an internal error.
						Properties serverProps = new Properties();
						serverProps.put("serviceNowURL", appServerdetails.get("serverURL"));
						serverProps.put("userName", appServerdetails.get("username"));
						serverProps.put("passWord", appServerdetails.get("password"));
						serverProps.put("dataPosting", appServerdetails.get("dataPosting"));
						HashMap responseMap = IntegrationDBUtil.getInstance().saveServiceNWCredCheckConnection(serverProps, login_id, customerID);
						serverResponse.putAll(responseMap);
					} catch (Exception e) {
						SyMLogger.error(logger,sourceClass, "updateApplicationSettings", "Exception occurred while updating application details in Database", e);
						throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
					}
				}
            else if (appName.equalsIgnoreCase("Jira")) {
                // Jira passes the FIPS check if "https" appears anywhere in the URL, not only at
                // the start.
                if (EMSFIPSUtils.isFIPSModeEnabled() && !appServerdetails.get("serverURL").toString().toLowerCase().contains("https")) {
                    throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.INVAILD_FIPS_PROTOCOL, "dc.admin.heldesk.invalid_fips_protocol", new String[0]);
                }
                try{
                    int serverStatusCode = IntegrationDBUtil.getInstance().validateJiraServerDetails(appServerdetails, login_id.toString(), customerID);
                    serverResponse.put("status", serverStatusCode);
                }
                catch (Exception ex) {
                    SyMLogger.error(logger,sourceClass, "updateApplicationSettings", "Exception occurred while updating application details in Database", ex);
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
                }
            }
			else if (appName.equalsIgnoreCase("ELA")) {
				try {
					// The ELA response replaces the map instead of being merged into it.
					serverResponse = SIEMIntegrationCoreService.updateSIEMApplicationSettings(dcUser, appServerdetails, customerID, appName, request);
				} catch (Exception e) {
					// DCAPIExceptions are rethrown before logging, so only other failures are
					// logged in this branch.
					if (e instanceof DCAPIException) {
						throw new DCAPIException(e);
					}
					SyMLogger.error(logger, sourceClass, "updateApplicationSettings", "Exception occurred while updating application details in Database", e);
					throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
				}
			}
        else {
			// Any other name goes to the factory implementation. Its exceptions propagate without
			// logging or mapping.
			serverResponse = IntegrationFactoryProvider.getIntegrationServiceImpl(appName).updateApplicationSettings(dcUser,appServerdetails, customerID, appName, request);
		}
		return serverResponse;
    }
}
