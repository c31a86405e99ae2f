package com.me.devicemanagement.onpremise.server.status;

import com.me.devicemanagement.onpremise.server.syscheck.MachineSpecsMonitor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The periodic check of the server machine's status: each check reads the machine's present
 * specifications (processors, memory, the disk of the server home) and records them in the system
 * status log.
 */
public class SysStatusHandler {

    private static final Logger LOGGER = Logger.getLogger("SysStatusLogger");

    public void checkSysStatus() {
        JSONArray status = MachineSpecsMonitor.instance().getResult();
        LOGGER.log(Level.INFO, "System status: {0}", status);
    }
}
