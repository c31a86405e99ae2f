/*
 * Reacts to changes in the NAT settings, and supplies port values for the NAT form. natModified
 * regenerates the mobile enrollment settings JSON and updates approval status. Outside MSP it may
 * then store the given NAT address as the secondary server IP. It regenerates agents when the NAT
 * object asks for it or when that IP changed, and in MSP setups it rebuilds the
 * notification-server details XML. isNATUpdateSafe checks a new address against an installed
 * third-party certificate, and both port methods read live values through getPortMap.
 */
package com.me.galderel.server.admin;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.msi.MSTLogHandler;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.util.SoMApprovalUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.SoMOnboardUtil;
import com.me.galderel.server.nsserver.NSUtil;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.settings.nat.NATListener;
import com.me.devicemanagement.onpremise.server.settings.nat.NATObject;
import com.me.ems.onpremise.security.certificate.api.core.utils.SSLCertificateUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NATListenerDCImpl implements NATListener
{
    private static java.util.logging.Logger mstCreationLogger = Logger.getLogger("MSTCreationLogger");
    private static java.util.logging.Logger logger = Logger.getLogger("ServerSettingsLogger");
 
    @Override
    public void natModified(NATObject obj) {
        // MSP mode selects the branches below: secondary IP handling and LAN agent regeneration
        // run only outside MSP, and the NS details XML is rebuilt only inside it.
        boolean isMSP = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().isMSP();
        boolean isRegenerateRequired = obj.isRegenerateRequired;
    	// Becomes true only when the stored secondary IP is actually rewritten, and it can then
    	// trigger agent regeneration even if the NAT object did not ask for it.
    	boolean isSecondaryUpdated=Boolean.FALSE;
        try {
        	
			SoMOnboardUtil.mdmSoMLogger.log(Level.INFO,"NAT modified. so regenerating mdm-enrollment-settings.json");
			SoMOnboardUtil.getInstance().regenerateMDMProfileSettingsJson();
			SoMApprovalUtil.getInstance().updateApprovalStatusForNATModification();
            if(!isMSP && obj.isSecondaryMismatch){
            	Properties serverInfoProps = SyMUtil.getDCServerInfo();
            	String secondaryIP=serverInfoProps.getProperty("SERVER_SEC_IPADDR");
            	// A missing stored value, or one that differs from the given NAT address ignoring
            	// case, is overwritten; an equal value leaves the flag false.
            	if(secondaryIP == null || !secondaryIP.equalsIgnoreCase(obj.givenNATAddress)){
            		serverInfoProps.setProperty("SERVER_SEC_IPADDR", obj.givenNATAddress);
            		SyMUtil.addOrUpdateDCServerInfo(serverInfoProps);
                	isSecondaryUpdated=Boolean.TRUE;
            	}
            }
            if (isRegenerateRequired || isSecondaryUpdated) {
                NATListenerDCImpl.mstCreationLogger.log(Level.INFO, " %%%%%%%%%%%% While updating NAT Settings calling for Regenerate Agents   %%%%%%%%%%%% ");
                MSTLogHandler.getInstance().setSource(" NAT Settings Updated");
                WANHandler.getInstance().modifyMSIPropertyForBranchOffice();
                if (!isMSP) {
                    final AgentUtil agentUtil = new AgentUtil();
                    agentUtil.ModifyLanAgent();
                }
            }
			if(isMSP){
				NSUtil.getInstance().generateNSDetailsXML();
				
			}
        }
        catch (final Exception ex) {
        	// Any exception stops the remaining steps, so a failed JSON regeneration also skips
        	// the IP update and agent regeneration; the error is only logged.
        	NATListenerDCImpl.logger.log(Level.WARNING, "Exception in natChanged()", ex);
        }
		
    }
		
	@Override
	public String isNATUpdateSafe(NATObject object) {
    	// Stays update_safe unless a third-party certificate is installed and does not cover the
    	// given address, in which case it becomes the text form of the certificate host names; a
    	// failure while checking keeps update_safe.
    	String status = "update_safe";
    	try {
    		boolean isThirdPartySSLInstalled = SSLCertificateUtil.getInstance().isThirdPartySSLInstalled();
    		if (isThirdPartySSLInstalled) {
    			String givenNATAddress = object.givenNATAddress;
    			Boolean isValid = SSLCertificateUtil.getInstance().checkHostNameValidWithQueuedCert(givenNATAddress);
    			if (!isValid)
    			{
        			status = SSLCertificateUtil.getInstance().getSSLCertificateHostNames().toString();
    			}
    			
    		}
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "Exception in isNATUpdateSafe() ", e);
    	}
    	return status;
    }
	
	@Override
	public HashMap setValuesInNATForm(HashMap dynaForm) {
		try{
			HashMap portsMap = this.getPortMap();
			Properties natProps = NATHandler.getNATConfigurationProperties();
			// Saved NAT values win whenever any NAT property exists, so a saved set that lacks one
			// of these keys puts null for it; only an empty set falls back to the live ports.
			if (natProps.size() > 0) {
				dynaForm.put("NAT_RDS_HTTPS_PORT", natProps.get("NAT_RDS_HTTPS_PORT"));
				dynaForm.put("NAT_NS_PORT", natProps.get("NAT_NS_PORT"));
				dynaForm.put("NAT_CHAT_PORT", natProps.get("NAT_CHAT_PORT"));
			} else {
				dynaForm.put("NAT_RDS_HTTPS_PORT",portsMap.get("RDS_PORT"));
				dynaForm.put("NAT_NS_PORT",portsMap.get("NS_PORT"));
				dynaForm.put("NAT_CHAT_PORT",portsMap.get("Chat_PORT"));
			}
			
			// Local ports always come from the live values, and the map key Chat_PORT is stored
			// under the form key CHAT_PORT.
			dynaForm.put("RDS_PORT",portsMap.get("RDS_PORT"));
			dynaForm.put("NS_PORT",portsMap.get("NS_PORT"));
			dynaForm.put("CHAT_PORT",portsMap.get("Chat_PORT"));
			dynaForm.put("isWsGatewayEnabled",String.valueOf(WebServerUtil.isWebSocketGatewayEnabled()));
			
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in setValuesInNATForm() ", ex);
		}
		// The same map that was passed in is filled and returned; on failure it holds only the
		// entries put before the error.
		return dynaForm;
	}
	@Override
	public NATObject getNATports(){
		NATObject obj = new NATObject();
		try{
			// For an MDM product, natPorts keeps whatever default NATObject gives it.
			if (!DMApplicationHandler.isMdmProduct()) {
				obj.natPorts = this.getPortMap();
			}
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in getNATports()",ex);
		}
		return obj;
	}

	private HashMap getPortMap() {
		// The RDS port is the gateway SSL port from the remote-control connection details, cast to
		// Integer, and the chat port is the NIO web server port.
		HashMap rdsSettinsMap = RDSUtil.getInstance().getRCConnectionDetailsHash();
		Integer natRDSPort = (Integer) rdsSettinsMap.get("GATEWAY_SSL_PORT");
		Integer natNSPort = DCApiFactoryProvider.getNotificationServiceAPI().getNSPort();
		
		Integer natChatPort = com.me.devicemanagement.onpremise.server.util.SyMUtil.getNioWebServerPort();
		HashMap portMap = new HashMap();
		portMap.put("RDS_PORT", natRDSPort);
		portMap.put("NS_PORT", natNSPort);
		portMap.put("Chat_PORT", natChatPort);
		return portMap;
	}

}
