package com.me.dc.integration.api.v1.service;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.bsp.BSPIntegrationUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.siem.dccore.SIEMIntegrationCoreService;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;
import org.json.JSONObject;

public class IntegrationService implements IntegrationServiceInterface {



	private static String sourceClass = IntegrationService.class.getName();
	private Logger logger = Logger.getLogger("IntegrationService");

	/**
	 * Builds the settings map for one integrated application, matched case-insensitively by name.
	 * Keys shown only to admins (apiKey, userName) are left out for other users, not blanked.
	 * Names not handled here go to the factory-supplied implementation.
	 */
	@Override
	public Hashtable getServerConfigurationSettings(DCUser user, String appname) throws DCAPIException {

		boolean isAdmin = user.isAdminUser();
		Hashtable<String, Object> applicationSettings = new Hashtable<>();

		try{

			if(appname == null) {
				// A null name is rejected. Like every other failure in this method, it reaches the
				// catch block below.
				throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
			}
			else if(appname.equalsIgnoreCase("HelpDesk")){

				Properties sdpProp = SolutionUtil.getInstance().getServerSettings("HelpDesk");
				if(sdpProp != null && !sdpProp.isEmpty()){
					// IS_ENABLED must be stored as a Boolean object; any other type fails the cast
					// and ends as an internal error.
					applicationSettings.put("isEnabled", (Boolean)sdpProp.get("IS_ENABLED"));
					applicationSettings.put("applicationName", appname);
					applicationSettings.put("serverURL", sdpProp.getProperty("PROTOCOL").toLowerCase()+"://"+sdpProp.getProperty("SERVER").toLowerCase()+":"+sdpProp.getProperty("PORT").toLowerCase());
					if(isAdmin) {
						if(sdpProp.getProperty("AUTHENDICATION_KEY") != null && !sdpProp.getProperty("AUTHENDICATION_KEY").isEmpty()){
							applicationSettings.put("apiKey",getMaskedAPIKey(Encoder.convertFromBase(sdpProp.getProperty("AUTHENDICATION_KEY"))));
						}
						else{
							applicationSettings.put("apiKey","");
						}
					}
					applicationSettings.put("installationType",sdpProp.getProperty("INSTALLATION_TYPE"));
					applicationSettings.put("authenticationType", "apikeyAuthentication");
				}
				else{
					// With no stored settings, only isEnabled=false is returned.
					applicationSettings.put("isEnabled", false);
				}

			}

			else if(appname.equalsIgnoreCase("HelpDeskOD")){

				Properties sdpodProp = SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
				if(sdpodProp != null && !sdpodProp.isEmpty()){
					applicationSettings.put("isEnabled", (Boolean)sdpodProp.get("IS_ENABLED"));
					applicationSettings.put("applicationName", appname);
					// This URL has no port part.
					applicationSettings.put("serverURL", sdpodProp.getProperty("PROTOCOL").toLowerCase()+"://"+sdpodProp.getProperty("SERVER").toLowerCase());

					// Outside SAS, key and file details come from stored settings. In SAS only the
					// integration state is reported.
					if(!CustomerInfoUtil.isSAS){
						if(isAdmin) {
							if(sdpodProp.getProperty("AUTHENDICATION_KEY") != null){
								applicationSettings.put("apiKey",Encoder.convertFromBase(sdpodProp.getProperty("AUTHENDICATION_KEY")));
								String clientID = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_CLIENTID");
								// A null IS_ENABLED fails here when unboxed. A customer counts as
								// old when enabled and no OAuth client ID is stored; only then is
								// the masked key returned.
								if((Boolean)sdpodProp.get("IS_ENABLED") && (clientID == null || clientID.isEmpty())){
									applicationSettings.put("oldIntegratedCustomer",true);
									applicationSettings.put("apiKey",getMaskedAPIKey(Encoder.convertFromBase(sdpodProp.getProperty("AUTHENDICATION_KEY"))));
								} else {
									applicationSettings.put("oldIntegratedCustomer",false);
									applicationSettings.put("apiKey","");
								}
							}
							else{
								applicationSettings.put("oldIntegratedCustomer",false);
								applicationSettings.put("apiKey","");
							}
						}
						applicationSettings.put("installationType",sdpodProp.getProperty("INSTALLATION_TYPE"));

						String fileID = "";
						String fileName = "";
						String oldFile = "";

						fileName = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_FILENAME");
						oldFile = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_FILEID");
						String datacenter = "";
						datacenter = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_DATACENTER");

						if(datacenter != null && !datacenter.isEmpty()){
							applicationSettings.put("dataCenter", datacenter);
						}
						// clientFile is added only when both the file name and the file ID are
						// non-empty.
						if(fileName != null && !fileName.isEmpty() && oldFile != null && !oldFile.isEmpty()){
							fileID = oldFile;
							Hashtable clientFile = new Hashtable<>();
							clientFile.put("fileID", fileID);
							clientFile.put("fileName", fileName);
							applicationSettings.put("clientFile", clientFile);
						}
						applicationSettings.put("authenticationType", "apikeyAuthentication");
					}
					else{
						applicationSettings.put("isEnabled", SolutionUtil.getInstance().isSDPODIntegrationMode());
						// String.valueOf turns a null parameter into "null", which Boolean.valueOf
						// reads as false, so the flag is then omitted.
						String sdpodApprovalPending = String.valueOf(SolutionUtil.getInstance().getIntegrationParams("SDPOD_INTEGRATION_APPROVAL_PENDING"));
						if(sdpodApprovalPending != null && !sdpodApprovalPending.isEmpty() && Boolean.valueOf(sdpodApprovalPending)) {
							applicationSettings.put("sdpodIntegrationApprovalPending",Boolean.valueOf(sdpodApprovalPending));
						}
						applicationSettings.put("isBundledIntegrationEnabled", SolutionUtil.getInstance().isBundledIntegration());
					}

				}
			}

			else if(appname.equalsIgnoreCase("AssetExplorer")){
				Properties aeProp = SolutionUtil.getInstance().getServerSettings("AssetExplorer");      
				if(aeProp != null && !aeProp.isEmpty()){
					applicationSettings.put("isEnabled", (Boolean)aeProp.get("IS_ENABLED"));
					applicationSettings.put("applicationName", appname);
					applicationSettings.put("serverURL", aeProp.getProperty("PROTOCOL").toLowerCase()+"://"+aeProp.getProperty("SERVER").toLowerCase()+":"+aeProp.getProperty("PORT").toLowerCase());
					if(isAdmin) {
						if(aeProp.getProperty("AUTHENDICATION_KEY") != null && !aeProp.getProperty("AUTHENDICATION_KEY").isEmpty()){
							applicationSettings.put("apiKey",getMaskedAPIKey(Encoder.convertFromBase(aeProp.getProperty("AUTHENDICATION_KEY"))));
						}
						else{
							applicationSettings.put("apiKey","");
						}
					}
					applicationSettings.put("authenticationType", "apikeyAuthentication");
					applicationSettings.put("installationType", aeProp.getProperty("INSTALLATION_TYPE"));
				}
				else{
					// With no stored settings, only isEnabled=false is returned.
					applicationSettings.put("isEnabled", false);
				}
			}
			else if(appname.equalsIgnoreCase("Jira")){

				Properties jiraProps = 	IntegrationDBUtil.getInstance().getJiraCredential();
				if(jiraProps != null && !jiraProps.isEmpty()){
					applicationSettings.put("isEnabled", (Boolean)jiraProps.get("IS_ENABLED"));
					applicationSettings.put("applicationName", appname);
					applicationSettings.put("serverURL", jiraProps.getProperty("jiraUrl").toLowerCase());
					applicationSettings.put("authenticationType", "accountAuthentication");
					if(isAdmin) {
						applicationSettings.put("userName", jiraProps.getProperty("jiraAdmin"));
					}
					applicationSettings.put("installationType",jiraProps.getProperty("installationType"));		
				}else{
					applicationSettings.put("isEnabled", false);
				}
			}	

			else if(appname.equalsIgnoreCase("ServiceNow")){

				Properties servicenowProps = 	IntegrationDBUtil.getInstance().getServiceNowCredentials();
				if(servicenowProps != null && !servicenowProps.isEmpty()){
					applicationSettings.put("isEnabled", (Boolean)servicenowProps.get("IS_ENABLED"));
					applicationSettings.put("applicationName", appname);
					applicationSettings.put("serverURL", servicenowProps.getProperty("serviceNowURL").toLowerCase());
					applicationSettings.put("authenticationType", "accountAuthentication");
					if(ServiceNowUtil.getInstance().getIsServiceGraphEnabled()){
						applicationSettings.put("isSGCEnabled",true);
					}else{
						applicationSettings.put("isSGCEnabled",false);
					}
					if(isAdmin) {
						applicationSettings.put("userName", servicenowProps.getProperty("userName"));
					}
					// installationType echoes the caller's appname with its original casing.
					applicationSettings.put("installationType",appname);		
				}else{
					applicationSettings.put("isEnabled", false);
					applicationSettings.put("isSGCEnabled",false);
				}
			}	
			else if(appname.equalsIgnoreCase("bsp")){
				JSONObject bspProps = BSPIntegrationUtil.getBspIntegrationAPI().getBSPServerDetails();
				// An empty or missing BSP record yields an empty map, with no isEnabled key.
				if(bspProps == null || !bspProps.keys().hasNext()){
					return applicationSettings;
				}
				applicationSettings.put("isEnabled", bspProps.getBoolean("bsp_enable"));
				applicationSettings.put("applicationName", "BrowserSecurityPlus");
				applicationSettings.put("serverURL", bspProps.getString("bsp_protocol").toLowerCase()+"://"+bspProps.getString("bsp_host").toLowerCase()+":"+bspProps.getString("bsp_port").toLowerCase());
				applicationSettings.put("authenticationType", "apikeyAuthentication");
				applicationSettings.put("installationType","BrowserSecurityPlus");
				if(isAdmin) {
					// The BSP key is masked as stored, without the Base conversion used for the
					// other keys.
					applicationSettings.put("apiKey", getMaskedAPIKey(bspProps.getString("bsp_auth_key")));
				}
				// optBoolean gives false when the key is absent.
				applicationSettings.put("restart_server", bspProps.optBoolean("restart_server"));
				applicationSettings.put("demo_mode", bspProps.optBoolean("demo_mode"));
			}
			else if(appname.equalsIgnoreCase("ELA")){
				// The SIEM and factory results replace the map entirely. A null from the factory
				// lookup fails here and becomes an internal error.
				applicationSettings = SIEMIntegrationCoreService.getSIEMServerConfigurationSettings();
			} else{
				IntegrationServiceInterface factoryObj =  IntegrationFactoryProvider.getIntegrationServiceImpl(appname);
				applicationSettings = factoryObj.getServerConfigurationSettings(user, appname);
			}
		}
		catch(Exception ex){
			// Any exception is logged and reported as INTERNAL_SERVER_ERROR with INTERNAL_ERROR,
			// replacing its own code.
			SyMLogger.error(logger, sourceClass, "getServerConfigurationSettings", "Exception occurred while getting the integrated application server configuration", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
		}
		return applicationSettings;
	}

	/**
	 * Keeps the first and last three characters and stars the rest, so "abcdefgh" becomes
	 * "abc**fgh". Keys of six characters or fewer come back unchanged. A null key gives "".
	 */
	private String getMaskedAPIKey(String authenticationKey) {
		if(authenticationKey != null){
			return authenticationKey.replaceAll("(?<=.{3}).(?=.{3})", "*");
		}
		else{
			return "";
		}
	}

}
