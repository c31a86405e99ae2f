/*
 * Scheduled job that runs the fonts folder migration for every customer in the database, then
 * deletes the migrateMDMFontDataFolder parameter.
 */
package com.me.mdm.files.foldermigration;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDMFontDataFolderMigrationTask implements SchedulerExecutionInterface {
    
    Logger logger = Logger.getLogger("MDMLogger");

    @Override
    public void executeTask(Properties props) {
        try {
            Long[] customers = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            for (Long customerId : customers) {
                new MDMFontDataFolderMigration().migrateFiles(customerId);
            }
            // This line is reached only if no migrateFiles call threw. A failure leaves the
            // parameter in place, and an empty customer list deletes it at once.
            MDMUtil.deleteSyMParameter("migrateMDMFontDataFolder");
        } catch (Exception ex) {
            // Any exception ends the loop early, so the remaining customers are skipped.
            logger.log(Level.WARNING, "Cannot migrate an mdm fonts folders..");
        }
    }
    
}
