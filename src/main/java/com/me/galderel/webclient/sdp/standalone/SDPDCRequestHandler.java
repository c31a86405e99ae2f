/*
 * Answers calls from an integrated help-desk server by checking its keys and then reading or
 * changing local settings, configurations, announcements and RDS exclusions. validateSDPHskey
 * sends the handshake key back to the remote server and returns the trimmed reply, which
 * updateSDPDetails and addConfig compare against fixed success or failure words. validateAPIKey
 * resolves the API key to a login, maps its roles against the requested action name, and returns
 * true only when no rule denies it. addServerConfig hands its parameters to
 * saveIntegrationSettingsFromSDP, which switches off a competing integration before storing the
 * new server. The other handlers write their result as XML through DCGeneralUtil or
 * Do2XmlConverter; the two static loggers and the className prefix are the only shared state.
 */
package com.me.galderel.webclient.sdp.standalone;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.dcapi.util.ApiImpl;
import com.adventnet.sym.server.mesolutions.config.DCConfigAPIUtil;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.DCGeneralUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.tools.AnnouncementUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.galderel.server.apikeymgmt.validations.SDPAPIKeyValidations;
import com.me.galderel.webclient.mesolutions.DCPluginUtil;
import com.me.galderel.webclient.sdp.factory.SDPDCRequestHandlerInterface;
import com.me.galderel.webclient.sdp.util.SDPDCRequestHandlerUtil;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SDPDCRequestHandler implements SDPDCRequestHandlerInterface , SdpRequestConstants {

	/**
	 * Prefix added to log messages from several handlers so their entries can be told apart in the
	 * shared log.
	 */
	private static String className= " SDPDCRequestHandler :- "; 
	
	/**
	 * sdpodlogger receives only the two on-demand related messages in
	 * saveIntegrationSettingsFromSDP; all other logging in this class goes to logger.
	 */
	protected static Logger logger = Logger.getLogger("SDPIntegrationLog");		
	protected static Logger sdpodlogger = Logger.getLogger("SDPODIntegrationLog");
	/**
	 * Stores the isOldSDPCustomer flag, but only after two checks in order: the handshake key must
	 * be confirmed by the remote server, and then the API key must resolve to a key id. Each
	 * failed check sends a "Failed" reply through DCPluginUtil and returns. Any exception in the
	 * steps ends in a single "Failed" reply with the text "Unable to update details".
	 */
	@Override
	public void updateSDPDetails(HttpServletRequest req,
			HttpServletResponse res, String action) throws Exception {
		
		// The apiKey parameter wins; the Authorization header is read only when the parameter is
		// missing or empty.
		String api_key= req.getParameter("apiKey");
		if(api_key==null || api_key.isEmpty()){
			api_key = req.getHeader("Authorization");
		}
		String hsKey= req.getParameter("hsKey");
		try{
			String response = validateSDPHskey(hsKey);
			// Only a reply equal to "success", ignoring case, lets the call go on; the "failure"
			// that validateSDPHskey returns on any error lands in the Invalid HS Key branch.
			if(response!=null &&response.equalsIgnoreCase("success")){
				AuthUserDOModel authUserDOModel = APIKeyMgmtUtil.setAuthDoModel(api_key,req);
				
				ObjectMapper objectMapper = new ObjectMapper();
				// The framework model is written to JSON and parsed back by SDPAPIKeyValidations,
				// so the key id check below reads the converted model.
				authUserDOModel = new SDPAPIKeyValidations().convertToAuthDOModel(objectMapper.writeValueAsString(authUserDOModel.getAuthFWDOModel()));
				if(authUserDOModel.getAuthFWDOModel().getApiKeyId()==null){
					logger.log(Level.INFO, "Invalid API Key found in the request");
					DCPluginUtil.getInstance().sendResponse(req, res, action, "Failed", "Invalid API Key");
					return;
				}
				else{
					String isOldSDPCustomer= req.getParameter("isOldSDPCustomer");
					// Only a missing parameter is rejected; an empty value is stored as received.
					if(isOldSDPCustomer==null){
						DCPluginUtil.getInstance().sendResponse(req, res, action, "Failed", "isOldSDPCustomer paramter mandatory");
						return;
					}
					SolutionUtil.getInstance().updateIntegrationParameter("isOldSDPCustomer",isOldSDPCustomer);
					DCPluginUtil.getInstance().sendResponse(req, res, action, "Success", "Details has been updated in Database");
					return;
				}
			}else{
				DCPluginUtil.getInstance().sendResponse(req, res, action, "Failed", "Invalid HS Key");
				return;
			}
		}
		catch(Exception e){
			logger.log(Level.WARNING, "Exception while getting apikey details",e);
			DCPluginUtil.getInstance().sendResponse(req, res, action, "Failed", "Unable to update details");
		}
		
		
	}
	
	/**
	 * Checks only the handshake key. On a rejected key it sends "Failed"/"Invalid HS Key"; on an
	 * accepted key it returns without writing anything.
	 */
	@Override
	public void addConfig(HttpServletRequest req,
			HttpServletResponse res, String action) throws Exception {
		
		String hsKey= req.getParameter("hsKey");
		try{
			
			String response = validateSDPHskey(hsKey);
			// Rejects only null and the two failure spellings, so any other reply text is accepted
			// here, not just "success" as in updateSDPDetails.
			if(response == null || response.equalsIgnoreCase("failure") || response.equalsIgnoreCase("Failed")){
				DCPluginUtil.getInstance().sendResponse(req, res, action, "Failed", "Invalid HS Key");
				return;
			}else{
				return;
			}
		}
		catch(Exception e){
			logger.log(Level.WARNING, "Exception while getting apikey details");
		}		
	}

	/**
	 * Resolves the API key the same way as updateSDPDetails, then decides by action name.
	 * "validateAPIkey", "isServerRunning", "getVersionDetails", "addConfig" and
	 * "updateRdsPromptSettings" need Common_Write. The four fetch actions need any one of five
	 * read or tool roles. Creating or deleting a configuration needs any of three write roles. The
	 * two announcement actions need Tools_Write or Tools_Common_Write. Any other action name
	 * passes with any valid key. Exceptions are logged and give false.
	 */
	@Override
	public boolean validateAPIKey(HttpServletRequest req,
			HttpServletResponse res, String action) {
		
		
		String api_key= req.getParameter("apiKey");
		if(api_key==null || api_key.isEmpty()){
			api_key = req.getHeader("Authorization");
		}
		// Stays -1 when the converted model carries no login id, and the role lookups then run
		// with -1.
		Long loginId = -1L;
		boolean isSwReadUser = false;
		boolean isSwWriteUser = false;
		boolean isConfigReadUser= false;
		boolean isConfigWriteUser= false;
		boolean isToolsUser = false;
		boolean isAdminUser = false;
		try{
			AuthUserDOModel authUserDOModel = APIKeyMgmtUtil.setAuthDoModel(api_key,req);
			
			ObjectMapper objectMapper = new ObjectMapper();
			authUserDOModel = new SDPAPIKeyValidations().convertToAuthDOModel(objectMapper.writeValueAsString(authUserDOModel.getAuthFWDOModel()));
			if(authUserDOModel.getAuthFWDOModel().getApiKeyId()==null){
				logger.log(Level.INFO, "------------------------------------------------------");
				logger.log(Level.INFO, "Invalid API Key.API Key is not associated to any user.");
				logger.log(Level.INFO, "------------------------------------------------------");
				DCPluginUtil.getInstance().sendResponse(req, res, action, "Failed", "Invalid API Key");
				return false;
			}else{
				
				if(authUserDOModel.getLoginId() != null) {
					loginId = authUserDOModel.getLoginId();
				}
				// All nine role lookups run for every valid key, whichever action was asked for.
				isSwReadUser = DMUserHandler.isUserInRole(loginId,"SWDeploy_Read");
				isSwWriteUser = DMUserHandler.isUserInRole(loginId,"SWDeploy_Write");
				isConfigReadUser = DMUserHandler.isUserInRole(loginId,"Configurations_Read");
				boolean isConfigFeatureReadUser = DMUserHandler.isUserInRole(loginId,"ConfigFeaturesCommon_Read");
				isConfigWriteUser = DMUserHandler.isUserInRole(loginId,"Configurations_Write");
				boolean isConfigFeatureWriteUser = DMUserHandler.isUserInRole(loginId,"ConfigFeaturesCommon_Write");
				isToolsUser = DMUserHandler.isUserInRole(loginId,"Tools_Write");
				boolean isToolsFeatureWriteUser = DMUserHandler.isUserInRole(loginId,"Tools_Common_Write");
				isAdminUser = DMUserHandler.isUserInRole(loginId,"Common_Write");
				
				//Adding service check validation on DC			
					if(
							(action.equals("validateAPIkey") || action.equals("isServerRunning")|| 
							action.equals("getVersionDetails") || action.equals("addConfig"))
							&& !isAdminUser
							){
						// A denial writes the localized unauthorized text straight to the writer
						// rather than through DCPluginUtil.sendResponse, then returns false.
						res.getWriter().write(I18N.getMsg("dc.rest.authentication.unauthorized"));
						return false;
					}else if(
							(action.equals("fetchPackages")|| action.equals("fetchPackagesToCustomers")||
							action.equals("fetchScripts")|| action.equals("fetchScriptsToCustomers"))
							&& !isConfigReadUser && !isSwReadUser && !isToolsUser && !isToolsFeatureWriteUser && !isConfigFeatureReadUser){
						// One matching role is enough; for example, a user holding only
						// Tools_Common_Write may still fetch packages or scripts.
						res.getWriter().write(I18N.getMsg("dc.rest.authentication.unauthorized"));
						return false;
					}
					else if(
							(action.equals("createConfiguration") || action.equals("deleteConfiguration"))
							&& !isConfigWriteUser && !isSwWriteUser && !isConfigFeatureWriteUser){ 
						// Any of Configurations_Write, SWDeploy_Write or
						// ConfigFeaturesCommon_Write permits both create and delete.
						res.getWriter().write(I18N.getMsg("dc.rest.authentication.unauthorized"));
						return false;
					}else if(
							action.equals("updateRdsPromptSettings") && !isAdminUser
							){
						// Same Common_Write rule as the first group, kept as its own branch.
						res.getWriter().write(I18N.getMsg("dc.rest.authentication.unauthorized"));
						return false;
					}
					else if((
							action.equals("deleteAnnouncement") || action.equals("changeAnnouncementStatus"))
							&& !isToolsUser && !isToolsFeatureWriteUser){
						// Either tool write role allows both deleting an announcement and changing
						// its status.
						res.getWriter().write(I18N.getMsg("dc.rest.authentication.unauthorized"));
						return false;
					}
					
				}
				
				// Reached by a valid key whose action fell into no denying branch, including
				// action names not listed above.
				return true;
		}
		catch(Exception ex){
			// Returns false without writing anything here, so the reply holds only what earlier
			// steps may have written.
			logger.log(Level.SEVERE, "Error while sending API key error response for Action " +action, ex);
			return false;

		}
	}
	
	/**
	 * Saves the server details sent by the remote server, posts status 200 "started" back through
	 * ApiImpl, and answers DCServerStatus/ServerStatus with status "success". An exception at any
	 * of these steps sends the same document with status "Failure" instead.
	 */
	@Override
	public void addServerConfig(HttpServletRequest request, HttpServletResponse response){
		try {
			String serverName = request.getParameter("serverName");
			String serverPort = request.getParameter("serverPort");
			String serverProtocol =request.getParameter("serverProtocol");
			String isPlugInMode = request.getParameter("isPlugInMode");
			String productName = request.getParameter("productName");
			String sdpAuthKey = request.getParameter("sdpAuthKey");
			saveIntegrationSettingsFromSDP(serverName, serverPort, serverProtocol, isPlugInMode, productName,sdpAuthKey);
			// The status post runs after the settings are saved, so an exception here reports
			// "Failure" even though the new settings are already stored.
			ApiImpl.class.newInstance().postDCStatustoSDP(200, "started", "Successfully started");
			ServletOutputStream out = response.getOutputStream();
			DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
			Document responseDoc = genealUtil.createDocument(null);
			Element root = responseDoc.createElement("DCServerStatus");
			Element e = responseDoc.createElement("ServerStatus");
			e.setAttribute("status","success");
			root.appendChild(e);
			responseDoc.appendChild(root);
			response.setContentType("text/xml");
			genealUtil.writeDocToStream(responseDoc, out);
			} catch(Exception e) {
				e.printStackTrace();
				try {
					ServletOutputStream out = response.getOutputStream();
					DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
					Document responseDoc = genealUtil.createDocument(null);
					Element root = responseDoc.createElement("DCServerStatus");
					Element status = responseDoc.createElement("ServerStatus");
					status.setAttribute("status","Failure");
					root.appendChild(status);
					responseDoc.appendChild(root);
					response.setContentType("text/xml");
					genealUtil.writeDocToStream(responseDoc, out);
				} catch(Exception ex) {
					// If even the failure document cannot be written, the error is only logged.
					logger.log(Level.WARNING, className+"Exception while Sending response ",ex);
				}
		}
	}
	
	/**
	 * Switches this install over to the server given by the caller. First the on-demand
	 * integration is turned off if enabled. Next the integration that competes with productName is
	 * turned off: "HelpDesk" when productName is "AE" on a non-MSP install, "AssetExplorer" for
	 * "SDP" or "SDPMSP". Last, the new server settings are stored and the chosen product is
	 * registered with 1. serverProtocol must be non-null, and serverPort must be numeric when the
	 * protocol is https; otherwise the exception reaches the caller.
	 */
	public void saveIntegrationSettingsFromSDP(String serverName, String serverPort, String serverProtocol, 
			String isPlugInMode, String productName,String sdpAuthKey) throws Exception{
		// Stays false when the on-demand settings or their IS_ENABLED entry are missing.
		Boolean isSdpODEnabled=false;
		Properties sdpodProps=SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
		if(sdpodProps!=null && sdpodProps.get("IS_ENABLED")!=null){
			isSdpODEnabled=(Boolean)sdpodProps.get("IS_ENABLED");
		}
		// This step runs for every productName, including null.
		if(isSdpODEnabled){
			// Disable the HelpDesk OD application settings.
			Properties disablesdpodProps=new Properties();
			disablesdpodProps.put("sdpEnabled", "false");
			SolutionUtil.getInstance().addOrUpdateServerSettings("HelpDeskOD", disablesdpodProps);
			sdpodlogger.log(Level.INFO,"################## Disabling the SDP On-Demand Server While Configuring SDP Settings From SDP Server ##################");
		}

		// Disable the other application while enabling this one
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		// Becomes "AssetExplorer" only for "AE" on a non-MSP install, so "SDP", "SDPMSP", and "AE"
		// on an MSP install are all stored as "HelpDesk".
		String productType = "HelpDesk";
		// Read before any change below and keyed by the raw productName, so the check at the end
		// sees the state from before this call.
		Properties props = SolutionUtil.getInstance().getServerSettings(productName);
		if(productName != null && productName.equalsIgnoreCase("AE") && !isMSP) {
			// Check whether SDP Server is enabled
			Properties sdpProps=SolutionUtil.getInstance().getServerSettings("HelpDesk");
			boolean isSDPEnabled=false;
			if(sdpProps!=null)
			{
				isSDPEnabled=(Boolean)sdpProps.get("IS_ENABLED");
			}
			if(isSDPEnabled){
				// Disable ServiceDesk Applicataion
				Properties disableSDPProps=new Properties();
				disableSDPProps.put("sdpEnabled", "false");
				SolutionUtil.getInstance().addOrUpdateServerSettings("HelpDesk", disableSDPProps);
				Long appId=-1L;
				// Disable the HelpDesk OD application
				SolutionUtil.getInstance().createIntegrationApplication("HelpDeskOD", 2);
				appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDeskOD");
				SolutionUtil.getInstance().changeIntegratedUsers(appId);

				// disable both the integration applications entry
				SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 2);
				appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDesk");
				SolutionUtil.getInstance().changeIntegratedUsers(appId);
				logger.log(Level.INFO,"################## Disabling the SDP Server While Configuring AE Settings From AE Server ##################");
			}
			// Registered with 2 here and then again with 1 further down, since productType now
			// holds "AssetExplorer"; the later call must stay after this one.
			productType = "AssetExplorer";
			SolutionUtil.getInstance().createIntegrationApplication(productType, 2);
		}
		// Only the AssetExplorer integration is turned off for these names, and unlike the "AE"
		// branch there is no MSP check.
		if(productName != null && (productName.equalsIgnoreCase("SDP") || productName.equalsIgnoreCase("SDPMSP"))) {
			// Check whether AE Server is enabled
			Properties aeProps=SolutionUtil.getInstance().getServerSettings("AssetExplorer");
			boolean isAEEnabled=false;
			if(aeProps!=null)
			{
				isAEEnabled=(Boolean)aeProps.get("IS_ENABLED");
			}
			if(isAEEnabled){
				// Disable AssetMangerApplicataion
				Properties disableaeProps=new Properties();
				disableaeProps.put("sdpEnabled", "false");
				SolutionUtil.getInstance().addOrUpdateServerSettings("AssetExplorer", disableaeProps);
				Long appId=-1L;
				// Disable the HelpDesk OD application
				SolutionUtil.getInstance().createIntegrationApplication("HelpDeskOD", 2);
				appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDeskOD");
				SolutionUtil.getInstance().changeIntegratedUsers(appId);

				// disable both the integration applications entry
				SolutionUtil.getInstance().createIntegrationApplication("AssetExplorer", 2);
				appId = SolutionUtil.getInstance().getIntegratedApplicationId("AssetExplorer");
				SolutionUtil.getInstance().changeIntegratedUsers(appId);
				logger.log(Level.INFO,"################## Disabling the AE Server While Configuring SDP Settings From SDP Server ##################");
			}
		}

		sdpodlogger.log(Level.INFO,"################## Going to update SDP server details in APPLNSERVERSETTINGS ##################");
		// The certificate step runs before the settings are stored, so if it throws, the new
		// server is not saved, while the disabling done above stays in place.
		if(serverProtocol.equalsIgnoreCase("https")){
			SolutionUtil.getInstance().handleKeystoreFile(serverName,Integer.parseInt(serverPort),SDP_KEYSTORE_PATH,SDP_KEYSTORE_PASSPHRASE,"sdpCertificate");
		}
		// productName is stored as the derived productType, not as the raw value from the request.
		Properties serverProps=new Properties();
		serverProps.put("sdpEnabled", "true");
		serverProps.put("serverName", serverName);
		serverProps.put("serverPort", serverPort);
		serverProps.put("serverProtocol", serverProtocol);
		serverProps.put("sdpAuthKey", sdpAuthKey);
		serverProps.put("productName", productType);
		// Update the Application Server details 
		SolutionUtil.getInstance().updateServerDetails(serverProps);

		// Update integration tables
		SolutionUtil.getInstance().createIntegrationApplication(productType, 1);
		// When this product had settings and they were disabled before the call, the
		// SDP_INV_INTEGRATION mode is turned on; without earlier settings nothing changes here.
		if(props!=null){
			Boolean isEnabled=(Boolean)props.get("IS_ENABLED");
			if(!isEnabled){
				SolutionUtil.getInstance().setIntegrationMode(true, "SDP_INV_INTEGRATION");
			}
		}
		// Runs only after every settings write above; isPlugInMode is then passed on exactly as
		// received, possibly null.
		SolutionUtil.reInitializeObject();	
		SDPDCRequestHandlerUtil.getInstance().addOrUpdateSDPPluginParams(isPlugInMode);
	}

	/**
	 * Builds DCVersionDetails/VersionInfo from the product title, version and build number, the
	 * MSP flag and the license type. dcRemoteHFBuildNumber is added only when that stored
	 * parameter exists. Exceptions are not caught and reach the caller.
	 */
	@Override
	public void getDCServerVersionDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ServletOutputStream out = response.getOutputStream();
		DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
		Document responseDoc = genealUtil.createDocument(null);
		Element root = responseDoc.createElement("DCVersionDetails");
		Element e = responseDoc.createElement("VersionInfo");
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		e.setAttribute("productname", ProductUrlLoader.getInstance().getValue("title"));
		e.setAttribute("productversion", ProductUrlLoader.getInstance().getValue("productversion"));
		e.setAttribute("buildnumber", ProductUrlLoader.getInstance().getValue("buildnumber"));
		e.setAttribute("isMSP",String.valueOf(isMSP));
		String dcRemoteHFBuildNumber = SyMUtil.getSyMParameter("REMOTE_DC_HOTFIX_BUILD_NUMBER");
		if(dcRemoteHFBuildNumber != null){
			e.setAttribute("dcRemoteHFBuildNumber",dcRemoteHFBuildNumber);
		}
		e.setAttribute("licenseType", DCLicenseHandler.getInstance().getProductType());
		root.appendChild(e);
		responseDoc.appendChild(root);
		response.setContentType("text/xml");
		genealUtil.writeDocToStream(responseDoc, out);
	}

	/**
	 * Reports the user-limit check as isReached="true" or "false" in a DCUsers/DCUserLicense
	 * document.
	 */
	@Override
	public void getIsDCUserLimitReachedDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ServletOutputStream out = (ServletOutputStream)response.getOutputStream();
		DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
		Document responseDoc = genealUtil.createDocument(null);
		Element root = responseDoc.createElement("DCUsers");
		Element e = responseDoc.createElement("DCUserLicense");
		e.setAttribute("isReached", ""+LicenseProvider.getInstance().isUserLimitReached());
		root.appendChild(e);
		responseDoc.appendChild(root);
		response.setContentType("text/xml");
		genealUtil.writeDocToStream(responseDoc, out);
	}

	/**
	 * Converts the package details to XML in memory first, so the exact content length can be set
	 * before the body is written. The "Auto_Sync_Pack" counter goes up only after the body was
	 * written; on an exception the trace is printed and nothing is sent.
	 */
	@Override
	public void sendAddedPackageDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			DCConfigAPIUtil configUtil = new DCConfigAPIUtil();
			DataObject data = configUtil.fetchPackageDetails();
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			Do2XmlConverter.transform(data, bytestream, "DCRequestHandler", true);
			response.setContentLength(bytestream.size());
			bytestream.writeTo(response.getOutputStream());
			METrackParamManager.incrementMETrackParams("Auto_Sync_Pack");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always answers status "running" without looking at any state.
	 */
	@Override
	public void sendDCServerStatus(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletOutputStream out = response.getOutputStream();
		DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
		Document responseDoc = genealUtil.createDocument(null);
		Element root = responseDoc.createElement("DCServerStatus");
		Element e = responseDoc.createElement("ServerStatus");
		e.setAttribute("status","running");
		root.appendChild(e);
		responseDoc.appendChild(root);
		response.setContentType("text/xml");
		genealUtil.writeDocToStream(responseDoc, out);
	}

	/**
	 * Creates and deploys a configuration only when the license allows it; otherwise a license
	 * error is sent. The configType parameter is copied into the "includeType" request attribute
	 * before persistAndDeployConfig runs. A callback URL is stored only when the result has no
	 * "archivedStatusMsg". A failure while storing it is logged, and the success response is still
	 * sent.
	 */
	@Override
	public void createConfigration(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try{
			SDPDCRequestHandlerUtil sdpdcRequestHandlerUtil = SDPDCRequestHandlerUtil.getInstance();
			boolean compatibleLicense = sdpdcRequestHandlerUtil.isValidLicenseForCreateConfig();
			if(compatibleLicense) {

				request.setAttribute("includeType", request.getParameter("configType"));
				Properties collProps=sdpdcRequestHandlerUtil.persistAndDeployConfig(request, response);
				String errorCode = collProps.getProperty("errorcode");
				// When an errorcode is present, this method writes no response of its own.
				if(errorCode==null){
					try{
						if(!collProps.containsKey("archivedStatusMsg")) {
							sdpdcRequestHandlerUtil.addCallBackURL(request, collProps);
						}
					}catch(Exception e){
						logger.log(Level.WARNING, className + " createConfigration()  Exception : {0} ", e);
						logger.log(Level.WARNING, className + " createConfigration()  Exception : {0} ", e);
					}
					sdpdcRequestHandlerUtil.sendSuccessResponse(response, collProps);
				}

			}else {
				logger.log(Level.INFO, className + " createConfigration()  License file is not compatible to create Configuration ");
				sdpdcRequestHandlerUtil.sendLicenseFileNotCompatibleErrorMessage(response);
			}
		}catch(Exception e){
			// Any other exception is only logged, and no response is written here.
			logger.log(Level.WARNING, className + " While store call back url Exception : {0} ", e);
		}
	}

	/**
	 * Deletes one configuration and reports the outcome as DCConfigDeleteStatus/Collection. A
	 * collection that no longer exists counts as "success", so repeating the same delete still
	 * reports success. When it exists, handleRequest runs with code 6, the id and the fixed user
	 * name, and the status becomes "success". Any exception gives "Unable to delete".
	 */
	@Override
	public void deleteCollection(HttpServletRequest request, HttpServletResponse response) {
		
		Long collectionID					=	null;
		int collStatus						=	0;
		String status 						=	"";
		// Fixed user name recorded for deletions started from the remote server.
		String loginName					=	"SDP-SYSTEM-USER";
		
		try {
			// A missing or non-numeric id throws; the reply then reads status "Unable to delete"
			// with collectionId "null", since String.valueOf of a null Long gives "null".
			collectionID			=	new Long(request.getParameter("collectionID"));
			DataObject dataObject	=	CollectionUtil.getCollection(collectionID); 
			if(dataObject.isEmpty()){
				status = "success";
			}
			else{
				collStatus			=	CollectionUtil.getCollectionStatus(collectionID);
				// This computed status is replaced by "success" once handleRequest returns, so it
				// never reaches the reply.
				status				=	ConfigurationUtil.getInstance().getConfigurationStatus(collStatus);
				
				Properties props	=	new Properties();
				props.put("collectionId", collectionID);
				props.put("userName",loginName);
				ConfigRequestHandler crh    =   new ConfigRequestHandler();
				props = crh.handleRequest(6, props);
				status = "success";
			}
		} catch (Exception exp) {
			status = "Unable to delete";
			logger.log(Level.WARNING, className+"Exception while Deleting single configuration...",exp);
		}
		// Kept in its own try so that a failed delete still gets a status document.
		try{
			ServletOutputStream out = response.getOutputStream();
			DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
			Document responseDoc = genealUtil.createDocument(null);
			Element root = responseDoc.createElement("DCConfigDeleteStatus");
			Element e = responseDoc.createElement("Collection");
			e.setAttribute("collectionId",String.valueOf(collectionID));
			e.setAttribute("status",status);
			root.appendChild(e);
			responseDoc.appendChild(root);
			response.setContentType("text/xml");
			genealUtil.writeDocToStream(responseDoc, out);
		}catch(Exception exp){
			logger.log(Level.WARNING, className+"Exception while Sending response ",exp);
		}
	
	}
	
	/**
	 * Sends the script names as XML, buffered first so the content length is exact; on an
	 * exception the trace is printed and nothing is sent.
	 */
	@Override
	public void sendAddedScriptsDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try{
			DataObject data = ConfigUtil.getScriptNamesDataObject();
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			Do2XmlConverter.transform(data, bytestream, "DCRequestHandler", true);
			response.setContentLength(bytestream.size());
			bytestream.writeTo(response.getOutputStream());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the request body as a UTF-8 JSON array of customer names, for example
	 * ["custA","custB"] gives two names, and sends their script details as XML. If reading or
	 * parsing fails, the error is logged and custArr stays null, which is still passed to
	 * fetchCustomerToScriptDetails.
	 */
	@Override
	public void sendScriptToCustomerDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try{
			int index=0;
			String[] custArr = null;
			DataInputStream dis = null;
			try{
				dis = new DataInputStream(request.getInputStream());
				StringBuffer customerName	=	new StringBuffer();								
				// The body is copied in 1024-byte chunks until read returns -1, so a body of any
				// length is taken in whole before it is decoded.
				byte readBuffer[]		=	new byte[1024];
				ByteArrayOutputStream customerBytes	=	new ByteArrayOutputStream();
				int bytesRead		=	-1;
				while((bytesRead	=	dis.read(readBuffer)) != -1){
					customerBytes.write(readBuffer,0,bytesRead);
				}
				customerName.append(customerBytes.toString("UTF-8"));
				
				String customerNames		=	customerName.toString();
				JSONArray custNameArray		=	new JSONArray(customerNames);
				custArr						=	new String[custNameArray.length()];
				for(int i=0;i<custNameArray.length();i++){
					// index advances in step with i, so both always point to the same slot.
					custArr[index]			=	custNameArray.getString(index);
					index++;
				}
				dis.close();
			}catch(Exception e){
				logger.log(Level.SEVERE, className+" Exception while reading customerNames from SDP ",e);
			}finally{
				try{
					if(dis!=null)
						dis.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			// Receives null when the body could not be read or parsed.
			DataObject data = ConfigUtil.fetchCustomerToScriptDetails(custArr);
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			Do2XmlConverter.transform(data, bytestream, "DCRequestHandler", true);
			response.setContentLength(bytestream.size());
			bytestream.writeTo(response.getOutputStream());
		}catch(Exception e){
			logger.log(Level.SEVERE, className+"Exception while sending the script details to servicedesk plus ",e);
		}
	}
	
	/**
	 * Takes the customer names from the accountNames parameter when present, otherwise from a JSON
	 * array in the body as in sendScriptToCustomerDetails. Sends the package details for those
	 * customers as UTF-8 XML, then increments "Auto_Sync_Pack". On any exception the trace is
	 * printed and nothing more is sent.
	 */
	@Override
	public void sendPackageToCustomerDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			DCConfigAPIUtil configUtil = new DCConfigAPIUtil();
			int index=0;
			String[] custArr = request.getParameterValues("accountNames");
			if(custArr == null){
				DataInputStream dis = null;
				try{
					dis = new DataInputStream(request.getInputStream());
					StringBuffer customerName	=	new StringBuffer();								
					byte readBuffer[]		=	new byte[1024];
					ByteArrayOutputStream customerBytes	=	new ByteArrayOutputStream();
					int bytesRead		=	-1;
					while((bytesRead	=	dis.read(readBuffer)) != -1){
						customerBytes.write(readBuffer,0,bytesRead);
					}
					customerName.append(customerBytes.toString("UTF-8"));
					
					String customerNames		=	customerName.toString();
					JSONArray custNameArray		=	new JSONArray(customerNames);
					custArr						=	new String[custNameArray.length()];
					for(int i=0;i<custNameArray.length();i++){
						custArr[index]			=	custNameArray.getString(index);
						index++;
					}
					dis.close();
				}catch(Exception e){
					logger.log(Level.WARNING, className+" Exception while reading customerNames from SDP ",e);
				}finally{
					try{
						if(dis!=null)
							dis.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}else{
				// Only the first accountNames value is used, split on commas without trimming: "a,
				// b" gives "a" and " b".
				String[] customerNamesArr = custArr[0].split(",");
				custArr						=	new String[customerNamesArr.length];
				for(int i=0;i<customerNamesArr.length;i++){
					custArr[i]			=	customerNamesArr[i];
				}
			}
			// Content type and encoding are set before the output stream is opened and the body is
			// written.
			response.setHeader("Content-Type","text/xml;charset=UTF-8");
			response.setCharacterEncoding("UTF-8");
			DataObject data = configUtil.fetchCustomerToPackageDetails(custArr);
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			Do2XmlConverter.transform(data, bytestream, "DCRequestHandler", true);
			response.setContentLength(bytestream.size());
			bytestream.writeTo(response.getOutputStream());
			METrackParamManager.incrementMETrackParams("Auto_Sync_Pack");	
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sets whether a computer is prompted for RDS by adding it to or removing it from the RDS
	 * exclusion list. The computer name is cut at the first dot and lowercased, for example
	 * "PC01.corp.local" becomes "pc01", while "PC01" is left as is. The resource is looked up with
	 * the mapped domain and the current customer id. "RDS_Setting" is incremented after the reply
	 * is written, whether the status was success or Failure.
	 */
	@Override
	public void configureRdsPromptSettings(HttpServletRequest request, HttpServletResponse response){
		try {
			String computerName = request.getParameter("computerName");
			String uniqueValue = request.getParameter("uniqueValue");
			try 
			{
				String compName = computerName;
				// A null computerName throws here; the trace is printed and the lookup goes on
				// with null.
				int index = compName.toLowerCase().indexOf(".");
				if(index > 0)
					computerName = compName.toLowerCase().substring(0,index);
			} catch(Exception e) {
				e.printStackTrace();
			}
			String domainName = request.getParameter("wsDomainName");
			domainName = SoMADUtil.getInstance().getManagedDomain(domainName);
			String isPromptUser = request.getParameter("isPromptEnabled");
			// Only "true" in any case enables prompting; a missing or other value means false, so
			// the computer is added to the exclusion list.
			Boolean isPromptEnabled = Boolean.valueOf(isPromptUser);
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			Long resID = null;
			resID = (Long) SoMUtil.getInstance().getResourceID(computerName, domainName, customerID, 1, uniqueValue);
			ServletOutputStream out = response.getOutputStream();
			DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
			Document responseDoc = genealUtil.createDocument(null);
			Element root = responseDoc.createElement("DCServerStatus");
			Element e = responseDoc.createElement("ServerStatus");
			if(resID != null) {
				// Prompting enabled removes the computer from the exclusion list; disabled adds or
				// updates its entry.
				if(isPromptEnabled)  
					RDSUtil.getInstance().deleteRDSExcludeComputer(resID);
				else
					RDSUtil.getInstance().addOrUpdateRDSExclueComputer(resID);
				e.setAttribute("status","success");
			} else {
				e.setAttribute("status","Failure");
			}
			root.appendChild(e);
			responseDoc.appendChild(root);
			response.setContentType("text/xml");
			genealUtil.writeDocToStream(responseDoc, out);
			METrackParamManager.incrementMETrackParams("RDS_Setting");

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes an announcement, after first checking that the id is one. The announcement status is
	 * changed to 4 before handleRequest runs with code 9. The reply uses the same
	 * DCConfigDeleteStatus/Collection shape as deleteCollection, with "No Such Announcement",
	 * "success" or "Failure".
	 */
	@Override
	public void deleteAnnouncement(HttpServletRequest request, HttpServletResponse response) {
		Long collectionID					=	null;
		String status 						=	"";
		String loginName					=	"SDP-SYSTEM-USER";
		
		try {
			collectionID			=	new Long(request.getParameter("collectionID"));
			boolean isAnnouncement = AnnouncementUtil.getInstance().isAnnouncement(collectionID); 
			if(!isAnnouncement){
				status = "No Such Announcement";
			}
			else{
				List collection = new ArrayList();
				collection.add(collectionID);
				// The status change happens before handleRequest, so if handleRequest throws, the
				// change stays applied while the reply says "Failure".
				AnnouncementUtil.getInstance().changeAnnouncementStatus(4,collectionID);
				Properties props	=	new Properties();
				props.put("collectionIds",collectionID);
				props.put("userName",loginName);
				ConfigRequestHandler crh    =   new ConfigRequestHandler();
				crh.handleRequest(9, props);
				status = "success";
			}
		} catch (Exception exp) {
			status = "Failure";
			logger.log(Level.WARNING, className+"Exception while Deleting single configuration...",exp);
		}
		try{
			ServletOutputStream out = response.getOutputStream();
			DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
			Document responseDoc = genealUtil.createDocument(null);
			Element root = responseDoc.createElement("DCConfigDeleteStatus");
			Element e = responseDoc.createElement("Collection");
			e.setAttribute("collectionId",String.valueOf(collectionID));
			e.setAttribute("status",status);
			root.appendChild(e);
			responseDoc.appendChild(root);
			response.setContentType("text/xml");
			genealUtil.writeDocToStream(responseDoc, out);
		}catch(Exception exp){
			logger.log(Level.WARNING, className+"Exception while Sending response ",exp);
		}
	}
	
	/**
	 * Changes a known announcement to 2 when status is "stop", ignoring case, and to 3 for any
	 * other value. A missing status parameter throws and gives "Failure". The reply root is
	 * DCConfigStatus, and success is spelled "Success".
	 */
	@Override
	public void changeAnnouncementStatus(HttpServletRequest request, HttpServletResponse response) {
		Long collectionID					=	null;
		String status 						=	"";

		try {
			collectionID			=	new Long(request.getParameter("collectionID"));
			boolean isAnnouncement = AnnouncementUtil.getInstance().isAnnouncement(collectionID); 
			if(!isAnnouncement){
				status = "No Such Announcement";
			}
			else{
				int changeTo = 3;
				String statusValue = request.getParameter("status");
				if(statusValue.equalsIgnoreCase("stop")){
					changeTo = 2;
				}
				
				AnnouncementUtil.getInstance().changeAnnouncementStatus(changeTo,collectionID);
				status = "Success";
			}
		} catch (Exception exp) {
			status = "Failure";
			logger.log(Level.WARNING, className+"Exception while Change Announcement status...",exp);
		}
		try{
			ServletOutputStream out = response.getOutputStream();
			DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
			Document responseDoc = genealUtil.createDocument(null);
			Element root = responseDoc.createElement("DCConfigStatus");
			Element e = responseDoc.createElement("Collection");
			e.setAttribute("collectionId",String.valueOf(collectionID));
			e.setAttribute("status",status);
			root.appendChild(e);
			responseDoc.appendChild(root);
			response.setContentType("text/xml");
			genealUtil.writeDocToStream(responseDoc, out);
		}catch(Exception exp){
			logger.log(Level.WARNING, className+"Exception while Sending response ",exp);
		}
	
	}


	/**
	 * Asks the remote server to confirm a handshake key and returns the trimmed reply text, or
	 * "failure" on any exception. The key is appended to the query text as given, so a null key is
	 * sent as the text "null". The reply reader is closed in the finally block even when reading
	 * fails.
	 */
	public String validateSDPHskey(String hsKey){
		String response="failure";
		BufferedReader rd = null;
		try{

			String baseURL = "/servlets/HSKeyAuthenticator?HANDSHAKE_KEY="
					+ hsKey;
			URLConnection conn = SDPNotificationUtil.getInstance()
					.createSDPURLConnection(baseURL,
							"application/json", true, true, true);
			rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuffer strbuff = new StringBuffer();
			String line;
			// Lines are joined without separators before trimming, so a reply of "success"
			// followed by a newline becomes "success".
			while ((line = rd.readLine()) != null) {
				strbuff.append(line);
			}
			rd.close();
			response = strbuff.toString().trim();
		}catch(Exception e){
			response = "failure";
			logger.log(Level.WARNING, "Exception while validating hskey");
		}finally{
			if(rd!=null){
				try{
					rd.close();
				}catch(IOException e){
					logger.log(Level.WARNING, "Exception while closing hskey response reader");
				}
			}
		}
		return response;
	}
	
}
