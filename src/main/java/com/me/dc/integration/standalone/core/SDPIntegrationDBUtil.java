/*
 * Checks and applies help-desk integration settings in the standalone build, adding to the shared
 * SDPIntegrationDBUtil base class. checkHelpdeskServerConnection builds a base URL from the
 * submitted protocol, host and port. For the HelpDeskOD application it also saves the data center
 * and client JSON file as integration parameters, gets new OAuth tokens when these changed or no
 * token expiry is stored, and then asks the remote server whether the technician is an admin.
 * enableDependencyChanges runs per application name and switches tray agent settings, consents and
 * the named schedulers on or off. Both methods share state through integration parameters read and
 * written with SolutionUtil.
 */
package com.me.dc.integration.standalone.core;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.SDPODInvDataPopulator;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.adventnet.sym.server.sdp.SDPODSoftwareTypeChangeTask;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.adventnet.sym.server.sdp.SdpodRequestImpl;
import com.adventnet.sym.server.sdp.UserMappingtoSDP;
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.dc.integration.factory.SDPIntegDBUtilInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.consents.ConsentStatusUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class SDPIntegrationDBUtil extends com.me.dc.integration.core.SDPIntegrationDBUtil implements SDPIntegDBUtilInterface {

    /**
     * Returns a Hashtable with serverStatus and errorCode. serverStatus is "running" only when the
     * admin check answers "2000", and is otherwise empty. errorCode stays 0 unless a
     * connection-style failure is reported. For any application other than HelpDeskOD nothing is
     * contacted and these defaults are returned. Failures on the HelpDeskOD path reach the caller
     * as DCAPIException with BAD_REQUEST.
     */
    @Override
    public Hashtable checkHelpdeskServerConnection(String applicationName, Map serverProps, HttpServletRequest request,Long customerId) throws DCAPIException {
        Long errorCode = 0L;
        String serverStatus = "";
        // serverProps must hold serverProtocol, serverPort and serverName as Strings, and
        // serverPort must be present (it may be empty), because it is compared before any try
        // block.
        String helpdeskProtocol = (String) serverProps.get("serverProtocol");
        String helpdeskPort = (String) serverProps.get("serverPort");
        String helpdeskHost = (String) serverProps.get("serverName");
        String baseURL="";
        if(!helpdeskPort.equals(""))
        {
            baseURL = helpdeskProtocol + "://" + helpdeskHost + ":" + helpdeskPort;
        }
        else
        {
            baseURL = helpdeskProtocol + "://" + helpdeskHost;
        }
        Hashtable status = new Hashtable();
        if (applicationName.equalsIgnoreCase("HelpDeskOD")) {
            try {
                String dataCenter = (String) serverProps.get("dataCenter");
                // When the caller sends no dataCenter, a fixed default accounts URL is used, so
                // the stored value is never null after the update below.
                if(dataCenter == null){
        			dataCenter = "https://accounts.zoho.com";
        		}
                // The old data center is read before it is overwritten on the next line, so the
                // change check further down compares against the previous setting.
                String oldDatacenter = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_DATACENTER");
                SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_DATACENTER", dataCenter);
                String oldFile = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_FILEID");
                // clientFile must be a LinkedHashMap holding fileID and fileName Strings. fileID
                // must parse as a number, or the NumberFormatException is caught below and
                // reported as an internal error.
                LinkedHashMap clientJSONFile = (LinkedHashMap) serverProps.get("clientFile");
                String fileID = (String) clientJSONFile.get("fileID");
                String fileName = (String) clientJSONFile.get("fileName");
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                // A stored SDPOD_FILEID means a client file was set up before. The else branch
                // handles first-time setup, where the file is always copied and tokens are always
                // generated.
                if(oldFile != null && !oldFile.isEmpty()){
	            	int newFileId   = Integer.parseInt(fileID);
	           	 	int oldFileId = Integer.parseInt(oldFile);
                	String expirtTime = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODAUTH_ACCESSTOKEN_EXPIRYTIME");
	           	 	// Tokens are generated again if there is no stored expiry time, if the file id
	           	 	// differs, or if the data center differs case-insensitively from the stored
	           	 	// one or none is stored. Example: old file 12, new file 12, same data center
	           	 	// and an expiry present means only the file id and name are rewritten and no
	           	 	// token call is made.
	           	 	if((expirtTime == null) || expirtTime.isEmpty() || !(newFileId ==  oldFileId) ||  ((dataCenter == null) || (oldDatacenter == null) || oldDatacenter.isEmpty() || !(dataCenter.equalsIgnoreCase(oldDatacenter)) )){
	           	 		// The old file is deleted from file management and the new one is copied
	           	 		// into the integration files folder before the parameters are pointed at
	           	 		// the new id.
	           	 		FileAccess.class.newInstance().deleteFile(Long.parseLong(oldFile));//To delete the file in fileManagement
	           	 		copyClientJSONFile(Long.parseLong(fileID),customerID);//To copy the client json file to integ files folder
	            		 SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_FILEID", fileID);
	            		 SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_FILEID", fileID);
	            		 SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_FILENAME", fileName);
	            		 // A null or empty result means tokens were generated, and control goes on
	            		 // to the admin check. "invalid_client" and "invalid_client_secret" share
	            		 // one message, while "invalid_code" has its own. All three use the
	            		 // SDPOD_INVALID_CLIENT code. Any other non-empty text returns early with
	            		 // empty serverStatus and errorCode 0, and the admin check is skipped.
	            		 String error_message = SdpodRequestImpl.class.newInstance().generateOAuthTokensfromSDP();
	            		 if(error_message != null && !error_message.isEmpty() && error_message.equalsIgnoreCase("invalid_client")){
	     					throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDPOD_INVALID_CLIENT, I18N.getMsg("dc.admin.helpdeskod.invalid_client"));
	                	 }else if(error_message != null && !error_message.isEmpty() && error_message.equalsIgnoreCase("invalid_code")){
	                		 throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDPOD_INVALID_CLIENT, I18N.getMsg("dc.admin.helpdeskod.invalid_code"));
	                	 }else if(error_message != null && !error_message.isEmpty() && error_message.equalsIgnoreCase("invalid_client_secret")){
	                		 throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDPOD_INVALID_CLIENT, I18N.getMsg("dc.admin.helpdeskod.invalid_client"));
	                	 }else if(error_message != null && !error_message.isEmpty()){
	                		  status.put("serverStatus", serverStatus);
	                          status.put("errorCode", errorCode);
	                          return status;
	                	 }
	            	 }else{
	            		 // Neither the file nor the data center changed and an expiry exists, so
	            		 // the current tokens are kept and only the file id and name are written.
	            		 SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_FILEID", fileID);
	            		 SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_FILENAME", fileName);
	            	 }
                }else{
                	// First-time path: no earlier file is recorded, so nothing is deleted. The id
                	// is stored, the file is copied and tokens are requested, using the same error
                	// mapping as the branch above.
                	SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_FILEID", fileID);
           		 	copyClientJSONFile(Long.parseLong(fileID),customerID);
            		 SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_FILENAME", fileName);
            		 String error_message = SdpodRequestImpl.class.newInstance().generateOAuthTokensfromSDP();
            		 if(error_message != null && !error_message.isEmpty() && error_message.equalsIgnoreCase("invalid_client")){
     					throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDPOD_INVALID_CLIENT, I18N.getMsg("dc.admin.helpdeskod.invalid_client"));
                	 }else if(error_message != null && !error_message.isEmpty() && error_message.equalsIgnoreCase("invalid_code")){
                		 throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDPOD_INVALID_CLIENT, I18N.getMsg("dc.admin.helpdeskod.invalid_code"));
                	 }else if(error_message != null && !error_message.isEmpty() && error_message.equalsIgnoreCase("invalid_client_secret")){
                		 throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDPOD_INVALID_CLIENT, I18N.getMsg("dc.admin.helpdeskod.invalid_client"));
                	 }else if(error_message != null && !error_message.isEmpty()){
                		  status.put("serverStatus", serverStatus);
                          status.put("errorCode", errorCode);
                          return status;
                	 }
                }
                // Reached only after tokens were generated or their generation was skipped. A
                // response of "2000" confirms admin rights. A response containing
                // "unknownhostException" or "failure" is reported through errorCode
                // SDPOD_PROXY_ERROR instead of an exception. Anything else, including null, throws
                // the no-permission error.
                String responsefromSdpOD = HelpDeskFactory.getSDPODRequestObject().isSDPODAdminTechnician(baseURL);
                if (responsefromSdpOD != null && responsefromSdpOD.equalsIgnoreCase("2000")) {
                    serverStatus = "running";
                    sdpodlogger.log(Level.INFO, "################## The Authentication Key is Valid ##################" );
                } else if (responsefromSdpOD != null && (responsefromSdpOD.contains("unknownhostException") || responsefromSdpOD.contains("failure"))) {
                    errorCode = DCAPIErrorCodes.SDPOD_PROXY_ERROR;
                } else {
                    sdpodlogger.log(Level.WARNING, "Authentication Key is Invalid: Technician does not have Admin permission");					
					throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDPOD_NOPERMISSION_REQUEST_ERROR,
							I18N.getMsg("dc.admin.HelpDeskServerODSettingsAction.no_permission_for_tech_role"));
                }
            } catch (DCAPIException e) {
                sdpodlogger.log(Level.SEVERE, "Exception while updating the ServiceDesk Plus on-demand server details", e);
                throw e;
            } catch (Exception e) {
                sdpodlogger.log(Level.SEVERE, "Exception while updating the ServiceDesk Plus on-demand server details", e);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDPOD_INVALID_CLIENT, "Internal Error has occurred");
            }
        }
        status.put("serverStatus", serverStatus);
        status.put("errorCode", errorCode);
        return status;
    }  

    /**
     * Applies side effects after the integration named by applicationName is enabled. properties
     * carries htrEnabled and invEnabled as Booleans and userMappingValue and swTypePost as
     * Strings, and the casts below throw if the types differ. An unknown application name changes
     * only the point-product agent setting.
     */
    @Override
    public void enableDependencyChanges(Properties properties, Long customerId, DCUser dcUser) throws Exception {

        String appName = properties.getProperty("applicationName");
        // In builds that are not DC and run as a point-product integration, agent integration
        // settings are turned on whatever the application is.
        if(!CustomerInfoUtil.isDC()  && SolutionUtil.getInstance().isPointProductIntegration()){
            SolutionUtil.getInstance().setAgentIntegrationSettings(true);
        }

        if (appName.equalsIgnoreCase("HelpDesk")) {
            // When htrEnabled is true, help-desk properties are pushed to all customers. When it
            // is false, the customer's agent setting is cleared only if no HELP_DESK email address
            // is stored, and a null customerId first falls back to the default customer. In both
            // cases all customers then get the flag.
            if (properties.containsKey("htrEnabled")) {
                boolean sdpHtrEnabled = (Boolean) properties.get("htrEnabled");
                if (sdpHtrEnabled) {
                    SettingsUtil.setHelpDeskPropsForAllCustomer();
                } else {
                    if (customerId == null) {
                        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    }
                    String emailAddr = SettingsUtil.getEmailAddress("HELP_DESK", customerId);
                    if (emailAddr == null && customerId != null) {
                        SettingsUtil.updateAgentSettings(customerId, false);
                    }
                }
                SettingsUtil.updateAgentSettingsForAllCustomer(sdpHtrEnabled);
            }
    		// Enabling HelpDesk disables the on-demand zip and software-type schedulers and stops
    		// the on-demand inventory thread.
    		ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "SDPODZipProcessingScheduler");
    		ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "SDPODSoftwareTypeChangeScheduler");
    		SDPODInvDataPopulator.getInstance().stopSDPODThread();
    		String sdpLicense = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_LICENSE_STANDARD");
    		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    		// Only when SDP_LICENSE_STANDARD is "true" and the install is not MSP are both asset
    		// consents saved as false for the current user and their consent status details
    		// deleted. dcUser must be non-null on this path.
    		if(sdpLicense != null && !sdpLicense.isEmpty() && sdpLicense.equalsIgnoreCase("true") && !isMSP){
    			boolean sdpInventoryEnabled = false;
    			boolean sdpMDMDelAssetEnabled = false;
                boolean sdpMDMInventoryEnabled = false;
                boolean sdpDelAssetEnabled = false;
                Long userId = dcUser.getUserID();
                PrivacySettingsUtil.saveConsentValue(userId, sdpInventoryEnabled, consentIdForCosentName("ITAssetRequire", "ServiceDeskPlus"), customerId);
                PrivacySettingsUtil.saveConsentValue(userId, sdpMDMInventoryEnabled, consentIdForCosentName("ITMDMAssetRequire", "ServiceDeskPlus"), customerId);
    			ConsentStatusUtil.deleteConsentStatusDetails(Long.valueOf(consentIdForCosentName("ITAssetRequire", "ServiceDeskPlus")));
                ConsentStatusUtil.deleteConsentStatusDetails(Long.valueOf(consentIdForCosentName("ITMDMAssetRequire", "ServiceDeskPlus")));
    		}
            SDPODInvDataPopulator.getInstance().stopSDPODThread();          
            updateSDPDetailsInAgentTray();
            // The user mapping scheduler is created or enabled only when invEnabled is true and
            // userMappingValue is present and not "none". Otherwise it is disabled unless the
            // SERVICENOW_USERMAPPING parameter is "true".
            if (properties.containsKey("invEnabled") && ((boolean) properties.get("invEnabled")) && properties.containsKey("userMappingValue") && !((String) properties.get("userMappingValue")).equalsIgnoreCase("none")) {
                // create schedule for user mapping
        		ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "SDPODZipProcessingScheduler");
    			// Checking isScheduleCreated first creates the task only once, and later calls
    			// just re-enable the existing schedule.
    			if (!ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("UserMappingScheduler")) {
                    final UserMappingtoSDP obj = UserMappingtoSDP.class.newInstance();
                    obj.createuserMappingtoSDPTask();
                    logger.log(Level.INFO, "Going to create a Scheuler for SDPDC user mapping");
                } else {
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, "UserMappingScheduler");
                }
            } else {
                String userMappingEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_USERMAPPING");
                if (userMappingEnabled == null || userMappingEnabled.isEmpty() || !userMappingEnabled.equalsIgnoreCase("true")) {
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "UserMappingScheduler");
                }
            }
            logger.log(Level.INFO, "################## SDP Server Settings Enabled Successfully ##################");
            // Runs after all scheduler and agent tray changes for this branch are done.
            SolutionUtil.reInitializeObject();
            SolutionUtil.getInstance().updateSDPPropertyForTracking();
        } else if (appName.equalsIgnoreCase("AssetExplorer")) {
            try {
                // The AssetExplorer branch fetches and stores the build number first, and turns on
                // diff settings only when invEnabled is true. Any exception in this block is
                // logged and swallowed, so the caller sees no failure even when a step failed
                // part-way.
                SdpRequestImpl.getInstance().getAndUpdateBuildNumberFromAE();
                if (properties.containsKey("invEnabled") && ((boolean) properties.get("invEnabled"))) {
                    InvDBUtil.updateDiffSettings("1", "1");
                }
                updateSDPDetailsInAgentTray();
                if (properties.containsKey("invEnabled") && ((boolean) properties.get("invEnabled")) && properties.containsKey("userMappingValue") && !((String) properties.get("userMappingValue")).equalsIgnoreCase("none")) {
                    // create schedule for user mapping
                    if (!ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("UserMappingScheduler")) {
                        final UserMappingtoSDP obj = UserMappingtoSDP.class.newInstance();
                        obj.createuserMappingtoSDPTask();
                        logger.log(Level.INFO, "Going to create a Scheuler for SDPDC user mapping");
                    } else {
                        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, "UserMappingScheduler");
                    }
                } else {
                    String userMappingEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_USERMAPPING");
                    if (userMappingEnabled == null || userMappingEnabled.isEmpty() || !userMappingEnabled.equalsIgnoreCase("true")) {
                        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "UserMappingScheduler");
                    }
                }      

                logger.log(Level.INFO, "################## SDP Server Settings Enabled Successfully ##################");
                SolutionUtil.reInitializeObject();
                // As in the HelpDesk branch, the on-demand zip and software-type schedulers are
                // disabled, here after the user mapping work.
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "SDPODZipProcessingScheduler");
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "SDPODSoftwareTypeChangeScheduler");
                SolutionUtil.getInstance().updateSDPPropertyForTracking();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception While updating the ServiceDesk Plus FeatureDetails", e);
            }

        } else if (appName.equalsIgnoreCase("HelpDeskOD")) {
            // Diff settings are updated whenever the invEnabled key is present, whatever its
            // value. When it is true and swTypePost is present, "managed" creates or enables the
            // software-type scheduler and any other value disables it. The zip scheduler is
            // enabled only if it already exists and is never created here. When invEnabled is true
            // but swTypePost is absent, neither scheduler changes. When invEnabled is false, both
            // are disabled.
            if (properties.containsKey("invEnabled")) {
                InvDBUtil.updateDiffSettings("1", "1");
                boolean sdpInventoryEnabled = (boolean) properties.get("invEnabled");
                if(sdpInventoryEnabled){
                	if(properties.containsKey("swTypePost")){
					String swTypePost = properties.getProperty("swTypePost");
					if(swTypePost != null && swTypePost.equalsIgnoreCase("managed")){
						if(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("SDPODSoftwareTypeChangeScheduler")){
							ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, "SDPODSoftwareTypeChangeScheduler");
						}else{
							final SDPODSoftwareTypeChangeTask obj = SDPODSoftwareTypeChangeTask.class.newInstance();
							obj.createSoftwareTypeChanginginSDPODTask();
						}
					}else{
						ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "SDPODSoftwareTypeChangeScheduler");
					}
					if(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("SDPODZipProcessingScheduler")){
						ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, "SDPODZipProcessingScheduler");
					}
				    }
                }else{
                	ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "SDPODZipProcessingScheduler");
                	ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "SDPODSoftwareTypeChangeScheduler");
                }                
            }
            if (properties.containsKey("htrEnabled")) {
                boolean sdpHtrEnabled = (Boolean) properties.get("htrEnabled");
                if (sdpHtrEnabled) {
                    SettingsUtil.setHelpDeskPropsForAllCustomer();
                } else {
                    // Unlike the HelpDesk branch, customerId is not replaced with the default
                    // customer here, so it is passed through as received.
                    String emailAddr = SettingsUtil.getEmailAddress("HELP_DESK", customerId);
                    if (emailAddr == null) {
                        SettingsUtil.updateAgentSettings(customerId, false);
                    }
                }
                SettingsUtil.updateAgentSettingsForAllCustomer(sdpHtrEnabled);
            }
            updateSDPDetailsInAgentTray();
            // The on-demand branch never creates a user mapping schedule. It only disables that
            // scheduler unless SERVICENOW_USERMAPPING is "true".
            String userMappingEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_USERMAPPING");
            if (userMappingEnabled == null || userMappingEnabled.isEmpty() || !userMappingEnabled.equalsIgnoreCase("true")) {
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "UserMappingScheduler");
            }
            sdpodlogger.log(Level.INFO, "################## SDPOD Server Settings Enabled Successfully ##################");
        }
    }

}
