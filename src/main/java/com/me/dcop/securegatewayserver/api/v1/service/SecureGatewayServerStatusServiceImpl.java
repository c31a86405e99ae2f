/*
 * Serves the SGS status endpoints for this server. getServerDetails reads product, web-server,
 * license and NAT settings into a JAX-RS map entity. updateSecureGatewayServerStatus merges a
 * reported install or uninstall into the stored SGS properties, reloads them, logs an event and
 * copies the status into a SyM parameter. The two methods share no state, and failures inside
 * their try blocks become 500 responses built from SecureGatewayServerUtils.getExceptionMap.
 */
package com.me.dcop.securegatewayserver.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dcop.securegatewayserver.api.model.SecureGatewayServerStatus;
import com.me.dcop.securegatewayserver.factory.SecureGatewayServerStatusService;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.eventlog.EventConstant;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.featureflags.SecurityMgmtFlags;
import com.me.ems.onpremise.security.securegatewayserver.constants.SecureGatewayServerConstants;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerPropertiesUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class SecureGatewayServerStatusServiceImpl implements SecureGatewayServerStatusService{

	private static Logger logger = Logger.getLogger("SecurityLogger");
	private Boolean isSGSStatusCheckStopped=false;
	
	/**
	 * Reads the fsCheckStopped parameter once per instance. Only a case-insensitive "true" sets
	 * the flag, so a missing value or any other value leaves it false.
	 */
	public SecureGatewayServerStatusServiceImpl() {
		String fsStr = SyMUtil.getSyMParameter("fsCheckStopped");
        if(fsStr != null && fsStr.equalsIgnoreCase("true")) {
        	isSGSStatusCheckStopped=true;
        }
	}
	
	/**
	 * Builds one flat map and returns it with 200. The keys wssPort, licenseErrorMsg and the Msp
	 * ports exist only when their condition holds, so clients must treat them as optional.
	 */
	@Override
	public Response getServerDetails() {
		logger.info("The Request to get Server Details has been called..");
		Map serverDetails = new HashMap();
		Properties webServerProps = null;
		try {
			webServerProps = WebServerUtil.getWebServerSettings();
			ProductUrlLoader urlLoader = ProductUrlLoader.getInstance();
			serverDetails.put("ProductName", urlLoader.getValue("productname"));
			serverDetails.put("ProductCode", urlLoader.getValue("productcode"));
			serverDetails.put("support_mail", I18N.getMsg(urlLoader.getValue("supportmailid"), new Object[0]));
			serverDetails.put("nsPort", DCApiFactoryProvider.getNotificationServiceAPI().getNSPort());
			serverDetails.put("httpsPort", webServerProps.getProperty("https.port"));
			serverDetails.put("BuildNumber", urlLoader.getValue("buildnumber"));
			// The WSS port is added only when the web socket gateway is on and
			// CustomerInfoUtil.isPMP() is false.
			if(WebServerUtil.isWebSocketGatewayEnabled() && !CustomerInfoUtil.isPMP())
			{
				serverDetails.put("wssPort", webServerProps.getProperty("wss.port"));
			}
			
			// An invalid license still gets a 200 response, with isLicenseValid false and a
			// purchase message rather than an error status.
			if (SecurityMgmtFlags.isSGSUnderValidLicenseOrTrial()) {
				serverDetails.put("isLicenseValid", true);
			} else {
				serverDetails.put("isLicenseValid", false);
				serverDetails.put("licenseErrorMsg",
						"Kindly purchase Forwarding server plugin license to proceed with installation. Check https://store.vendor.example/product/");
			}
			
			Properties properties = NATHandler.getNATConfigurationProperties();
			
			//just checking whether any NAT setting is configured or not
			if(properties != null && !properties.isEmpty() ) {
				serverDetails.put("nat_saved", true);
			}else {
				serverDetails.put("nat_saved", false);
			}
			
			// For MSP the NAT ports come from ServerSettingsAPI rather than NATHandler. They are
			// stored as raw property values, which are null for unset keys.
			if(CustomerInfoUtil.getInstance().isMSP()) {
				serverDetails.put("isMsp", true);
				Properties natProperties = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
				serverDetails.put("httpsPortMsp", natProperties.get("NAT_HTTPS_PORT"));
				serverDetails.put("wssPortMsp", natProperties.get("NAT_RDS_HTTPS_PORT"));
				serverDetails.put("nsPortMsp", natProperties.get("NAT_NS_PORT"));
			}
			
			
			serverDetails.put("isFSReachable", true);
			serverDetails.put("checkUpdateURL",urlLoader.getValue("dcUrl")+"/forwarding-server-download.html");
			
			serverDetails.put("fsHelpLink", "https://www.vendor.example/products/product/help/configuring_nat_settings.html#Installing_the_Certificates");

			
			serverDetails.put("reconfigureNeeded",  true);
			
			
		} catch (Exception exception) {
				logger.log(Level.WARNING, "JSON Exception while writing port values to properties ", exception);
				return Response
						.serverError()
						.entity(SecureGatewayServerUtils.getExceptionMap(exception))
						.build();
		} 
		return Response.ok().entity(serverDetails).build();
	}
	
	/**
	 * Outcomes in order are: a null body gives 204, a null sgsStatus gives 400, and otherwise the
	 * stored properties are updated and 200 SUCCESS is returned. An exception inside the try gives
	 * 500 FAILED plus the exception details.
	 */
	@Override
	public Response updateSecureGatewayServerStatus(SecureGatewayServerStatus secureGatewayServerStatus) {
		Map responseEntity = new HashMap();
		// This is loaded before the try, so a failure here propagates out instead of producing the
		// FAILED response. The map is changed in place and written back below.
		Map sgsProperties = SecureGatewayServerPropertiesUtils.getAllSGSProperties();
		try {
			logger.info("SGS Status : " + secureGatewayServerStatus);
			if (secureGatewayServerStatus == null) {
				responseEntity.put("STATUS", "NO CONTENT");
				return Response.noContent().entity(responseEntity).build();
			}

			if (secureGatewayServerStatus.getSGSStatus() == null) {
				logger.log(Level.SEVERE, "The request without Secure Gateway Server status.sgsStatus parameter is null.");
				responseEntity.put("STATUS", "INCOMPLETE DATA");
				return Response.status(400).entity(responseEntity).build();
			}
			
			// The settings file sits under the server.home system property and is created empty
			// when absent. An IOException from createNewFile ends in the FAILED branch.
			String confFilePath = System.getProperty("server.home") + File.separator
					+ SecureGatewayServerConstants.SGS_SETTINGS_FILE;
			if (!new File(confFilePath).exists()) {
				new File(confFilePath).createNewFile();
			}
			
			// The install path records build, host, both forwarding flags and a yyyy-MM-dd
			// HH:mm:ss install time, then logs event 10501.
			if (secureGatewayServerStatus.getSGSStatus()) {
				logger.log(Level.INFO, "Response JSON" + secureGatewayServerStatus.toString());
				sgsProperties.put("sgsStatus", secureGatewayServerStatus.getSGSStatus());
				sgsProperties.put("buildNumber", secureGatewayServerStatus.getBuildNumber());
				sgsProperties.put("installedHostName", secureGatewayServerStatus.getInstalledHostName());
				sgsProperties.put("tcpForwardingEnabled",secureGatewayServerStatus.isTcpForwardingEnabled());
				sgsProperties.put("wssForwardingEnabled",secureGatewayServerStatus.isWssForwardingEnabled());
				sgsProperties.put("installationTime",DateTimeUtil.longdateToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
				DCEventLogUtil.getInstance().addEvent(10501, EventConstant.DC_SYSTEM_USER, null, "dc.admin.fws.install.success", null, true);
				
			} 
			else {
				// The uninstall path writes only the status and an uninstall time. Install keys
				// already in the loaded map, such as buildNumber, stay and are written back
				// unchanged.
				sgsProperties.put("sgsStatus", secureGatewayServerStatus.getSGSStatus());
				sgsProperties.put("uninstallationTime",DateTimeUtil.longdateToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
				DCEventLogUtil.getInstance().addEvent(10502, EventConstant.DC_SYSTEM_USER, null, "dc.admin.fws.uninstall.success", null, true);
			}
			
			logger.log(Level.INFO, "Props to regenerate" + sgsProperties + " in conf file" + confFilePath);
			// Persisting and reloading run first, so if they throw, neither the server-info update
			// nor the SyM update runs. The SyM parameter receives "true" or "false" from
			// String.valueOf.
			SecureGatewayServerPropertiesUtils.setAndReloadSGSEntries(sgsProperties);
			SecureGatewayServerUtils.updateSGSinstallEventInServerInfoProps(secureGatewayServerStatus.getSGSStatus());
			SyMUtil.updateSyMParameter("forwarding_server_config",String.valueOf(secureGatewayServerStatus.getSGSStatus()));
			
			responseEntity.put("STATUS", "SUCCESS");
			return Response.ok().entity(responseEntity).build();
		} catch (Exception exception) {
			logger.log(Level.WARNING, "Exception while updating forwarding server details ", exception);
			responseEntity.put("STATUS", "FAILED");
			responseEntity.putAll(SecureGatewayServerUtils.getExceptionMap(exception));
			return Response.serverError().entity(responseEntity).build();
		}
	}
}
