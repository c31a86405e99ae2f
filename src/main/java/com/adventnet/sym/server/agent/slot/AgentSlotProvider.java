package com.adventnet.sym.server.agent.slot;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agents' contact slot policy: how often (REFRESH_INTERVAL, in minutes) the agents contact the
 * server, and its other settings. Each setting is kept as the SyM parameter AGENT_SLOT_<name>. The
 * refresh interval is 90 minutes until one is set, the value the licence change resets it to.
 */
public class AgentSlotProvider {

    private static final Logger LOGGER = Logger.getLogger("AgentSlotLogger");

    private static final String PARAM_PREFIX = "AGENT_SLOT_";

    private static final int DEFAULT_REFRESH_INTERVAL = 90;

    private static AgentSlotProvider instance = null;

    public static synchronized AgentSlotProvider getInstance() {
        if (instance == null) {
            instance = new AgentSlotProvider();
        }
        return instance;
    }

    public int getAppliedRefreshInterval() {
        String value = SyMUtil.getSyMParameter(PARAM_PREFIX + "REFRESH_INTERVAL");
        try {
            return value == null ? DEFAULT_REFRESH_INTERVAL : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "The stored agent refresh interval is not a number: {0}", value);
            return DEFAULT_REFRESH_INTERVAL;
        }
    }

    /** Stores each given setting (a null value is skipped). */
    public void updateAgentSlotPolicySettings(Hashtable slotPolicySettings) throws Exception {
        for (Object entry : slotPolicySettings.entrySet()) {
            Map.Entry setting = (Map.Entry) entry;
            if (setting.getValue() != null) {
                SyMUtil.updateSyMParameter(PARAM_PREFIX + setting.getKey(), String.valueOf(setting.getValue()));
            }
        }
        LOGGER.log(Level.INFO, "Agent slot policy settings updated: {0}", slotPolicySettings);
    }
}
