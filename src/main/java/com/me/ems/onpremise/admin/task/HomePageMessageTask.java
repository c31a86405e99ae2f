/*
 * Scheduled task that runs the shared free-space check in GlobalTaskUtil and then a separate MSSQL
 * transaction log size check. For a non-Azure MSSQL database the log size check therefore runs
 * twice per execution: once inside the helper and once here.
 */
package com.me.ems.onpremise.admin.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.server.util.DBUtil;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HomePageMessageTask implements SchedulerExecutionInterface {

    private final Logger logger = Logger.getLogger(HomePageMessageTask.class.getName());

    @Override
    public void executeTask(Properties taskProps) {
        try {
            logger.log(Level.INFO, "FW OP HomePageMessageTask Started...");

            // The helper catches its own exceptions, so a failure inside it does not skip the
            // MSSQL check below.
            GlobalTaskUtil.checkFreeSpaceAvailable();

            // This uses the on-premise DBUtil rather than the framework DBUtil and Azure test that
            // the helper uses.
            if (DBUtil.isMSSQL()) {
                logger.log(Level.INFO, "Going to Check MSSQL DB Transaction Log Size ");
                SYMClientUtil.checkTransactionLogSizeforMSSQL();
            }
            logger.log(Level.INFO, "FW OP HomePageMessageTask Ended...");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in FW OP HomePageMessageTask : ", ex);
        }
    }

}
