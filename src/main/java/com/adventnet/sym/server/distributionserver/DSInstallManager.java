package com.adventnet.sym.server.distributionserver;

import com.adventnet.sym.server.agent.AgentDistributor;

import java.util.Properties;

/**
 * Installs (operation 21) or uninstalls (operation 22) the distribution server on the task's
 * computers from the server. Plain stand-in: pushing software onto other computers over the
 * network is not done by this server, so the computers stay as they were and the task is reported
 * failed (taskProps "taskStatusProps", which DCGeneralTaskExecutor records in TaskDetails).
 */
public class DSInstallManager {

    private final Properties taskProps;

    public DSInstallManager(Properties taskProps) {
        this.taskProps = taskProps;
    }

    public void startDSInstallation() {
        AgentDistributor.reportNotPushed(taskProps, "distribution server", 22);
    }
}
