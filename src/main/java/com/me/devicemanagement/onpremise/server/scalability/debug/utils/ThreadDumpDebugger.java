/*
 * Handles a thread dump request by logging it and printing a line to the console through
 * ConsoleOut, then returns a fixed path string for the wrapper log.
 */
package com.me.devicemanagement.onpremise.server.scalability.debug.utils;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.onpremise.server.scalability.debug.Debugger;
import com.me.devicemanagement.onpremise.server.scalability.debug.DebuggerTask;
import com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo.ThreadDumpResult;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadDumpDebugger implements Debugger {
    private static final Logger SCALABILITY_LOGGER = ScalabilityUtil.getScalabilityLogger();

    @Override
    public ThreadDumpResult execute(Map<String, Object> parameters) throws APIException {
        SCALABILITY_LOGGER.log(Level.INFO, "Taking thread dump");
        ConsoleOut.println("Initiate thread DUMP");
        ThreadDumpResult threadDumpResult = new ThreadDumpResult();
        // The path is a literal placeholder built with the platform separator; no file is written
        // or checked here, and the parameters are never read.
        threadDumpResult.threadDumpFilePath = "<Server_Home>" + File.separator + "logs" + File.separator + "wrapper.log";
        return threadDumpResult;
    }

    @Override
    public String getDebuggerName() {
        return DebuggerTask.THREAD_DUMP.getTaskName();
    }
}
