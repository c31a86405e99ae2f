/*
 * Reads two stored server parameters and returns them as Boolean flags in one map.
 */
package com.me.dc.server.common.api.v1.service;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParamsService {

    public Map getServerParams() {
        Map systemParamMeta = new ConcurrentHashMap();
        // Boolean.valueOf gives false for null or any text other than "true", ignoring case.
        systemParamMeta.put("showOnlyPatch", Boolean.valueOf(SyMUtil.getSyMParameter("show_only_patch")));
        systemParamMeta.put("forwardingServerConfig", Boolean.valueOf(SyMUtil.getSyMParameter("forwarding_server_config")));
        return systemParamMeta;
    }
}
