/*
 * Runs FWOnpremiseGlobalTask's hprof file cleanup as a single maintenance task and records the
 * outcome. It inherits preChecks, which always returns true, and replaces the parent's parallel
 * dispatch with this one cleanup.
 */
package com.me.dcop.maintenance.task;

import com.me.dcop.maintenance.metrack.MaintenanceMETrackData;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackDataHandler;
import com.me.ems.onpremise.admin.task.FWOnpremiseGlobalTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FileCleanupTask extends MultiThreadedMaintenanceTask {
    public static Logger logger = Logger.getLogger(FileCleanupTask.class.getName());

    /**
     * The failure reason recorded for this class is "-" after a clean run and the exception
     * message otherwise. The recording step has its own try, so a tracking error is only logged.
     */
    @Override
    public void processTask() {
        MaintenanceMETrackData maintenanceMETrackData=MaintenanceMETrackDataHandler.getMaintenanceMETrackData();
        String taskFailureReason = "-";
        try{
            logger.info("File clean up will take place here .");
            FWOnpremiseGlobalTask cleanUpTask = new FWOnpremiseGlobalTask();
            cleanUpTask.cleanupHprofFiles();
        }catch(Exception e){
            taskFailureReason=e.getMessage();
            logger.log(Level.WARNING,"Exception in FileCleanupTask",e);
        }finally{
            try{
                maintenanceMETrackData.addTaskFailureReason(FileCleanupTask.class.getSimpleName(), taskFailureReason);
            }catch (Exception e){
                logger.log(Level.WARNING,"Exception in adding maintenanceMETrackData",e);
            }
        }
    }
}
