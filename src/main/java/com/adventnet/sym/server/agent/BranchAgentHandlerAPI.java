package com.adventnet.sym.server.agent;

import com.adventnet.sym.server.admin.AgentInstallPropCreator;
import com.adventnet.sym.server.admin.DCServerSpec;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The edition's handling of the agent installers of branch (remote) offices: how their settings
 * are generated and which files make up an office's agent.
 */
public interface BranchAgentHandlerAPI {

    /** Whether the agents' settings are generated as JSON (else as the installer's properties). */
    boolean isJSONGenerationEnabled();

    /** The creator of the agent's install settings for the branch office. */
    AgentInstallPropCreator getAgentInstallPropertyHandler(String branchID, DCServerSpec dcServerSpec, Long regenerationTime, boolean hasDistributionServer);

    /** Regenerates the agent installers of the branch offices. */
    void regenerationAgents(String[] branchIDs, DCServerSpec dcServerSpec, Long regenerationTime, boolean isModifyDSMsts) throws Exception;

    /** Regenerates the agent of the local network; gives its settings. */
    Map regenerateLANAgent(Properties serverProps, Properties roProps, Properties paramProps) throws Exception;

    /** The files of the branch office's agent. */
    List getAgentPropFiles(Long branchID, Long customerID, boolean hasDSServer);

    /** The branch office's agent settings as text; null where the edition keeps none. */
    String getAgentProps(Long branchID, Long customerID, boolean hasDSServer);
}
