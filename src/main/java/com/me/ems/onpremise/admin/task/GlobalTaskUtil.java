/*
 * Static helper that checks free disk space for the active database and, for a non-Azure MSSQL
 * database, also checks transaction log size and recovery model. All exceptions are caught and
 * logged, so callers continue regardless of failures here.
 */
package com.me.ems.onpremise.admin.task;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalTaskUtil {
    private static final Logger logger = Logger.getLogger(GlobalTaskUtil.class.getName());

    public static void checkFreeSpaceAvailable() {
        try {
            logger.log(Level.INFO, "checkFreeSpaceAvailable() is going to execute from FWOnpremiseGlobalTask...");
            // The name returned here decides both the disk-space check and whether the MSSQL-only
            // branch runs.
            String activeDB = DBUtil.getActiveDBName();

            // The second argument is passed as Boolean.FALSE on every call from this method.
            SYMClientUtil.checkFreeDiskSpaceAvailableStatus(activeDB, Boolean.FALSE);

            //Checking transaction log size and recovery model for mssql
            if (activeDB.equalsIgnoreCase("mssql") && !SyMUtil.isAzureDB()) {
                // Only reached when the name matches "mssql" case-insensitively and SyMUtil
                // reports that the database is not Azure.
                logger.log(Level.INFO, "Going to Check MSSQL DB Transaction Log Size and recovery model.");
                SYMClientUtil.checkTransactionLogSizeforMSSQL();
            }
        } catch (Exception ex) {
            // Logged with a null message, so only the exception and its stack trace identify the
            // failure.
            logger.log(Level.SEVERE, null, ex);
        }
    }

}
