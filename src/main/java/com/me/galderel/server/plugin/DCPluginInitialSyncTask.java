/*
 * Scheduled task that, when this server runs as a plugin of a help desk or asset product, records
 * plugin mode and then links the two servers. executeTask first reads the stored HelpDesk and
 * AssetExplorer settings to see whether an integration already exists or was turned off. It then
 * reads the host product's name from TrayIconInfo.xml, waits, and runs the full sync only when no
 * integration exists. The full sync builds the host URL from a Connector in the host's server.xml,
 * stores the server details, pushes this server's details with an API key, and switches on
 * integration modes. Helpers catch their own exceptions and return defaults or null, so a failure
 * usually degrades the result rather than stopping the task.
 */
package com.me.galderel.server.plugin;

import com.adventnet.sym.server.dcapi.util.ApiImpl;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.galderel.server.apikeymgmt.FetchOrAddAndFetchSDPAPICredentials;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DMSecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.plugin.DCPluginUpdator;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps no per-instance state; everything it decides is read from and written back to SolutionUtil
 * settings and property files.
 */
public class DCPluginInitialSyncTask implements SchedulerExecutionInterface {

	private static Logger logger = Logger.getLogger("SDPIntegrationLog");
	private static final String SDP_PROPERTIES = "SDP-PROPERTIES";
	private static final String SDP_ALIAS_NAME = "keystoreAlias";
	private static final String SDP_KEYSTORE_PASS = "keystorePass";
	/**
	 * Relative path, resolved against the process working directory.
	 */
	private static final String DC_PLUGIN_FILE = ".." + File.separator + "conf" + File.separator + "plugin_properties.conf";
	/**
	 * Given in seconds; multiplied by 1000 for Thread.sleep, so the task blocks 180000 ms.
	 */
	private static final int WAITING_TIME_TO_UPDATE_SDP_SECOND = 180;
	
	@Override
	public void executeTask(Properties taskProps) {
		try
		{
			Properties integratedApp = null;
			// Stays "HelpDesk" unless the tray product name is assetExplorer; it names the
			// settings and the application created by the full sync.
			String productName = "HelpDesk";
			String productType = getMEProductName();
			Properties pluginProps = new Properties();
			boolean isPlugin = true;
			
			boolean isSdpIntegrated = false;
			boolean isAeIntegrated = false;
			boolean isIntegrationDone = false;
			boolean isSdpIntegrationDeleted = false;
			boolean isAeIntegrationDeleted = false;
			
			/*
			 * SDP Plugin enabled
			 */
			Properties  sdpServerProp = SolutionUtil.getInstance().getServerSettings("HelpDesk");
			// A present but false IS_ENABLED marks an integration that was configured and later
			// turned off, which counts as deleted; a missing setting leaves both flags false. A
			// non-Boolean value fails the cast and ends the task through the outer catch.
			if(sdpServerProp != null && sdpServerProp.get("IS_ENABLED") !=null){
				isSdpIntegrated = (boolean) sdpServerProp.get("IS_ENABLED");
				isSdpIntegrationDeleted = !isSdpIntegrated;
				integratedApp = sdpServerProp;
			}
			
			/*
			 * AssetExplorer Plugin enabled
			 */
			Properties aeServerProp = SolutionUtil.getInstance().getServerSettings("AssetExplorer");
			if(aeServerProp != null && aeServerProp.get("IS_ENABLED") !=null){
					isAeIntegrated = (boolean) aeServerProp.get("IS_ENABLED");
					isAeIntegrationDeleted = !isAeIntegrated;	
					// When both products have settings, the AssetExplorer ones win here; this
					// value is only logged.
					integratedApp = aeServerProp;
			}
			
			if((isAeIntegrated) || (isSdpIntegrated))
			{
				isIntegrationDone = true;
			}
			
			
			// Plugin mode is written before any integration check, so it is recorded even when the
			// sync is later skipped.
			pluginProps.put("isPlugin", "true");
			StartupUtil.storeProperties(pluginProps, DC_PLUGIN_FILE);
			
			DCPluginUpdator.renameWrapperPluginConf(isPlugin);
			
			String fromSDP = SolutionUtil.getInstance().getIntegrationParamsValue("fromSDP");
			// Only a non-empty fromSDP parameter marks the install as an add-on in
			// server_info.props.
			if(fromSDP != null && !fromSDP.isEmpty() )
			{
				String serverInfoLogFile = SyMUtil.getInstallationDir() + File.separator
						+ "logs" +File.separator +"server_info.props";
				Properties serverInfoProps = new Properties();
				// Set server_info.props as Integrated_As_Addon
				serverInfoProps.setProperty("Integrated_As_Addon", "true");
				FileAccessUtil.storeProperties(serverInfoProps, serverInfoLogFile, true);
			}
			
			logger.log(Level.INFO," Integrated Application settings :  {0} ",integratedApp);
			logger.log(Level.INFO," Plugin Enabled ProductName  :  {0} ",productType);
			// Proceeds for ServiceDesk or ServiceDeskMSP unless the HelpDesk integration was
			// turned off, and for assetExplorer unless the AssetExplorer one was. Any other name
			// skips the sync, including the fallback "ManageEngine ServiceDesk Plus" from
			// getMEProductName, since it matches none of these names.
			if(((productType.equalsIgnoreCase("servicedesk") || productType.equalsIgnoreCase("ServiceDeskMSP")) && !isSdpIntegrationDeleted) || (productType.equalsIgnoreCase("assetExplorer") && !isAeIntegrationDeleted))
			{
				/* Making the Sleep thread to update the SDP Server Details once */
				Thread.sleep(WAITING_TIME_TO_UPDATE_SDP_SECOND * 1000);
	
				// Disables the other product's settings only when that product is already enabled;
				// in that case isIntegrationDone is also true, so the skip branch below runs next.
				if(((productType.equalsIgnoreCase("servicedesk")) || (productType.equalsIgnoreCase("ServiceDeskMSP"))) && isAeIntegrated)
				{
					Properties disableaeProps = new Properties();
					disableaeProps.put("sdpEnabled", "false");
					SolutionUtil.getInstance().addOrUpdateServerSettings("AssetExplorer", disableaeProps);
					logger.log(Level.INFO,"################## Disabling the AE Server While Configuring SDP Settings From SDP Server ##################");
				}
				else if((productType.equalsIgnoreCase("assetExplorer")) && isSdpIntegrated)
				{
					Properties disableSDPProps = new Properties();
					disableSDPProps.put("sdpEnabled", "false");
					SolutionUtil.getInstance().addOrUpdateServerSettings("HelpDesk", disableSDPProps);
					logger.log(Level.INFO,"################## Disabling the SDP Server While Configuring AE Settings From AE Server ##################");
				}
				if(productType.equalsIgnoreCase("assetExplorer")){
					productName = "AssetExplorer";
				}
				
				logger.log(Level.INFO,"########################## SDP DC INITAIL SYNC +STARTS+ HERE ########################## after waiting time "+WAITING_TIME_TO_UPDATE_SDP_SECOND);
			
		
				// The full sync runs only when neither product's settings are enabled.
				if(!isIntegrationDone)
				{
					JSONObject integratedAppDetails = getIntegratedAppDetails();
					integratedAppDetails.put("integratedProduct", productName);
					getAndUpdateDCServer(integratedAppDetails);
					String	baseURL	=	integratedAppDetails.getString("integratedAppUrl")+"/servlets/DCPluginServlet";
					logger.log(Level.INFO,"Integrated Application baseURL : {0}",baseURL);
					// May be null when no admin key could be fetched; it is passed on unchanged.
					String authKey = getIntegrationKey();
					
					String errorMessage = SolutionUtil.getInstance().updateDCServerDetailsToSDP(baseURL, authKey);
					logger.log(Level.INFO,"executeTask() Server Details Updated to Integrated App : {0}", errorMessage);
					
					SolutionUtil.getInstance().setIntegrationMode(true);
					SolutionUtil.getInstance().updatePasswordRule();
					SolutionUtil.getInstance().setIntegrationMode(true, "SDP_PLUGIN_ENABLED");
					SolutionUtil.getInstance().createIntegrationApplication(productName,1);
					
				}
				else
				{
					logger.log(Level.INFO,"DC Initial Sync skipped dueto Integration Status : {0}",isIntegrationDone);
					// When the sync is skipped, inventory integration mode is still turned on if
					// it is off.
					boolean isInvIntegrationEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
					if(!isInvIntegrationEnabled)
					{
						SolutionUtil.getInstance().setIntegrationMode(true ,"SDP_INV_INTEGRATION");
					}
				}
			}
			else
			{
				logger.log(Level.INFO,"DC Initial Sync skipped dueto Integration turned OFF Product : {0}",productType);
			}
			
			// Reached on both the sync and skip paths, but not after an exception, which jumps to
			// the catch.
			ApiImpl apiImp = ApiImpl.class.newInstance();
			apiImp.postDCStatustoSDP(200, "started","Successfully started");
			logger.log(Level.WARNING,"########################## SDP DC INITAIL SYNC +ENDS+ HERE ##########################");
	
		}
		catch(Exception e)
		{
			// Every failure ends here and is only logged; the scheduler never sees an exception.
			logger.log(Level.WARNING,"DCPluginInititalSyncTask Exception : {0}",e);
		}
	}
	
	/**
	 * Uses the first user in the default administrator role list; an empty list or any lookup
	 * failure is logged and gives null.
	 */
	private String getIntegrationKey() {
		String authKey = null;
		try{
		ArrayList userList =  DMUserHandler.getDefaultAdministratorRoleUserList();
		Hashtable adminTable = (Hashtable) userList.get(0);
		authKey =  new FetchOrAddAndFetchSDPAPICredentials().fetchOrAddAndFetchAPICredentials((Long)adminTable.get("LOGIN_ID"), ApiKeyMgmtConstants.ScopeGroup.SDP_MANUAL);
		}catch(Exception e)
		{
			logger.log(Level.WARNING,"Error occured while updating the APIKEY Details : {0}",e);
		}
		return authKey;
	}

	/**
	 * Reads the ApplicationName attribute of the first TRAYICON-PROPS element, trying conf two
	 * levels up and then server/default/conf. A missing file, element or attribute throws inside
	 * the try and leaves the ServiceDesk Plus default.
	 */
	public static String getMEProductName() {
		String productName = "ManageEngine ServiceDesk Plus";
		DocumentBuilder dBuild = null;
		Document doc = null;
		try {
			String sdpTrayIconFilePath = ".."+File.separator+".."+File.separator+"conf"+File.separator+"TrayIconInfo.xml";
			if(!new File(sdpTrayIconFilePath).exists()){
				sdpTrayIconFilePath = ".."+File.separator+".."+File.separator+"server"+File.separator+"default"+File.separator+"conf"+File.separator+"TrayIconInfo.xml"; 
			}
			dBuild = DMSecurityUtil.getDocumentBuilder();
			doc = dBuild.parse(new File(sdpTrayIconFilePath));
			Node rootNode = doc.getDocumentElement();
			NodeList systemInfo = ((Element) rootNode)
					.getElementsByTagName("TRAYICON-PROPS");
			Node systemInfoElem = systemInfo.item(0);
			NamedNodeMap nnMap = systemInfoElem.getAttributes();
			Node node = nnMap.getNamedItem("ApplicationName");
			productName = node.getNodeValue();
		} 
		catch (Exception e) 
		{
			logger.log(Level.WARNING,"Error occured while getting Integrated Product Name : {0}",e);
		}
		return productName;
	}

	/**
	 * Host is always localhost; scheme and port come from server.xml and stay https and 8080 only
	 * when no Connector data is found. Because JSONObject.put drops null values, a chosen
	 * Connector without a port attribute leaves "port" absent and makes later getString calls
	 * throw.
	 */
	private JSONObject getIntegratedAppDetails()
	{
		JSONObject integratedApp = new JSONObject();
		String protocol = "https";
		String defHostName = "localhost";
		String webPort = "8080";
		try {
			String hostName = null;
			if(hostName == null){
				hostName = defHostName;
			}
			String sdpTrayIconFilePath = ".."+File.separator+".."+File.separator+"conf"+File.separator+"server.xml";
			if(!new File(sdpTrayIconFilePath).exists()){
				sdpTrayIconFilePath = ".."+File.separator+".."+File.separator+"server"+File.separator+"default"+File.separator+"conf"+File.separator+"server.xml";
			}
			logger.log(Level.INFO, "Integrated App Server xml Path : {0}" ,sdpTrayIconFilePath);
			Properties props = getSDPServerInfoProps(sdpTrayIconFilePath);
			logger.log(Level.INFO, "Integrated App Server xml Prop : {0}" ,props);
			// Non-empty props replace both defaults together, even if one of the two keys is
			// missing.
			if (props != null && !props.isEmpty()) {
				protocol = (String) props.get("scheme");
				webPort = (String) props.get("port");
			}
			integratedApp.put("protocol", protocol);
			integratedApp.put("port", webPort);
			integratedApp.put("host", hostName);
			String integratedAppUrl = protocol + "://" + hostName + ":" + webPort;
			integratedApp.put("integratedAppUrl", integratedAppUrl);
			logger.log(Level.INFO, "Integrated App Base URL : {0}" ,integratedAppUrl);

		} catch (Exception e) {
			logger.log(Level.WARNING,"getSDPServerUrl Exception : {0}",e);
		}
		return integratedApp;
	}
	
	/**
	 * Turns off an enabled HelpDeskOD setting, imports the host's certificate for https, then
	 * stores the server details and fetches the host build number. Certificate errors are logged
	 * and skipped, but any other exception stops the steps that follow it.
	 */
	private void getAndUpdateDCServer(JSONObject integAppDetails)
	{
		 String sdpAuthKey = null;
		 String action = null;
		 Boolean isSdpODEnabled =  false;
		 try{
				Properties sdpodProps = SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
				if(sdpodProps!=null && sdpodProps.get("IS_ENABLED")!=null){
					isSdpODEnabled = (Boolean) sdpodProps.get("IS_ENABLED");
				}
				if(isSdpODEnabled){										
				Properties disablesdpodProps = new Properties();
				disablesdpodProps.put("sdpEnabled", "false");
				SolutionUtil.getInstance().addOrUpdateServerSettings("HelpDeskOD", disablesdpodProps);  
				}	
			 
			String protocol = integAppDetails.getString("protocol");
			String portNumber = integAppDetails.getString("port");
			String hostName	 = integAppDetails.getString("host");
			String productName = integAppDetails.getString("integratedProduct");
			
			if (protocol.equalsIgnoreCase("https")) {
			try {
			SolutionUtil.getInstance().handleKeystoreFile(hostName, Integer.valueOf(portNumber), SdpRequestConstants.SDP_KEYSTORE_PATH, SdpRequestConstants.SDP_KEYSTORE_PASSPHRASE,
					"sdpCertificate");
			SolutionUtil.getInstance().sdpKeystoreHandling(hostName, Integer.valueOf(portNumber));
			}
			catch(Exception e) {
				logger.log(Level.WARNING,"Error occured in Certificate Key Store insertion : {0}",e);
			}
			}
			
			// Auth key and action are always null here.
			SolutionUtil.getInstance().updateServerDetails(hostName, portNumber, protocol, sdpAuthKey, true, action,productName);
			
			SolutionUtil.getInstance().setIntegrationMode(true ,"SDP_INV_INTEGRATION");
			
			SolutionUtil.getInstance().getBuildNumberFromSDP();
		}
		catch(Exception exp)
		{
			logger.log(Level.WARNING,"Error occured in Updating IntegratedApp details in EC : {0}",exp);
		}
	}		
	
	/**
	 * Returns null when parsing fails; the error is printed and not rethrown, and the caller
	 * treats null like an empty result.
	 */
	public Properties getSDPServerInfoProps (String fileName) throws Exception
	{
		DocumentBuilder dBuild = null;
		Document doc = null;
		Properties connectorProps = null;
		try
		{
			dBuild = DMSecurityUtil.getDocumentBuilder();
			doc = dBuild.parse(new File(fileName));
			Node rootNode = doc.getDocumentElement();
			connectorProps = updateSystemInfo(rootNode);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return connectorProps;
}
	 
	 /**
	  * Picks one Connector from server.xml: the first one whose scheme is http or https, with all
	  * of its attributes. Until such a Connector is found, the first one with a port is kept with
	  * scheme forced to http. Example: port=8080 with no scheme, then port=8443 scheme=https gives
	  * the 8443 attributes; with only the first it gives port 8080 and scheme http.
	  */
	 private Properties updateSystemInfo(Node rootNode)
	 {
		 Properties connectorProps = new Properties();
		 NodeList systemInfo = ((Element) rootNode).getElementsByTagName("Connector");
		 for(int i=0;i<systemInfo.getLength(); i++)
		 {
			 Properties props = new Properties();
			 Node systemInfoElem = systemInfo.item(i);
			 NamedNodeMap nnMap = systemInfoElem.getAttributes();
			 boolean schemeContains = false;
			 for(int j=0;j<nnMap.getLength(); j++)
			 {
					 Node node = nnMap.item(j);
					 String key = node.getNodeName();
					 String value = node.getNodeValue();
					 // Other scheme values do not select the Connector, but they are still copied
					 // into props.
					 if(key.equalsIgnoreCase("scheme") && (value.equalsIgnoreCase("http") || value.equalsIgnoreCase("https")))
					 {
						 schemeContains = true;
						 logger.log(Level.INFO,"Scheme (SDP Protocol) get from server.xml for SDP baseURL : "+value);
					 }
					 props.setProperty(key,value);
			 }
			 if(schemeContains)
			 {
				 connectorProps = props;
				 break;
			 }
			 else if(props.containsKey("port"))
			 {
				 // Only the first port-bearing Connector is kept; later ones never replace it.
				 if(connectorProps.isEmpty())
				 {
					 connectorProps.put("port",props.get("port"));
					 connectorProps.put("scheme","http");
				 }
			 }
		 }
		 
		 return connectorProps;
	 }

}
