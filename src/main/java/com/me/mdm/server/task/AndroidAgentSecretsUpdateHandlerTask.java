/*
 * Scheduled task that creates a new AndroidAgentSecretsHandler on each run and asks it to update
 * the Android agent secrets.
 */
package com.me.mdm.server.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.onpremise.server.android.agent.AndroidAgentSecretsHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AndroidAgentSecretsUpdateHandlerTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    @Override
    public void executeTask(Properties props) {
        try {
            final AndroidAgentSecretsHandler androidAgentSecretsHandler = new AndroidAgentSecretsHandler();
            androidAgentSecretsHandler.updateAndroidAgentSecrets();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in running AndroidAgentSecretsUpdateHandlerTask ", e);
        }
    }

}
