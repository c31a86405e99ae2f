package com.adventnet.sym.server.admin.task;

import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes out of management the computers that were managed through the service desk (RESOURCES) once the service
 * desk no longer holds them: deleted or disposed there, or beyond its licence. They leave the service desk's list
 * and are marked removed, by the system user.
 */
public class SoMSDPAgentHandlingTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("SDPLogger");

    @Override
    public void executeTask(Properties props) {
        List resources = (List) props.get("RESOURCES");
        if (resources == null || resources.isEmpty()) {
            return;
        }
        Object[] resourceIDs = resources.toArray();
        Long systemUser = DMUserHandler.getDCSystemUserId();
        SoMUtil.getInstance().removeSDPComputers(resourceIDs, systemUser);
        SoMUtil.getInstance().removeComputers(resourceIDs, systemUser);
        LOGGER.log(Level.INFO, "Service desk computers taken out of management: {0}", resources);
    }
}
