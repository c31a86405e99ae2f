package com.adventnet.sym.winutil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removal of the agents through the domains' group policy: the group policy objects that install
 * the agent (the configuration GPOs) are deleted and an uninstalling GPO is created in their place.
 * Changing group policy objects means commanding the domain controllers through the Windows
 * native layer, which this server does not hold; this is a plain stand-in that does no change and
 * reports that no GPO was removed, so no uninstalling GPO is created.
 */
public class AgentUnInstall {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    private static AgentUnInstall agentUnInstall = null;

    public static synchronized AgentUnInstall getInstance() {
        if (agentUnInstall == null) {
            agentUnInstall = new AgentUnInstall();
        }
        return agentUnInstall;
    }

    /** Deletes the configuration GPOs; true when they were removed. */
    public boolean removeConfigGpo() {
        LOGGER.log(Level.WARNING, "Group policy objects cannot be changed from this server; the configuration GPOs were not removed");
        return false;
    }

    /** Creates the GPO that uninstalls the agents of the domain (all managed domains when null) under the container (the domain root when null). */
    public boolean createUnInstallGpo(String domainName, String containerDN) {
        LOGGER.log(Level.WARNING, "Group policy objects cannot be changed from this server; no uninstalling GPO was created for {0}", domainName);
        return false;
    }
}
