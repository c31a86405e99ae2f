package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's task helpers: the framework's DeviceMgmtTaskUtil (TaskDetails and its relations)
 * with the look-up of a task by name.
 */
public class TaskUtil extends com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil {

    private static Logger logger = Logger.getLogger(TaskUtil.class.getName());

    private static TaskUtil taskUtil = null;

    public static synchronized TaskUtil getInstance() {
        if (taskUtil == null) {
            taskUtil = new TaskUtil();
        }
        return taskUtil;
    }

    /** The id of the task with the name (TaskDetails.TASKNAME); null when there is none. */
    public Long gettaskID(String taskName) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("TaskDetails",
                    new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), taskName, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstValue("TaskDetails", "TASK_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the task " + taskName, ex);
        }
        return null;
    }
}
