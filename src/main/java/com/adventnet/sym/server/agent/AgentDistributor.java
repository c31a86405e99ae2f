package com.adventnet.sym.server.agent;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Installs (operation 11) or uninstalls (operation 12) the agent on the task's devices from the
 * server. Plain stand-in: pushing software onto other computers over the network is not done by
 * this server, so every device of the task stays as it was and the task is reported failed
 * (taskProps "taskStatusProps", which DCGeneralTaskExecutor records in TaskDetails).
 */
public class AgentDistributor {

    private static final Logger LOGGER = Logger.getLogger("AgentInstallerLogger");

    private final Properties taskProps;

    public AgentDistributor(Properties taskProps) {
        this.taskProps = taskProps;
    }

    public void distributeAgents() {
        Integer operationType = (Integer) taskProps.get("operationType");
        List devices = (List) taskProps.get("devices");
        String action = Integer.valueOf(12).equals(operationType) ? "uninstall" : "install";
        LOGGER.log(Level.WARNING, "Task {0}: the agent cannot be pushed to devices {1} ({2}) from this server", new Object[]{taskProps.get("taskId"), devices, action});
        Properties status = new Properties();
        status.put("STATUS", "FAILED");
        status.put("COMPLETIONTIME", System.currentTimeMillis());
        status.put("REMARKS", "Remote agent " + action + " is not available on this server");
        taskProps.put("taskStatusProps", status);
    }
}
