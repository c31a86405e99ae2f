/*
 * Exposes internal diagnostic endpoints: one runs a named debugger task with the query string as
 * its options, and one restarts or stops the radar process. Both log through the scalability
 * logger and return results directly as the response body.
 */
package com.me.ems.onpremise.server.api.v1.controller;

import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.onpremise.radar.Radar;
import com.me.devicemanagement.onpremise.server.scalability.debug.DebuggerTask;
import com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo.DebugResult;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("internalTools")
public class InternalToolsController {
    @GET
    @Path("debug/{debuggerTask}")
    @Produces(MediaType.APPLICATION_JSON)
    public DebugResult debug(@PathParam("debuggerTask") DebuggerTask debuggerTask, @Context UriInfo uriInfo) throws APIException{

        // A null task, where JAX-RS resolved no DebuggerTask, is reported as a server error rather
        // than a 404.
        if (debuggerTask == null) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "Debug task not found");
        }

        ScalabilityUtil.getScalabilityLogger().info(() -> "Debugging task triggered: " + debuggerTask.getTaskName());

        long startTime = System.currentTimeMillis();
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        Map<String, Object> options = new HashMap<>();
        // Only the first value of each query parameter is kept. For example, ?depth=1&depth=2
        // passes depth="1" to the task.
        for (String param : queryParams.keySet()) {
            options.put(param, queryParams.get(param).get(0));
        }
        DebugResult debugResult = DebuggerTask.executeTask(debuggerTask, options);

        // The lambda computes the elapsed time only if the logger accepts INFO, so the reported
        // duration covers option parsing and task execution.
        ScalabilityUtil.getScalabilityLogger().info(() -> "Debugging task completed: " + debuggerTask.getTaskName() + " in " + (System.currentTimeMillis() - startTime) + " ms");

        return debugResult;
    }

    @GET
    @Path("radar/refresh")
    @Produces(MediaType.APPLICATION_JSON)
    public String enableRadar() {
        // handleStartup's boolean decides the message: true reports "Radar has been started!",
        // false reports "Radar has been stopped!".
        boolean isProcessRunning = Radar.newInstance().handleStartup();
        return new StringBuilder("Radar has been ").append(isProcessRunning ? "started!" : "stopped!").toString();
    }
}
