package com.me.smp.common.api.v1.controller;

import com.adventnet.sym.server.agent.slot.AgentSlotProvider;

/**
 * The agent settings of the security add-ons: how often, in minutes, the agents contact the server.
 */
public class AgentSettingController {

    /** The agents' refresh cycle in minutes, the interval the contact slot policy applies. */
    public Integer getRefreshCycle() {
        return AgentSlotProvider.getInstance().getAppliedRefreshInterval();
    }
}
