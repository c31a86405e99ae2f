/*
 * Maps each debug task name to one Debugger instance and runs a task while logging how long it
 * took. The instances are created once when the enum initializes, so every call to a task shares
 * the same debugger object. Each debugger in turn reports its own name by reading its constant
 * here.
 */
package com.me.devicemanagement.onpremise.server.scalability.debug;

import com.fasterxml.jackson.annotation.JsonValue;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo.DebugResult;
import com.me.devicemanagement.onpremise.server.scalability.debug.utils.ConnectionDumpDebugger;
import com.me.devicemanagement.onpremise.server.scalability.debug.utils.HeapDumpDebugger;
import com.me.devicemanagement.onpremise.server.scalability.debug.utils.NginxDebugger;
import com.me.devicemanagement.onpremise.server.scalability.debug.utils.ThreadDumpDebugger;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.Map;

public enum DebuggerTask {
    HEAP_DUMP("heapDump", new HeapDumpDebugger()),
    THREAD_DUMP("threadDump", new ThreadDumpDebugger()),
    CONNECTION_DUMP("connectionDump", new ConnectionDumpDebugger()),
    NGINX_DEBUG("nginxDebug", new NginxDebugger());

    private final String taskName;
    private final Debugger debugger;

    DebuggerTask(String taskName, Debugger debugger) {
        this.taskName = taskName;
        this.debugger = debugger;
    }

    /**
     * Jackson writes a constant as its task name, so HEAP_DUMP appears as "heapDump" in JSON.
     */
    @JsonValue
    public String getTaskName() {
        return taskName;
    }

    public Debugger getDebugger() {
        return debugger;
    }


    /**
     * If execute throws, the exception propagates and no timing line is logged; the message is
     * built lazily by the supplier.
     */
    public static DebugResult executeTask(DebuggerTask debuggerTask, Map<String, Object> parameters) throws APIException {
        long startTime = System.currentTimeMillis();
        DebugResult debugResult = debuggerTask.getDebugger().execute(parameters);
        ScalabilityUtil.getScalabilityLogger().info(() -> "Time taken to execute task " + debuggerTask.getTaskName() + " is " + (System.currentTimeMillis() - startTime) + " ms");
        return debugResult;
    }
}
