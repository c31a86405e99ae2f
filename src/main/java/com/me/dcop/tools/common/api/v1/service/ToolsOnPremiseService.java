/*
 * Serves the on-premise tools port API: it opens gateway ports in the Windows firewall, reads the
 * current gateway, web socket and server port settings, saves new gateway port settings, and
 * reports web socket port details. openPortInFirewall picks ports from the request and hands each
 * to startOpeningPort, which opens the port and then records a fine or blocked status for it.
 * showAdminpagePortSettings relies on getPortSettings to fill a caller-supplied map. Any failure
 * in a public method except getPortSettings is turned into a DCAPIException with status 500 and
 * one shared internal-error message key.
 */
package com.me.dcop.tools.common.api.v1.service;

import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.toolsgateway.call.RTCTurnServerManager;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.galderel.server.tools.RDSOnPremiseUtil;
import com.me.galderel.webclient.admin.RDSSettingsHandler;
import com.me.galderel.winaccess.WinAccessProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.onpremise.server.core.EnforceSecurePortUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

public class ToolsOnPremiseService {
    
    private static String sourceClass = ToolsOnPremiseService.class.getSimpleName();
    private static Logger logger = Logger.getLogger("ToolsLogger");

    /**
     * Returns {"openPort": "true"} only when every requested port opened, and "false" otherwise. A
     * null protocol or a non-numeric port string throws inside the try and surfaces as a 500
     * DCAPIException.
     */
    public Map<String, Object> openPortInFirewall(Map<String, Object> portMap) throws DCAPIException{
        String sourceMethod = String.format("%s::%s - ", sourceClass, "ToolsOnPremiseService");
        logger.log(Level.FINEST, "{0}Method starts here", sourceMethod);
        Map<String, Object> props = new HashMap<>();
        try {
            props.put("openPort", "true");
            boolean isPortOpened = false;
            int gwSslPort = ToolsCommonUtil.getInstance().getGatewaySecurePort();
            List<String> portlist = (List) portMap.get("portsList");
            String protocol =  (String) portMap.get("protocol");
            // The UDP branch opens only the gateway secure port, and only if it is listed, using
            // type 3. For example, ["9000"] leaves isPortOpened false, so the answer is "false".
            if (protocol.equalsIgnoreCase("UDP")) {
                if (portlist.contains(String.valueOf(gwSslPort))) {
                    isPortOpened = startOpeningPort(gwSslPort, true, 3);
                }
            } else {
                int gwNonSslPort = ToolsCommonUtil.getInstance().getGatewayInsecurePort();
                RDSUtil.getInstance().getRCConnectionDetailsHash();
                // Starts true so that an empty port list reports success, and any single failure
                // turns it false. For example, ["8443","9000"] with a secure port of 8443 fails,
                // because 9000 matches neither gateway port and keeps openFlag false.
                isPortOpened = true;
                for (String portStr : portlist) {
                    boolean openFlag = false;
                    int port = Integer.parseInt(portStr);
                    if (port == gwSslPort) {
                        openFlag = startOpeningPort(port, true, 2);
                    } else if (port == gwNonSslPort) {
                        openFlag = startOpeningPort(port, false, 2);
                    }
                    if (!openFlag) {
                        isPortOpened = false;
                        logger.log(Level.WARNING, "{0}Opening port {1}failed.", new Object[]{sourceMethod, port});
                    }
                }
            }
            if (!isPortOpened) {
                props.put("openPort", "false");
            }
            logger.log(Level.FINE, "{0}Ports details : {1}, Opening status : {2}", new Object[]{sourceMethod, portMap, isPortOpened});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while opening port in firewall", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR ,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
        
        return props;
    }
    /**
     * getPortSettings logs its own exceptions instead of throwing them, so this can return a
     * partly filled map rather than an error.
     */
    public Map showAdminpagePortSettings() throws DCAPIException {
        try {
			Map<String, Object> portSettingsMap = new HashMap<String, Object>();
			getPortSettings(portSettingsMap);
            return portSettingsMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass,"showAdminpagePortSettings", "Exception while getting  refreshed showAdminpagePortSettings.....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR ,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * portDetails must hold gatewaySSLPort and gatewayNonSSLPort, and useSSL must be a Boolean
     * when present. Otherwise the parse or cast fails and a 500 DCAPIException is thrown.
     */
    public Map saveAdminpagePortSettings(Map portDetails, Long customerID, String userName)throws DCAPIException {
        Map<String,Object> savePortSettingsMap = new HashMap<String,Object>();
        Properties portSettingsProps=new Properties();
        try {
            Map<String, Object> toolsSettings = new HashMap<String, Object>();
            toolsSettings.put("gateway_secure_port", Integer.valueOf(portDetails.get("gatewaySSLPort").toString()));
            toolsSettings.put("gateway_nonsecure_port", Integer.valueOf(portDetails.get("gatewayNonSSLPort").toString()));
            if(portDetails.get("useSSL") != null) {
                Boolean useSSLBool = (Boolean)portDetails.get("useSSL");
                // Stored as 1 or 0, which is the same encoding getPortSettings reads back from
                // USE_SSL.
                Integer useSSLInt = useSSLBool ? 1 : 0 ;
                toolsSettings.put("use_ssl", useSSLInt);
             }
            portSettingsProps= RDSSettingsHandler.getInstance().saveToolsPortSettings(toolsSettings, customerID, userName);
            Stream<Map.Entry<Object, Object>> stream = portSettingsProps.entrySet().stream();
            // Turns the returned Properties into a map of strings, so port numbers come back as
            // text, for example "8443".
            savePortSettingsMap = stream.collect(Collectors.toMap(e -> String.valueOf(e.getKey()), e -> String.valueOf(e.getValue())));
        } catch (Exception e) {
                SyMLogger.error(logger, sourceClass,"saveAdminpagePortSettings", "Exception saveAdminpagePortSettings.....", e);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR ,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return savePortSettingsMap;
    }

    /**
     * portType selects both the action and where the status is written. Types 1 and 2 open the
     * port with openFirewallPort(port). Type 3 opens it for UDP only when isSecure is true. Type 1
     * is not passed by any caller in this class.
     */
    private boolean startOpeningPort(int port, boolean isSecure, int portType) {
        String sourceMethod = String.format("%s::%s - ", sourceClass, "startOpeningPort");
        logger.log(Level.INFO, "{0}Opening port {1}", new Object[]{sourceMethod, port});
        boolean isPortOpened = false;
        try {
            if (portType == 1 || portType == 2) {
                isPortOpened = WinAccessProvider.getInstance().openFirewallPort(port);
            }
            if (portType == 3 && isSecure) {
                isPortOpened = WinAccessProvider.getInstance().openFirewallPort(port, "UDP");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while opening port " + port, ex);
        }
        // The status is recorded on every call, whether the port opened or not. Type 2 writes the
        // gateway status for the secure or the non-secure port according to isSecure.
        if (portType == 1) {
            RDSOnPremiseUtil.getInstance().setRDSPortFirewallStatus();
        } else if (portType == 2) {
            if (isPortOpened) {
                ToolsCommonUtil.getInstance().setGatewayPortStatus(isSecure, ToolsCommonUtil.GW_PORT_STATUS.PORT_FINE.ordinal());
            } else {
                ToolsCommonUtil.getInstance().setGatewayPortStatus(isSecure, ToolsCommonUtil.GW_PORT_STATUS.PORT_BLOCKED.ordinal());
            }
        } else if (portType == 3) {
            if (isPortOpened) {
                RTCTurnServerManager.getInstance().setTurnPortStatus(ToolsCommonUtil.GW_PORT_STATUS.PORT_FINE.ordinal());
            } else {
                RTCTurnServerManager.getInstance().setTurnPortStatus(ToolsCommonUtil.GW_PORT_STATUS.PORT_BLOCKED.ordinal());
            }
        }
        return isPortOpened;
    }

    /**
     * Writes into the caller's map and does not return anything. The hard-coded defaults apply
     * only when no connection details row exists. If a row exists but a column is null, that null
     * is stored. A null USE_SSL fails at the useSsl == 1 comparison, so later keys are missing and
     * the error is only logged.
     */
    public void getPortSettings(Map<String, Object> genSettings) {
        Integer gatewaySslPort = 8443;
        Integer gatewayNonSslPort = 8444;
        Integer useSsl = 1;
        Integer wsSslPort = 8081;
        Integer wsNonSslPort = 8082;
        Boolean isUseSSL = Boolean.FALSE;
        try {
            Row row = RDSUtil.getInstance().getRCConnectionDetailsRow();
            if (row != null) {
                gatewaySslPort = (Integer) row.get("GATEWAY_SSL_PORT");
                gatewayNonSslPort = (Integer) row.get("GATEWAY_NONSSL_PORT");
                wsSslPort = (Integer) row.get("WS_SSL_PORT");
                wsNonSslPort = (Integer) row.get("WS_NONSSL_PORT");
                useSsl = (Integer) row.get("USE_SSL");
            }
            genSettings.put("gatewaySSLPort", gatewaySslPort);
            genSettings.put("gatewayNonSSLPort", gatewayNonSslPort);
            genSettings.put("wsSSLPort", wsSslPort);
            genSettings.put("wsNonSSLPort", wsNonSslPort);
            // -1 is reported in place of the HTTP port when insecure communication is disabled.
            if (EnforceSecurePortUtil.isInsecureCommDisabled()) {
                genSettings.put("serverNonSSLPort", -1);
            } else {
                genSettings.put("serverNonSSLPort", WebServerUtil.getHttpPort());
            }
            genSettings.put("serverSSLPort", ApiFactoryProvider.getUtilAccessAPI().getSSLPort());
            genSettings.put("nsPort", DCApiFactoryProvider.getNotificationServiceAPI().getNSPort());
            Boolean userSSLBool = (useSsl == 1) ? true : false ;
            genSettings.put("useSSL", userSSLBool);
            genSettings.put("isServerRestarted", ToolsCommonUtil.getInstance().isServerRestarted());
            genSettings.put("isFileTransferDisabled", RDSUtil.getInstance().isFileTransferDisabled());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getPortSettings - ", e);
        }
    }    

    /**
     * webClientPort and gatewayPort must be present and numeric in the properties filled by
     * getPortDetails. natPort is copied unchanged only when present. Failures become a 500
     * DCAPIException and are not logged.
     */
    public Map<String, Object> getWSPortDetails(Boolean isHttpsMode) throws DCAPIException{
        Map<String, Object> wsPropsMap = new HashMap<String, Object>();
        Properties smProps=new Properties();
        try {
            ToolsCommonUtil.getInstance().getPortDetails(isHttpsMode, smProps);
            Integer webClientPort = Integer.parseInt(smProps.get("webClientPort").toString());
            Integer gatewayPort = Integer.parseInt(smProps.get("gatewayPort").toString());
            if (smProps.get("natPort") != null) {
                wsPropsMap.put("natPort", smProps.get("natPort"));
            }
            wsPropsMap.put("webClientPort", webClientPort);
            wsPropsMap.put("gatewayPort", gatewayPort);
        } catch (Exception e) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return wsPropsMap;
    }
}
