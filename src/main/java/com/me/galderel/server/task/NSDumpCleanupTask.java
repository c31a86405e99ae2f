/*
 * Scheduled cleanup that deletes the NSDump-old folder under the server's logs directory when the
 * SoMParams table holds rows whose PARAM_NAME is NSDump-old, then removes those rows from the
 * table. A cache flag marks a run in progress, so a second run that sees the flag returns at once.
 * The running task clears the flag in a finally block whichever way its work ends.
 */
package com.me.galderel.server.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.FileOperationsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NSDumpCleanupTask implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger(NSDumpCleanupTask.class.getName());

    @Override
    public void executeTask(Properties props) {
        // A null value means the flag was never set, which counts as not running.
        Boolean inProgressStatus = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache("IS_NSDUMP_CLEANUP_IN_PROGRESS", 2);
        if (inProgressStatus != null && inProgressStatus) {
            logger.log(Level.SEVERE, "NS Dump Cleanup Task already running.");
            // Returning here, before the try, leaves untouched the flag owned by the run already
            // in progress.
            return;
        }
        ApiFactoryProvider.getCacheAccessAPI().putCache("IS_NSDUMP_CLEANUP_IN_PROGRESS", Boolean.TRUE, 2);
        try {
            String paramName = "NSDump-old";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SoMParams"));
            selectQuery.addSelectColumn(new Column("SoMParams", "*"));
            selectQuery.setCriteria(new Criteria(new Column("SoMParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            DataObject dumpLogDO = SyMUtil.getPersistence().get(selectQuery);
            if (dumpLogDO != null && !dumpLogDO.isEmpty()) {
                for (Iterator iterator = dumpLogDO.getRows("SoMParams"); iterator.hasNext(); ) {
                    Row folderRow = (Row) iterator.next();
                    // The path is the same for every row and is built from the server.home system
                    // property.
                    String folderName = System.getProperty("server.home") + File.separator + "logs" + File.separator + paramName;
                    try {
                        File dumpLogFolder = new File(folderName);
                        // A row whose folder is already gone is kept, so the next run sees it
                        // again.
                        if (dumpLogFolder.exists()) {
                            FileOperationsUtil.getInstance().deleteFileOrFolder(dumpLogFolder);
                            // The row is removed only from the DataObject here; the update after
                            // the loop writes all the removals together.
                            dumpLogDO.deleteRow(folderRow);
                            logger.log(Level.INFO, "Dump Log Folder Deleted Path = " + folderName);
                        }
                    } catch (Exception ex) {
                        // A failure on one row is logged, the row is kept, and the loop moves on.
                        logger.log(Level.WARNING, "Exception in deleting folder contents = " + folderName, ex);
                    }
                }
                SyMUtil.getPersistence().update(dumpLogDO);
            }
        } catch (Exception ex) {
            // A failure in the query or the final update ends the run here, and no row removals
            // are saved.
            logger.log(Level.WARNING, "Exception in deleting dump log folder", ex);
        } finally {
            ApiFactoryProvider.getCacheAccessAPI().putCache("IS_NSDUMP_CLEANUP_IN_PROGRESS", Boolean.FALSE, 2);
        }
    }
}
