package com.me.dc.integration.mdm.mac;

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
 * The mac agent package as modern management hands it to MDM: its checksums for the package
 * install, its path for the app repository, and the install details for a device.
 */
public class MacModernMgmtUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    /** The mac agent package under the client data folder. */
    public String getAgentPackagePath() {
        return DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + AgentConstants.MACAGENTPKG;
    }

    /**
     * Stores the MD5 and SHA-256 checksums of the current mac agent package as SoM parameters.
     * Nothing is stored when the package is not there.
     */
    public void addOrUpdatePackageChecksum(String macAgentVersion) throws Exception {
        String packagePath = getAgentPackagePath();
        if (!new File(packagePath).exists()) {
            LOGGER.log(Level.WARNING, "Mac agent package {0} not found; checksums for version {1} not updated", new Object[]{packagePath, macAgentVersion});
            return;
        }
        SoMUtil.updateSoMParameter(NativeComponentsUpgradeUtil.DEP_MAC_AGENT_MD5CHECKSUM, ChecksumProvider.getInstance().GetMD5HashFromFile(packagePath));
        SoMUtil.updateSoMParameter(NativeComponentsUpgradeUtil.DEP_MAC_AGENT_SHA256CHECKSUM, ChecksumProvider.getInstance().GetSHA256CheckSum(packagePath));
        LOGGER.log(Level.INFO, "Mac agent package checksums updated for version {0}", macAgentVersion);
    }

    /** FILE_PATH: the mac agent package that MDM adds to its app repository. */
    public JSONObject getAgentInstallationPath(JSONObject requestJSON) throws Exception {
        JSONObject response = new JSONObject();
        response.put("FILE_PATH", getAgentPackagePath());
        return response;
    }

    /**
     * Install details for the device in the request: whether it is already managed with an
     * agent, the server the agent reports to, and the package checksums.
     */
    public JSONObject getAgentInstallProps(JSONObject requestJSON) throws Exception {
        JSONObject response = new JSONObject();
        JSONObject serverDetails = ModernMgmtHandler.getDCServerDetails(requestJSON);
        if (serverDetails != null) {
            response = serverDetails;
        }
        response.put("isManagedEndPoint", ModernMgmtHandler.isManagedEndPoint(requestJSON));
        response.put("md5Checksum", SoMUtil.getSoMParameter(NativeComponentsUpgradeUtil.DEP_MAC_AGENT_MD5CHECKSUM));
        response.put("sha256Checksum", SoMUtil.getSoMParameter(NativeComponentsUpgradeUtil.DEP_MAC_AGENT_SHA256CHECKSUM));
        return response;
    }
}
