package com.adventnet.sym.server.agent;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes the agents of a customer's computers. The server cannot reach the computers itself: it
 * tells the customer's agents through the customer meta data they fetch (parameter
 * UninstallAgent, with the time of the request and the user who asked), and each agent removes
 * itself when it reads it.
 */
public class AgentUninstaller {

    private static Logger logger = Logger.getLogger("AgentUninstallLogger");

    private static AgentUninstaller agentUninstaller = null;

    public static synchronized AgentUninstaller getInstance() {
        if (agentUninstaller == null) {
            agentUninstaller = new AgentUninstaller();
        }
        return agentUninstaller;
    }

    public void unInstallAgentsUnderCustomer(Long customerId, Long userId) throws SyMException {
        DCMetaDataUtil.getInstance().addOrUpdateCustomerMetaDataParam("UninstallAgent", System.currentTimeMillis() + ":" + userId, customerId);
        DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
        logger.log(Level.INFO, "Agents of customer {0} asked to uninstall by user {1}", new Object[]{customerId, userId});
    }
}
