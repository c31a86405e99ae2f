/*
 * Scheduler entry point that, on each run, starts the client data folder migration's profile copy
 * and ignores the passed properties.
 */
package com.me.mdm.files.foldermigration;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;

public class ClientDataFolderMigrationTask implements SchedulerExecutionInterface{
    @Override
    public void executeTask(Properties props) {
        new ClientDataFolderMigration().copyProfileTask();
    }
}
