/*
 * Writes the current set of in-use trace entries from DSUtil to a dedicated logger and reports how
 * many were written. That logger receives the count, the whole set as text and a completion line.
 * The result gives the caller the count and a fixed log path pattern.
 */
package com.me.devicemanagement.onpremise.server.scalability.debug.utils;

import com.adventnet.ds.DSUtil;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.onpremise.server.scalability.debug.Debugger;
import com.me.devicemanagement.onpremise.server.scalability.debug.DebuggerTask;
import com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo.ConnectionDumpResult;
import com.me.ems.framework.common.api.utils.APIException;
import com.zoho.cp.TraceInfo;

import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ConnectionDumpDebugger implements Debugger {

    private static final Logger SCALABILITY_LOGGER = ScalabilityUtil.getScalabilityLogger();
    private static final Logger CONNECTION_DUMP_LOGGER = Logger.getLogger("DMConnectionDump");


    @Override
    public ConnectionDumpResult execute(Map<String, Object> parameters) throws APIException {
        try {
            final ConnectionDumpResult result = new ConnectionDumpResult();
            // Any exception here, including a null set from this call, becomes a generic 500
            // APIException, and the cause is not passed on.
            TreeSet<TraceInfo> map = DSUtil.getInUseTraceInfo(0L);
            // With nothing to dump, path stays null and is left out of the JSON.
            if (map.isEmpty()) {
                SCALABILITY_LOGGER.info("ConnectionDumpDebugger: No connections found");
                result.dumpedConnectionsCount = 0;
                return result;
            }
            CONNECTION_DUMP_LOGGER.log(Level.INFO, "ConnectionDumpDebugger: Dumping {0} connections", map.size());
            // The method reference defers building the possibly large string until the logger
            // accepts INFO.
            CONNECTION_DUMP_LOGGER.log(Level.INFO, map::toString);
            CONNECTION_DUMP_LOGGER.log(Level.INFO, "ConnectionDumpDebugger: Dumping connections completed");
            result.dumpedConnectionsCount = map.size();
            result.path = "../logs/connection_dump_%g.log";
            return result;
        } catch (Exception e) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    @Override
    public String getDebuggerName() {
        return DebuggerTask.CONNECTION_DUMP.getTaskName();
    }
}
