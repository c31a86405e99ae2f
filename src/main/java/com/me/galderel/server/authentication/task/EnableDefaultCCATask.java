/*
 * A scheduled task that sets agent.wo.cca to false, regenerates the web-server configuration files
 * from the updated properties and then reloads the server. The steps must run in this order so the
 * reload picks up the new files. Failures are logged and not rethrown.
 */
package com.me.galderel.server.authentication.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnableDefaultCCATask implements SchedulerExecutionInterface {

    private static final Logger logger = Logger.getLogger("SecurityLogger");

    @Override
    public void executeTask(Properties props) {

        try {
            WebServerUtil.addOrUpdateWebServerProps("agent.wo.cca", "false");
            WebServerUtil.generateWebServerConfFiles();
            NginxServerUtils.reloadNginxServer();
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception in EnableDefaultCCATask", e);
        }

    }
}
