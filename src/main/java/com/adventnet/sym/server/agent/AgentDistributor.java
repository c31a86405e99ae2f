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
        reportNotPushed(taskProps, "agent", 12);
    }

    /**
     * Marks the task failed for the software (agent, distribution server) that this server cannot push:
     * taskStatusProps with STATUS FAILED and a remark naming the install or, for uninstallOperation, the
     * uninstall.
     */
    public static void reportNotPushed(Properties taskProps, String software, int uninstallOperation) {
        Integer operationType = (Integer) taskProps.get("operationType");
        List devices = (List) taskProps.get("devices");
        String action = Integer.valueOf(uninstallOperation).equals(operationType) ? "uninstall" : "install";
        LOGGER.log(Level.WARNING, "Task {0}: the {3} cannot be pushed to {1} ({2}) from this server", new Object[]{taskProps.get("taskId"), devices, action, software});
        Properties status = new Properties();
        status.put("STATUS", "FAILED");
        status.put("COMPLETIONTIME", System.currentTimeMillis());
        status.put("REMARKS", "Remote " + software + " " + action + " is not available on this server");
        taskProps.put("taskStatusProps", status);
    }
}
