package com.me.dc.som.core;

import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The agent tray settings of a customer (AgentSettings, through AgentSettingsUtil) in the names the
 * API pages use.
 */
public class AgentSettingsDAOUtil {

    /**
     * The customer's tray settings: showAgentTrayIcon (SHOW_AGENT_TRAYICON) and showSendRequestMenu
     * (SHOW_SEND_REQ_MENU); null when the customer has no agent settings.
     */
    public Map agentSettings(Long customerID) throws SyMException {
        Properties props = AgentSettingsUtil.getAgentSettings(customerID);
        if (props.isEmpty()) {
            return null;
        }
        Map settings = new HashMap();
        settings.put("showAgentTrayIcon", Boolean.valueOf(String.valueOf(props.get("SHOW_AGENT_TRAYICON"))));
        settings.put("showSendRequestMenu", Boolean.valueOf(String.valueOf(props.get("SHOW_SEND_REQ_MENU"))));
        return settings;
    }
}
