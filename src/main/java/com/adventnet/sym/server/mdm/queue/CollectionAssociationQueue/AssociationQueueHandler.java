package com.adventnet.sym.server.mdm.queue.CollectionAssociationQueue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands association work (assigning commands to devices) to the scheduler. The task info names
 * the task ("taskName", a task class of this package), its pool ("poolName") and its time; the
 * data packet is what the task reads.
 */
public class AssociationQueueHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    public static void executeTask(HashMap taskInfoMap, Properties dataPacket) {
        String taskName = String.valueOf(taskInfoMap.get("taskName"));
        String className = AssociationQueueHandler.class.getPackage().getName() + "." + taskName;
        Object poolName = taskInfoMap.get("poolName");
        LOGGER.log(Level.INFO, "Handing association task {0} to the scheduler", taskName);
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, taskInfoMap, dataPacket, poolName == null ? null : poolName.toString());
    }
}
