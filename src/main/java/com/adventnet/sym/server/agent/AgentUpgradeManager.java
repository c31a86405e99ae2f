package com.adventnet.sym.server.agent;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The upgrade of the computers' agents to the versions bundled with this server: a computer's
 * agent is being upgraded while the version it reported (ManagedComputer.AGENT_VERSION) is not
 * the bundled version of its platform (Computer.OS_PLATFORM: 1 windows, 2 mac, 3 linux), as
 * DCMetaDataUtil's getQFixAgentVersion gives them.
 */
public class AgentUpgradeManager {

    private static final Logger LOGGER = Logger.getLogger("AgentUpgradeLogger");
    private static AgentUpgradeManager agentUpgradeManager = null;

    public static synchronized AgentUpgradeManager getInstance() {
        if (agentUpgradeManager == null) {
            agentUpgradeManager = new AgentUpgradeManager();
        }
        return agentUpgradeManager;
    }

    /**
     * True when the computer has an agent whose version differs from the one the server bundles
     * for the computer's platform; false for a computer without agent version or platform, or
     * when they cannot be read.
     */
    public boolean isUpgradeInProgress(Long resourceID) {
        try {
            Object agentVersion = DBUtil.getValueFromDB("ManagedComputer", "RESOURCE_ID", resourceID, "AGENT_VERSION");
            Object platform = DBUtil.getValueFromDB("Computer", "RESOURCE_ID", resourceID, "OS_PLATFORM");
            if (agentVersion == null || platform == null) {
                return false;
            }
            int platformType = ((Number) platform).intValue();
            String bundledVersion = platformType == 1 ? SyMUtil.getProductProperty("agentversion")
                    : platformType == 2 ? SyMUtil.getProductProperty("macagentversion")
                    : platformType == 3 ? SyMUtil.getProductProperty("linuxagentversion") : null;
            return bundledVersion != null && !bundledVersion.equals(agentVersion.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Agent upgrade state of resource " + resourceID + " not read", ex);
            return false;
        }
    }
}
