package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The counts the bandwidth throttling of the server's communication is configured by: all agents, the distribution
 * servers, the agents that talk to the server directly and those that talk through a distribution server. The
 * product gives them (its class is set under DM_WINTRE_REQUIRED_VALUES_CLASS).
 */
public abstract class WintreRequiredValues {

    public static WintreRequiredValues getInstance() {
        return (WintreRequiredValues) ApiFactoryProvider.getImplClassInstance("DM_WINTRE_REQUIRED_VALUES_CLASS");
    }

    public abstract int getAllAgentCount() throws Exception;

    protected abstract int getDSCount() throws Exception;

    protected abstract int getDirectCommunicationCount() throws Exception;

    protected abstract int getAgentCommunicationCountThroughDS() throws Exception;

    protected abstract Set<Long> getDistributionServerIds() throws Exception;

    /** allAgentCount, dsCount, directCommunicationCount, agentCommunicationCountThroughDS and distributionServerIds. */
    public Map<String, Object> getRequiredValues() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("allAgentCount", getAllAgentCount());
        values.put("dsCount", getDSCount());
        values.put("directCommunicationCount", getDirectCommunicationCount());
        values.put("agentCommunicationCountThroughDS", getAgentCommunicationCountThroughDS());
        values.put("distributionServerIds", getDistributionServerIds());
        return values;
    }
}
