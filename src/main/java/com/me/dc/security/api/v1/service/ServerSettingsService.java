/*
 * Builds the server-information map for the security API from the properties returned by
 * SyMUtil.getDCServerInfo. It renames the internal keys to API field names and nests the three
 * agent versions under agentVersions. Empty properties yield null, and any exception becomes a
 * WebApplicationException carrying a 500 internal-error response.
 */
package com.me.dc.security.api.v1.service;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class ServerSettingsService {

    private static Logger logger = Logger.getLogger(ServerSettingsService.class.getName());

    public Map getDCServerInfo(){
        // Stays null when the properties are empty, so callers receive null rather than an empty
        // map.
        Map dcServerInfo=null;
        try {
            Properties dcServerInfoProps = SyMUtil.getDCServerInfo();
            if(!dcServerInfoProps.isEmpty()) {
                dcServerInfo = new HashMap();
                // A key missing from the properties is stored as a null value, which HashMap
                // accepts.
                dcServerInfo.put("serverHTTPPort", dcServerInfoProps.get("SERVER_PORT"));
                dcServerInfo.put("serverHTTPSPort", dcServerInfoProps.get("HTTPS_PORT"));
                dcServerInfo.put("serverFQDN", dcServerInfoProps.get("SERVER_FQDN"));
                dcServerInfo.put("serverMachineName", dcServerInfoProps.get("SERVER_MAC_NAME"));
                dcServerInfo.put("serverIPAddress", dcServerInfoProps.get("SERVER_MAC_IPADDR"));
                dcServerInfo.put("serverSecondaryIPAddress", dcServerInfoProps.get("SERVER_SEC_IPADDR"));
                dcServerInfo.put("serverOSName", dcServerInfoProps.get("OS_NAME"));

                Map agentVersions = new HashMap();
                agentVersions.put("windowsAgentVersion", dcServerInfoProps.get("AGENT_VERSION"));
                agentVersions.put("macAgentVersion", dcServerInfoProps.get("MAC_AGENT_VERSION"));
                agentVersions.put("linuxAgentVersion", dcServerInfoProps.get("LINUX_AGENT_VERSION"));
                dcServerInfo.put("agentVersions", agentVersions);
            }
        }catch (Exception ex){
            logger.log(Level.WARNING,"Exception in constructing DC Server Info",ex);
            // The exception message is passed through as the error detail with code
            // INTERNAL_ERROR.
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                    DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage()));
        }
        return dcServerInfo;
    }

}
