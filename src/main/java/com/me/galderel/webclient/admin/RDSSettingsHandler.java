/*
 * Saves remote-control gateway and websocket port settings and builds the result shown to the
 * user. saveToolsPortSettings passes the form map to savePortSettings, which compares form values
 * with the stored connection row and asks RDSOnPremiseUtil to apply port or SSL changes. It writes
 * flags, new ports and messages into one Properties, which is then handed to
 * RDSUtil.updateRCSettings. Its messages then set the response type and decide whether an
 * action-log entry is written. The handler is a lazily created shared instance.
 */
package com.me.galderel.webclient.admin;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.RDSUtil;
import com.me.galderel.server.tools.RDSOnPremiseUtil;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSSettingsHandler extends com.adventnet.sym.webclient.admin.RDSSettingsHandler {
	
	
	private static Logger logger = Logger.getLogger("RDSLogger");
	private static RDSSettingsHandler rdsSettingsHandler = null;
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static RDSSettingsHandler getInstance(){
		if(rdsSettingsHandler == null){
			rdsSettingsHandler = new RDSSettingsHandler();
		}
		return rdsSettingsHandler;
	}

	/**
	 * responseType is 1 for the gateway-port-updated message and 2 for the port-settings-modified
	 * message. It stays 3 otherwise, including when the empty message is replaced with the
	 * no-changes text.
	 */
	public Properties saveToolsPortSettings(Map<String, Object> toolsSettings, Long customerId, String userName) throws Exception {
		Properties saveProps = new Properties();
		String updateMessage = "";
		String helpMessage = "";
		int responseType = 3;
		String successUpdate = I18N.getMsg("dc.rc.rccontent.no_changes");
		HashMap toolsActionLogHash = new HashMap();
		Properties prop = new Properties();
		// Must run before updateRCSettings, because it fills prop with the new ports, USE_SSL, the
		// update flags and the messages.
		savePortSettings(toolsSettings, toolsActionLogHash, prop);
		RDSUtil.getInstance().updateRCSettings(customerId, prop);
		updateMessage = (String)prop.get("STATUS_MESSAGE");
		helpMessage = (String)prop.get("HELP_MESSAGE");
		// savePortSettings stores this flag up front as false, so it is present here.
		boolean isRdsPortUpdated = (Boolean)prop.get("IS_RDS_PORT_UPDATED");
		if(updateMessage.equals(""))
		{
			updateMessage = successUpdate;
		}
		else if(updateMessage.equals(I18N.getMsg("dc.rc.rccontent.gw_port_updated"))){
			responseType = 1;
		}
		else if(updateMessage.equals(I18N.getMsg("dc.tools.port_settings.modified"))){
			responseType = 2;
		}
		toolsActionLogHash.put("UPDATE_MESSAGE", updateMessage);
		toolsActionLogHash.put("USER_NAME", userName);
		// The action log is written when the outcome is the no-changes text or when the port
		// update succeeded. A failed restart that produced a message gets no entry.
		if (updateMessage.equals(successUpdate) || isRdsPortUpdated) {
			rdsPortSettingsActionLogEntry(prop, toolsActionLogHash);
		}
		saveProps.put("statusMessage", updateMessage);
		saveProps.put("helpMessage", helpMessage);
		saveProps.put("responseType", String.valueOf(responseType));
		return saveProps;
	}
	
	/**
	 * Each form value must be an Integer, because a missing key fails on unboxing and the
	 * exception reaches the caller. When there is no connection row, nothing is compared and only
	 * the false flags and empty messages are stored.
	 */
	private void savePortSettings(Map<String, Object> portSettings, HashMap rdsActionLogHash, Properties saveProps) throws Exception{
		boolean isRdsGatewayError = false;
		String updateMessage = "";
		String helpMessage = "";
		boolean portUpdated = false;
		
		// IS_FT_PORT_UPDATED is never set true in this method.
		saveProps.put("IS_RDS_PORT_UPDATED", false);
		saveProps.put("IS_FT_PORT_UPDATED", false);
		
		int gatewaySSLPortform = (Integer) portSettings.get("gateway_secure_port");
		int gatewayNSSLPortform = (Integer) portSettings.get("gateway_nonsecure_port");
		int useSSLform = (Integer) portSettings.get("use_ssl");
		
		int wsSecurePortForm = 0;
		int wsNonSecurePortForm = 0;
		
		Row connDetailsRow = RDSUtil.getInstance().getRCConnectionDetailsRow();
		if (connDetailsRow != null) {
			int gatewaySSLPortDB = (Integer) connDetailsRow.get("GATEWAY_SSL_PORT");
			int gatewayNSSLPortDB = (Integer) connDetailsRow.get("GATEWAY_NONSSL_PORT");
			int wsSecurePortDB = (Integer) connDetailsRow.get("WS_SSL_PORT");
			int wsNonSecurePortDB = (Integer) connDetailsRow.get("WS_NONSSL_PORT");
			int useSSLDB = (Integer) connDetailsRow.get("USE_SSL");

			// Websocket ports come from the form only when that gateway mode is enabled. Otherwise
			// the stored values are reused, so they never count as changed.
			if(RDSUtil.getInstance().isMyComputerGatewayEnabled()){
				wsSecurePortForm = (Integer) portSettings.get("websocket_secure_port");
				wsNonSecurePortForm = (Integer) portSettings.get("websocket_nonsecure_port");
			}
			else{
				wsSecurePortForm = wsSecurePortDB;
				wsNonSecurePortForm = wsNonSecurePortDB;
			}
			
			// Stored values go into the action-log map so the log entry can show what the ports
			// were before.
			rdsActionLogHash.put("GATEWAY_SSL_PORTDB", gatewaySSLPortDB);
			rdsActionLogHash.put("GATEWAY_NONSSL_PORTDB", gatewayNSSLPortDB);
			rdsActionLogHash.put("WS_SSL_PORTDB", wsSecurePortDB);
			rdsActionLogHash.put("WS_NONSSL_PORTDB", wsNonSecurePortDB);
			rdsActionLogHash.put("USE_SSL_DB", useSSLDB);

			// Stays true only if the port-change branch below is skipped, and the SSL-only branch
			// then requires it. So one save sends at most one restart request.
			boolean isPortsPresent = true;
			// Example: form secure gateway port 8443 against stored 443 takes this branch and
			// calls applyPortChanges.
			if(gatewaySSLPortform != gatewaySSLPortDB || gatewayNSSLPortform != gatewayNSSLPortDB || wsSecurePortForm != wsSecurePortDB || wsNonSecurePortForm != wsNonSecurePortDB || RDSOnPremiseUtil.getInstance().isGatewayRestartNeeded(useSSLform,useSSLDB))
			{
				isPortsPresent = false;
				Properties restartStatus = RDSOnPremiseUtil.getInstance().applyPortChanges(gatewaySSLPortform, gatewaySSLPortDB, gatewayNSSLPortform, gatewayNSSLPortDB,
						wsSecurePortForm, wsNonSecurePortForm, useSSLform);
				if(restartStatus.getProperty("RESTART_STATUS").equals("true"))
				{
					portUpdated = true;
					saveProps.put("IS_RDS_PORT_UPDATED", true);
				}
				else
				{
					portUpdated = false;
					isRdsGatewayError = true;
				}
				updateMessage = restartStatus.getProperty("STATUS_MESSAGE");
				helpMessage = restartStatus.getProperty("HELP_MESSAGE");
			}
			// Reached only for an SSL toggle with unchanged ports while that gateway mode is off.
			// The port sent matches the new mode, so use_ssl 1 sends the secure gateway port.
			if((useSSLform != useSSLDB) && isPortsPresent && !RDSUtil.getInstance().isMyComputerGatewayEnabled())
			{
				Properties restartStatus;
				if(useSSLform == 1) {
					restartStatus = RDSOnPremiseUtil.getInstance().updateUseSslChange(useSSLform, gatewaySSLPortform);
				}
				else{
					restartStatus = RDSOnPremiseUtil.getInstance().updateUseSslChange(useSSLform, gatewayNSSLPortform);
				}

				if(restartStatus.getProperty("RESTART_STATUS").equals("true"))
				{
					portUpdated = true;
					saveProps.put("IS_RDS_PORT_UPDATED", true);
				}
				else
				{
					portUpdated = false;
					isRdsGatewayError = true;
				}
				updateMessage = restartStatus.getProperty("STATUS_MESSAGE");
				helpMessage = restartStatus.getProperty("HELP_MESSAGE");
			}
		}
		
		// New ports and USE_SSL are copied only after a successful restart, so otherwise
		// updateRCSettings receives just the flags and messages.
		boolean isRdsPortUpdated = (Boolean) saveProps.get("IS_RDS_PORT_UPDATED");
		if(isRdsPortUpdated)
		{
			saveProps.put("GATEWAY_SSL_PORT", gatewaySSLPortform);
			saveProps.put("GATEWAY_NONSSL_PORT", gatewayNSSLPortform);
			saveProps.put("WS_SSL_PORT", wsSecurePortForm);
			saveProps.put("WS_NONSSL_PORT", wsNonSecurePortForm);
		}
		
		if(isRdsPortUpdated)
		{
			saveProps.put("USE_SSL", useSSLform);
		}
		
		// After a successful restart, the firewall status is refreshed and, in SSL mode, the NAT
		// HTTPS port is set to the new secure gateway port.
		if(portUpdated){

			logger.log(Level.INFO, "Gateway port updated. Going to reset IS_RDS_GATEWAY_STARTED flag");

			RDSOnPremiseUtil.getInstance().setRDSPortFirewallStatus();
			if(useSSLform == 1 && isRdsPortUpdated){
				NATHandler.updateNATSettingsPort("NAT_RDS_HTTPS_PORT", gatewaySSLPortform);
			}		
		}
		
		// Both messages stay empty when nothing changed, and the caller turns that into the
		// no-changes text.
		saveProps.put("STATUS_MESSAGE", updateMessage);
		saveProps.put("HELP_MESSAGE", helpMessage);
		
	}

}
