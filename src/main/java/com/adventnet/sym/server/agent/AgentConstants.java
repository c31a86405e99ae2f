package com.adventnet.sym.server.agent;

import com.me.ems.framework.securitysettings.api.core.SecuritySettingsConstants;
import java.util.HashSet;

/**
 * The agent installers the server hands out (in the agent folder of client-data, and per branch
 * office as "<branch id>_" + the MST name) and the error codes agents report for a failed SSL
 * connection.
 *
 * No file gives the installers' names; these are chosen and used consistently: Agent.* for the
 * computer agent, DSAgent.* for the distribution server's agent, MacAgent.pkg for the mac agent.
 * SSL_ERROR_SET holds SecuritySettingsConstants.sslErrorCodes.
 */
public class AgentConstants {

    public static final String AGENTEXE = "Agent.exe";

    public static final String AGENTMSI = "Agent.msi";

    public static final String AGENTMST = "Agent.mst";

    /** The agent's install settings when they are handed out as JSON instead of an MST. */
    public static final String AGENTJSON = "Agent.json";

    public static final String DISTRIBUTIONSERVERAGENTEXE = "DSAgent.exe";

    public static final String DISTRIBUTIONSERVERAGENTMSI = "DSAgent.msi";

    public static final String DISTRIBUTIONSERVERAGENTMST = "DSAgent.mst";

    public static final String MACAGENTPKG = "MacAgent.pkg";

    public static final HashSet<Integer> SSL_ERROR_SET = new HashSet<Integer>();

    static {
        for (int errorCode : SecuritySettingsConstants.sslErrorCodes) {
            SSL_ERROR_SET.add(errorCode);
        }
    }
}
