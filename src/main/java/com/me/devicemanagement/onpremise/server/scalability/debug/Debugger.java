package com.me.devicemanagement.onpremise.server.scalability.debug;

import com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo.DebugResult;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.Map;

/**
 * DebuggerTask holds one shared instance of each implementation and reuses it across calls.
 */
public interface  Debugger {

    /**
     * Get the debugger name or command
     */
    String getDebuggerName();

    /**
     * Execute the debugger with the given parameters
     */
    DebugResult execute(Map<String, Object> parameters) throws APIException;
}
