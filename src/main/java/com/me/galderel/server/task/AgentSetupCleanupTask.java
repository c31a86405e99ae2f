/*
 * Deletes old agent setup files from the agent setup temp folder on a scheduled run. It resolves
 * the folder, lists its entries, and removes each one whose name starts with "agentSetup_" and
 * that was last modified more than a day ago. Any exception ends the whole run with a warning, so
 * a failure on one entry leaves the remaining entries in place.
 */
package com.me.galderel.server.task;

import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.FileOperationsUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentSetupCleanupTask implements SchedulerExecutionInterface {
    private Logger logger;
    
    public AgentSetupCleanupTask() {
        this.logger = Logger.getLogger("SoMLogger");
    }
    
    @Override
    public void executeTask(final Properties props) {
        try {
            final String dir = SoMUtil.getInstance().getAgentSetupTempFolder();
            this.logger.log(Level.INFO, "Started to cleanup agent setup old files from " + dir);
            if (ApiFactory.getFileAccessAPI().isFileExists(dir)) {
                final File fileName = new File(dir);
                final File[] fileLists = fileName.listFiles();
                // 86400000 ms is 24 hours. A file is deleted only if it was modified strictly
                // before now minus that, so a file exactly 24 hours old is kept.
                final long eligibleForDeletion = System.currentTimeMillis() - 86400000L;
                for (final File zipFile : fileLists) {
                    // The exists() check skips an entry that disappeared between the listing and
                    // this check.
                    if (zipFile.getName().startsWith("agentSetup_") && zipFile.exists() && zipFile.lastModified() < eligibleForDeletion) {
                        this.logger.log(Level.FINE, "Going to delete : " + zipFile.toString());
                        FileOperationsUtil.getInstance().deleteFileOrFolder(zipFile);
                    }
                }
            }
            this.logger.log(Level.INFO, "End of cleanup agent setup old files");
        }
        catch (Exception e) {
            this.logger.log(Level.WARNING, " -> Exception while deleting old agent zip file in Temp folder : ", e);
        }
    }
}
