package com.adventnet.sym.server.distributionserver;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Installs (operation 21) or uninstalls (operation 22) the distribution server on the task's
 * computers from the server. Plain stand-in: pushing software onto other computers over the
 * network is not done by this server, so the computers stay as they were and the task is reported
 * failed (taskProps "taskStatusProps", which DCGeneralTaskExecutor records in TaskDetails).
 */
public class DSInstallManager {

    private static final Logger LOGGER = Logger.getLogger("AgentInstallerLogger");

    private final Properties taskProps;

    public DSInstallManager(Properties taskProps) {
        this.taskProps = taskProps;
    }

    public void startDSInstallation() {
        Integer operationType = (Integer) taskProps.get("operationType");
        List devices = (List) taskProps.get("devices");
        String action = Integer.valueOf(22).equals(operationType) ? "uninstall" : "install";
        LOGGER.log(Level.WARNING, "Task {0}: the distribution server cannot be pushed to {1} ({2}) from this server", new Object[]{taskProps.get("taskId"), devices, action});
        Properties status = new Properties();
        status.put("STATUS", "FAILED");
        status.put("COMPLETIONTIME", System.currentTimeMillis());
        status.put("REMARKS", "Remote distribution server " + action + " is not available on this server");
        taskProps.put("taskStatusProps", status);
    }
}
