/*
 * Starts a patch database update in the background: a task-details record is created first, and
 * its id travels with the operation type and system user name to the patch task executor.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.util.Properties;

public class ScheduledPPMDBUpdateTask implements SchedulerExecutionInterface {

    @Override
    public void executeTask(Properties taskProps) {
        updateDB();
    }

    private void updateDB() {
        try {
            Properties properties = new Properties();
            properties.put("operationType", new Integer(5));//Patch Db Update
            properties.put("userName", "DC-SYSTEM-USER");

            // The task row is created before the executor is called so its TASK_ID can be put into
            // the same Properties the executor receives.
            DataObject taskDetailsDO = TaskUtil.getInstance().createTaskDetailsDO(properties);
            Row taskRow = taskDetailsDO.getRow("TaskDetails");
            Long taskID = (Long) taskRow.get("TASK_ID");
            properties.put("taskId", taskID);

            PatchGeneralTaskExecutor taskScheduler = new PatchGeneralTaskExecutor();
            taskScheduler.executeAsync(properties);
        } catch (Exception e) {
            // Any failure goes to standard error rather than a logger, and executeTask still
            // returns normally.
            e.printStackTrace();
        }
    }

}
