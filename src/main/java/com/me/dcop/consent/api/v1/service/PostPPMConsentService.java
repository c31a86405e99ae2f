/*
 * Carries out the consent and secure-communication steps by reading and writing server parameters,
 * server settings and per-user consent records through static helpers. isConsentBoxRequired
 * reports which prompts are pending, based on the PPMConsentMsg and PPMSecureComm server
 * parameters. currentAgentCommStatus deletes PPMSecureComm. integrationsSequentially deletes
 * PPMConsentMsg once it reaches its last page or finds every consent present. Integration consents
 * go one product at a time: integrationsSequentially names the first product still lacking
 * consent, and integrationsConsent stores the answers for the product named in the body. Most
 * methods wrap their work in a try block that logs a failure and rethrows it as an internal-error
 * DCAPIException.
 */
package com.me.dcop.consent.api.v1.service;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.galderel.webclient.admin.DCServerSettingsImpl;
import com.me.dcop.consent.api.core.PostPPMConsentUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.metrack.METrackerHandler;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class PostPPMConsentService {

	public static Logger logger = Logger.getLogger(PostPPMConsentService.class.getName());

	public Map<String, Boolean> isConsentBoxRequired(){

		// Boolean.parseBoolean treats anything other than a case-insensitive "true", including
		// null, as false.
		boolean consentPromptRequired = Boolean.parseBoolean(SyMUtil.getServerParameter("PPMConsentMsg"));
		boolean secureCommPromptRequired = Boolean.parseBoolean(SyMUtil.getServerParameter("PPMSecureComm"));
		
		Map<String, Boolean> isConsentBoxRequiredMap = new HashMap<>(6);
        isConsentBoxRequiredMap.put("isConsentBoxRequired",consentPromptRequired || secureCommPromptRequired);
        isConsentBoxRequiredMap.put("ppmConsentMsg",consentPromptRequired);
        // The secure communication prompt is reported only when the consent prompt is not pending
        secureCommPromptRequired = consentPromptRequired ? !consentPromptRequired : secureCommPromptRequired;
        // Example: with PPMConsentMsg true and PPMSecureComm true, the map holds
        // isConsentBoxRequired=true, ppmConsentMsg=true and ppmSecureComm=false. With false and
        // true it holds true, false and true.
        isConsentBoxRequiredMap.put("ppmSecureComm", secureCommPromptRequired);
        return isConsentBoxRequiredMap;
	}
	
	public Map<String,Boolean> consentStatus() throws DCAPIException {
		Map<String,Boolean> outputJson = new HashMap<>();
		try{
			// The three settings are read independently. A failure in any of them discards the
			// partial map and surfaces as the internal-error exception.
			outputJson.put("meTrackStatus",  METrackerHandler.getMETrackSettings());
			outputJson.put("uploadStatus", PostPPMConsentUtil.getDefaultDblocksUploadSettings());
			outputJson.put("softwareShareStatus", Boolean.parseBoolean(InvDBUtil.getInvParameter("PSW_BLOCKEXE_ALERT")));
		
			return outputJson;
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Error in currentBasicConsentTaskStatus ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
	}
	
	public Response saveConsentStatus(Map detailsMap,long userId,Long customerId) throws DCAPIException {
		try {
			logger.info("Entering saveBasicConsent");
			// On MSP servers the consents are saved without a customer id, whatever X-Customer
			// held.
			if(CustomerInfoUtil.getInstance().isMSP()) {
				customerId = null;
			}
			
			// Each value is cast from the raw map. A non-Boolean value, such as the string "true",
			// throws ClassCastException and ends as the internal-error exception, while a missing
			// key passes null on.
			Boolean usageStatistics = (Boolean) detailsMap.get("meTrackStatus");
			Boolean softwareDetailsCheckBox =  (Boolean) detailsMap.get("softwareShareStatus");
			Boolean LogUploadCheckBox = (Boolean) detailsMap.get("uploadStatus");
			logger.info("usageStatistics = "+usageStatistics);
			logger.info("softwareDetailsCheckBox = "+softwareDetailsCheckBox);
			logger.info("LogUploadCheckBox = "+LogUploadCheckBox);
			
			// The server settings change before any consent record is written, and nothing is
			// rolled back, so a failure partway leaves the earlier changes in place.
			DCServerSettingsImpl serverSettingsSetter = new DCServerSettingsImpl();
			serverSettingsSetter.changeServerSettings("CollectUsage", usageStatistics);
			serverSettingsSetter.changeServerSettings("LogUpload", LogUploadCheckBox);
			serverSettingsSetter.changeServerSettings("ShareSWDetails", softwareDetailsCheckBox);
			
			PrivacySettingsUtil.saveConsentValue(userId,usageStatistics,PostPPMConsentUtil.consentIdForCosentName("CollectUsage", "CollectUsage") ,customerId);
			PrivacySettingsUtil.saveConsentValue(userId,softwareDetailsCheckBox,PostPPMConsentUtil.consentIdForCosentName("ShareSWDetails","ShareSWDetails") ,customerId);
			// The log-upload choice is recorded under the consent name UploadDBLog in the
			// LogUpload group. The other two consents use the setting name for both arguments.
			PrivacySettingsUtil.saveConsentValue(userId,LogUploadCheckBox,PostPPMConsentUtil.consentIdForCosentName("UploadDBLog","LogUpload") ,customerId);
		}  catch (final Exception e) {
			logger.log(Level.SEVERE, "Error in saveConsentStatus ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
		return Response.ok().build();
	}
	
	public Map currentAgentCommStatus()  throws DCAPIException {
		Map outputJson = new HashMap<>();
		try {
			// Non-MSP servers get the LAN and WAN secure-communication flags plus both web ports.
			// MSP servers get only isMsp, set to the string "true" rather than a Boolean.
			if(!CustomerInfoUtil.getInstance().isMSP()) {
				Boolean lanSetting= SecurityUtil.isSecureCommunicationEnabled();
				Boolean wanSetting= SecurityUtil.isWANSecureCommunicationEnabled();
				outputJson.put("lanCommunication", lanSetting);
				outputJson.put("wanCommunication", wanSetting);
				outputJson.put("httpPort",SyMUtil.getWebServerPort() );
				outputJson.put("httpsPort",SyMUtil.getSSLPort());
			} else {
				outputJson.put("isMsp", "true");
			}
			// This runs in both branches, so the PPMSecureComm parameter that isConsentBoxRequired
			// reads is deleted by the first successful fetch.
			SyMUtil.deleteServerParameter("PPMSecureComm");
			return outputJson;
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Error in currentAgentCommStatus ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }

	}
	
	public Map<String,Boolean> getIntegrationsList() throws DCAPIException{
		try{
		Map<String, Boolean> activeIntegrations = PostPPMConsentUtil.activeIntegrationsList();
		// An empty map means no integration is active, so the post-PPM dialog box is switched off
		// before the empty map is returned.
		if(activeIntegrations.isEmpty()) {
			PostPPMConsentUtil.disablePostPPMDialogBox();
		}
		return activeIntegrations;
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error in saving the agent server communication ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
	}
	
	public Response updateAgentCommStatus(Map detailsMap) throws DCAPIException {
		try {
			Boolean enableSecureCommunication = (Boolean) detailsMap.get("enableSecureCommunication");
			// The cast unboxes the flag, so a missing enableSecureCommunication key throws and is
			// reported as the internal-error exception. Only true on a non-MSP server schedules
			// the task; false, or any MSP server, falls to the else branch.
			if ((boolean) enableSecureCommunication && !CustomerInfoUtil.getInstance().isMSP()) {
				HashMap taskInfoMap = new HashMap();
				taskInfoMap.put("taskName", "EnableSecureCommunicationTask");
				taskInfoMap.put("schedulerTime", System.currentTimeMillis());
				logger.log(Level.INFO, "Calling Scheduler to enable secure communication asynchronously");
				logger.log(Level.INFO, "Task info which is passed to Scheduler.executeAsynchronously(): " + taskInfoMap);
				// The task runs on asynchThreadPool, so the 200 response can return before the
				// task has run. The task map carries the task name and the time it was scheduled.
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.admin.task.EnableSecureCommunicationTask", taskInfoMap, new Properties(), "asynchThreadPool");
            } else {
            	SYMClientUtil.getFirewallAndDCOMStatus();
            	// The client utility is called before the SoMUtil status is read. Any result other
            	// than -1 unhides the PORT_BLOCKED message.
            	if (SoMUtil.getInstance().getFirewallAndDCoMStatus() != -1) {
            		MessageProvider.getInstance().unhideMessage("PORT_BLOCKED");
            	}
            }
    	} catch (final Exception e) {
    		logger.log(Level.SEVERE, "Error in updateAgentCommStatus ", e);
    		throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
    	}
    	return Response.ok().build();
	}
	
	
	public static Map<String,Object> integrationsSequentially() throws DCAPIException{
		// This call sits outside the try block, so a failure here propagates as is instead of
		// becoming the internal-error exception.
		Map<String,Boolean> activeIntegrations = PostPPMConsentUtil.activeIntegrationsList();
		Map<String,Object> returnMap = new HashMap();
		try {
			// These six integration-mode flags survive only when the ServiceDeskPlus,
			// ServiceDeskPlusOD or AssetExplorer branch is chosen. The other branches clear the
			// map.
			returnMap.put("sdpInvEnabled", SolutionUtil.getInstance().isInvIntegrationMode());
			returnMap.put("sdpMDMInvEnabled", SolutionUtil.getInstance().isMDMInvIntegrationMode());
			returnMap.put("sdpSWDEnabled", SolutionUtil.getInstance().isSWDIntegrationMode());
			returnMap.put("sdpHTREnabled", SolutionUtil.getInstance().isHTRIntegrationMode());
			returnMap.put("sdpProhibitSWEnabled", SolutionUtil.getInstance().isProhibitIntegrationMode());
			returnMap.put("sdpInvHTREnabled", SolutionUtil.getInstance().isInvHTRIntegrationMode());
			
			// Products are checked in a fixed order: HelpDesk, ServiceDeskPlus, ServiceDeskPlusOD,
			// AssetExplorer, then ServiceNow. The first product that is enabled but has no stored
			// consent for its group is returned, so each call yields at most one page. Each get
			// result is unboxed, so a missing key throws and is caught below.
			if(activeIntegrations.get("isHelpDeskEnabled") && !PostPPMConsentUtil.isConsentAlreadyPresentForGroup("HelpDesk")) {
				returnMap.clear();
				returnMap.put("productName", "HelpDesk");
				returnMap.put("helpDeskEmail", Boolean.TRUE);
				returnMap.put("isConsentPresent", Boolean.FALSE);
				// HelpDesk is marked as the last page only when the active-integration map has
				// exactly one entry. Reaching the last page deletes PPMConsentMsg.
				if(activeIntegrations.size() ==1) {
					returnMap.put("lastPage", Boolean.TRUE); 
					SyMUtil.deleteServerParameter("PPMConsentMsg");
				}
				return returnMap;
			} else if(activeIntegrations.get("isSDPEnabled") && !PostPPMConsentUtil.isConsentAlreadyPresentForGroup("ServiceDeskPlus")){
				returnMap.put("productName","ServiceDeskPlus");
				returnMap.put("isConsentPresent", Boolean.FALSE);
				// For this product the page is marked last, and PPMConsentMsg deleted, only when
				// ServiceNow is not configured. The same rule applies to the next two branches.
				if(!PostPPMConsentUtil.isServiceNowConfigured()) {
					returnMap.put("lastPage", Boolean.TRUE); 
					SyMUtil.deleteServerParameter("PPMConsentMsg");
				}
				return returnMap;
			} else if(activeIntegrations.get("isSDPODEnabled") && !PostPPMConsentUtil.isConsentAlreadyPresentForGroup("ServiceDeskPlusOD")){
				returnMap.put("productName","ServiceDeskPlusOD");
				returnMap.put("isConsentPresent", Boolean.FALSE);
				if(!PostPPMConsentUtil.isServiceNowConfigured()) {
					returnMap.put("lastPage", Boolean.TRUE); 
					SyMUtil.deleteServerParameter("PPMConsentMsg");
				}
				return returnMap;
			} else if(activeIntegrations.get("isAEEnabled") && !PostPPMConsentUtil.isConsentAlreadyPresentForGroup("AssetExplorer")){
				returnMap.put("productName","AssetExplorer");
				returnMap.put("isConsentPresent", Boolean.FALSE);
				if(!PostPPMConsentUtil.isServiceNowConfigured()) {
					returnMap.put("lastPage", Boolean.TRUE); 
					SyMUtil.deleteServerParameter("PPMConsentMsg");
				}
				return returnMap;
			} else if(activeIntegrations.get("isServiceNowEnabled") && !PostPPMConsentUtil.isConsentAlreadyPresentForGroup("ServiceNow")){
				returnMap.clear();
				returnMap.put("productName","ServiceNow");
				// The ServiceNow page puts its SERVICENOW_ASSET_DATA parameter, parsed as a
				// boolean, under the sdpInvEnabled key. This page is always marked last.
				returnMap.put("sdpInvEnabled" ,Boolean.parseBoolean(SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_ASSET_DATA")));
				returnMap.put("isConsentPresent", Boolean.FALSE);
				returnMap.put("lastPage", Boolean.TRUE); 
				SyMUtil.deleteServerParameter("PPMConsentMsg");
				return returnMap;
			} else {
				// No enabled product lacks consent, so the caller gets only areAllConsentsPresent
				// and the prompt parameter is deleted.
				returnMap.clear();
				returnMap.put("areAllConsentsPresent", Boolean.TRUE); 
				SyMUtil.deleteServerParameter("PPMConsentMsg");
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"error in integrationsConsentSequentially", e);
			// This exception is built without the Response.Status argument that the other methods
			// pass.
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
		return returnMap;
	}

	public static Response integrationsConsent(final Map<String,Object> detailsMap,long userId,Long customerId) throws DCAPIException {
        try {
        	// As in saveConsentStatus, MSP servers store consents without a customer id.
        	boolean isMSP =CustomerInfoUtil.getInstance().isMSP();
        	if(isMSP) {
        		customerId = null;
        	}
        	
        	// A missing productName throws on equalsIgnoreCase and ends as the internal-error
        	// exception. An unrecognized name matches no branch and still returns 200 OK with
        	// nothing saved.
        	String product = (String) detailsMap.get("productName");
        	if(product.equalsIgnoreCase("HelpDesk")) {
        		// Each primitive cast unboxes, so every key a branch reads must be present and
        		// Boolean, or the whole call fails.
        		boolean helpDeskEmail = (boolean) detailsMap.get("helpDeskEmailConsent");
        		PostPPMConsentUtil.changeHelpDeskStatus(helpDeskEmail);
        		PrivacySettingsUtil.saveConsentValue(userId,helpDeskEmail,PostPPMConsentUtil.consentIdForCosentName("showHelpDeskInAgentTrayIcon", "HelpDesk") ,customerId);
        	} else if(product.equalsIgnoreCase("ServiceDeskPlus")) {
        		boolean sdpInvEnabledConsent = (boolean) detailsMap.get("sdpInvConsent");
        		boolean sdpMDMInvEnabledConsent = (boolean) detailsMap.get("sdpMDMInvConsent");
        		boolean sdpSWDEnabledConsent = (boolean) detailsMap.get("sdpSWDConsent");
        		boolean sdpHTREnabledConsent = (boolean) detailsMap.get("sdpHTRConsent");
        		boolean sdpProhibitSWEnabledConsent = (boolean) detailsMap.get("sdpProhibitSWConsent");
        		boolean sdpInvHTREnabledConsent = (boolean) detailsMap.get("sdpInvHTRConsent");
        		// Integration modes are set first and consent records are written after. Nothing
        		// is rolled back, so a failure midway keeps any modes already changed.
        		SolutionUtil.getInstance().setIntegrationMode(sdpInvEnabledConsent, "SDP_INV_INTEGRATION");
        		SolutionUtil.getInstance().setIntegrationMode(sdpMDMInvEnabledConsent, "SDP_MDM_INV_INTEGRATION");
            	SolutionUtil.getInstance().setIntegrationMode(sdpSWDEnabledConsent, "SDP_SWD_INTEGRATION");
            	SolutionUtil.getInstance().setIntegrationMode(sdpHTREnabledConsent, "SDP_HTR_INTEGRATION");
            	SolutionUtil.getInstance().setIntegrationMode(sdpProhibitSWEnabledConsent, "SDP_PROHIBIT_INTEGRATION");
            	SolutionUtil.getInstance().setIntegrationMode(sdpInvHTREnabledConsent, "SDP_INVHTR_INTEGRATION");
            	// Consent names such as ITAssetRequire are shared across products and kept apart
            	// by the group argument, here ServiceDeskPlus.
            	PrivacySettingsUtil.saveConsentValue(userId,sdpInvEnabledConsent,PostPPMConsentUtil.consentIdForCosentName("ITAssetRequire", "ServiceDeskPlus") ,customerId);
            	PrivacySettingsUtil.saveConsentValue(userId,sdpMDMInvEnabledConsent,PostPPMConsentUtil.consentIdForCosentName("ITMDMAssetRequire", "ServiceDeskPlus") ,customerId);
            	PrivacySettingsUtil.saveConsentValue(userId,sdpProhibitSWEnabledConsent,PostPPMConsentUtil.consentIdForCosentName("ProhibitSWRequire", "ServiceDeskPlus") ,customerId);
            	PrivacySettingsUtil.saveConsentValue(userId,sdpHTREnabledConsent,PostPPMConsentUtil.consentIdForCosentName("HTRRequire", "ServiceDeskPlus") ,customerId);
            	PrivacySettingsUtil.saveConsentValue(userId,sdpSWDEnabledConsent,PostPPMConsentUtil.consentIdForCosentName("SWDRequire", "ServiceDeskPlus") ,customerId);
            	PrivacySettingsUtil.saveConsentValue(userId,sdpInvHTREnabledConsent,PostPPMConsentUtil.consentIdForCosentName("InvAlertRequire", "ServiceDeskPlus") ,customerId);
        	} else if(product.equalsIgnoreCase("ServiceDeskPlusOD")){
        		// ServiceDeskPlusOD reads only three of the six ServiceDeskPlus flags. The MDM,
        		// SWD and prohibit modes are left unchanged.
        		boolean sdpInvEnabledConsent = (boolean) detailsMap.get("sdpInvConsent");
        		boolean sdpHTREnabledConsent = (boolean) detailsMap.get("sdpHTRConsent");
        		boolean sdpInvHTREnabledConsent = (boolean) detailsMap.get("sdpInvHTRConsent");
        		SolutionUtil.getInstance().setIntegrationMode(sdpInvEnabledConsent, "SDP_INV_INTEGRATION");
            	SolutionUtil.getInstance().setIntegrationMode(sdpHTREnabledConsent, "SDP_HTR_INTEGRATION");
            	SolutionUtil.getInstance().setIntegrationMode(sdpInvHTREnabledConsent, "SDP_INVHTR_INTEGRATION");
            	PrivacySettingsUtil.saveConsentValue(userId,sdpInvEnabledConsent,PostPPMConsentUtil.consentIdForCosentName("ITAssetRequire", "ServiceDeskPlusOD") ,customerId);
            	PrivacySettingsUtil.saveConsentValue(userId,sdpHTREnabledConsent,PostPPMConsentUtil.consentIdForCosentName("HTRRequire", "ServiceDeskPlusOD") ,customerId);
            	PrivacySettingsUtil.saveConsentValue(userId,sdpInvHTREnabledConsent,PostPPMConsentUtil.consentIdForCosentName("InvAlertRequire", "ServiceDeskPlusOD") ,customerId);
        	} else if(product.equalsIgnoreCase("AssetExplorer")) {
        		boolean sdpInvEnabledConsent = (boolean) detailsMap.get("sdpInvConsent");
        		boolean sdpMDMInvEnabledConsent = (boolean) detailsMap.get("sdpMDMInvConsent");
        		SolutionUtil.getInstance().setIntegrationMode(sdpInvEnabledConsent, "SDP_INV_INTEGRATION");
        		SolutionUtil.getInstance().setIntegrationMode(sdpMDMInvEnabledConsent, "SDP_MDM_INV_INTEGRATION");
        		PrivacySettingsUtil.saveConsentValue(userId,sdpInvEnabledConsent,PostPPMConsentUtil.consentIdForCosentName("ITAssetRequire", "AssetExplorer") ,customerId);
            	PrivacySettingsUtil.saveConsentValue(userId,sdpMDMInvEnabledConsent,PostPPMConsentUtil.consentIdForCosentName("ITMDMAssetRequire", "AssetExplorer") ,customerId);
        	} else if(product.equalsIgnoreCase("ServiceNow")) {
        		// The value is kept as a Boolean object, not unboxed, so a missing sdpInvConsent
        		// does not throw at this line. ServiceNow's choice is stored as an integration
        		// parameter string, not as an integration mode.
        		Boolean sdpInvEnabledConsent = (Boolean) detailsMap.get("sdpInvConsent");
        		SolutionUtil.getInstance().updateIntegrationParameter("SERVICENOW_ASSET_DATA", String.valueOf(sdpInvEnabledConsent) );
            	PrivacySettingsUtil.saveConsentValue(userId,sdpInvEnabledConsent,PostPPMConsentUtil.consentIdForCosentName("ENABLE_ASSET", "ServiceNow") ,customerId);
        	} 
         } catch (final Exception e) {
        	logger.log(Level.SEVERE, "error during thirdPartConsentSubmit", e);
   			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
         }
		return  Response.ok().build();
    }
}
