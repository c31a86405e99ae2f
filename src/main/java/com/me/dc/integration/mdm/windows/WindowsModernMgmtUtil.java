package com.me.dc.integration.mdm.windows;

import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentConstants;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.NativeComponentsUpgradeUtil;
import com.me.dc.integration.mdm.ModernMgmtHandler;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The Windows agent MSI as modern management hands it to MDM: its checksum for the MSI install
 * and the install details for a device.
 */
public class WindowsModernMgmtUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    /** The Windows agent MSI under the client data folder. */
    public String getAgentMsiPath() {
        return DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + AgentConstants.AGENTMSI;
    }

    /**
     * Stores the MD5 checksum of the current agent MSI as a SoM parameter. Nothing is stored when
     * the MSI is not there.
     */
    public void addOrUpdateMsiChecksum(String agentVersion) throws Exception {
        String msiPath = getAgentMsiPath();
        if (!new File(msiPath).exists()) {
            LOGGER.log(Level.WARNING, "Agent MSI {0} not found; checksum for version {1} not updated", new Object[]{msiPath, agentVersion});
            return;
        }
        SoMUtil.updateSoMParameter(NativeComponentsUpgradeUtil.AP_WINDOWS_AGENT_MD5CHECKSUM, ChecksumProvider.getInstance().GetMD5HashFromFile(msiPath));
        LOGGER.log(Level.INFO, "Agent MSI checksum updated for version {0}", agentVersion);
    }

    /**
     * Install details for the device in the request: whether it is already managed with an
     * agent, the server the agent reports to, and the MSI checksum.
     */
    public JSONObject getAgentInstallProps(JSONObject requestJSON) throws Exception {
        JSONObject response = new JSONObject();
        JSONObject serverDetails = ModernMgmtHandler.getDCServerDetails(requestJSON);
        if (serverDetails != null) {
            response = serverDetails;
        }
        response.put("isManagedEndPoint", ModernMgmtHandler.isManagedEndPoint(requestJSON));
        response.put("md5Checksum", SoMUtil.getSoMParameter(NativeComponentsUpgradeUtil.AP_WINDOWS_AGENT_MD5CHECKSUM));
        return response;
    }
}
