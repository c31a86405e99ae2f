/*
 * Turns nginx debug mode on or off through NginxDebugUtil based on request parameters, and reports
 * the resulting message together with the stored debug-days setting.
 */
package com.me.devicemanagement.onpremise.server.scalability.debug.utils;

import com.me.devicemanagement.onpremise.server.scalability.debug.Debugger;
import com.me.devicemanagement.onpremise.server.scalability.debug.DebuggerTask;
import com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo.DebugResult;
import com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo.NginxDebugResult;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.webserver.nginx.NginxDebugEnableMode;
import com.me.devicemanagement.onpremise.server.webserver.nginx.NginxDebugUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.Map;

public class NginxDebugger implements Debugger {
    @Override
    public DebugResult execute(Map<String, Object> parameters) throws APIException {
        final NginxDebugResult nginxDebugResult = new NginxDebugResult();
        // Values go through String.valueOf, so a key present with a null value becomes "null". For
        // enable that parses as false and disables; for debugDays, "null" makes parseInt throw
        // NumberFormatException, which is not caught here. Only "true", in any case, enables.
        String enableStr = String.valueOf(parameters.getOrDefault("enable", "true"));
        String debugDaysStr = String.valueOf(parameters.getOrDefault("debugDays", NginxDebugUtil.DEFAULT_DEBUG_DAYS));
        boolean nginxDebug = Boolean.parseBoolean(enableStr);
        int debugDays = Integer.parseInt(debugDaysStr);
        if (nginxDebug) {
            nginxDebugResult.message = NginxDebugUtil.enableNginxDebugMode(NginxDebugEnableMode.API, debugDays).getMessage();
        } else {
            nginxDebugResult.message = NginxDebugUtil.disableNginxDebugMode().getMessage();
        }
        // Read back from the stored parameter after the call, not taken from the request.
        nginxDebugResult.debugDays = SyMUtil.getSyMParameter("NGINX_DEBUG_DAYS");

        return nginxDebugResult;
    }

    @Override
    public String getDebuggerName() {
        return DebuggerTask.NGINX_DEBUG.getTaskName();
    }
}
