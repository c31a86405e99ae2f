/*
 * Scheduler entry point for the patch database update: it runs the patch DB sync with the given
 * task properties unless the dbsyncstop force-sync parameter says to stop.
 */
package com.me.uems.patch_mgmt.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateDBTask implements SchedulerExecutionInterface
{
    public static Logger logger = Logger.getLogger("PatchManagementLogger");
    @Override
    public void executeTask(Properties taskProps)
    {
        logger.log(Level.INFO,"*********************Executing Update DB Task***************************");
        // The sync runs only when the parameter value equals "false", ignoring case; any other
        // value skips it, and only the log lines are written.
        if (PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams("dbsyncstop", "false").equalsIgnoreCase("false"))
        {
            PatchDBSyncTask patchDBSyncTask = PatchAPIFactoryProvider.getPatchDBSyncAPI();
            patchDBSyncTask.syncPatchDB(taskProps);
        }
        logger.log(Level.INFO,"*******************Completed execute of UpdateDBTask*****************************");
    }
}
