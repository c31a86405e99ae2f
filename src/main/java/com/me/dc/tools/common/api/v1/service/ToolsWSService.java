/*
 * Returns a map of two values from ToolsCommonUtil: the server restart flag and the WS gateway
 * port details.
 */
package com.me.dc.tools.common.api.v1.service;

import com.adventnet.sym.server.tools.ToolsCommonUtil;

import java.util.HashMap;
import java.util.Map;

public class ToolsWSService {

    public Map<String, Object> getWSProperties() {
        Map<String, Object> wsPropsMap = new HashMap<>();
        wsPropsMap.put("isServerRestarted",ToolsCommonUtil.getInstance().isServerRestarted());
        wsPropsMap.put("portDetails",ToolsCommonUtil.getInstance().getWSGatewayPortDetails());
        return wsPropsMap;
    }
}
