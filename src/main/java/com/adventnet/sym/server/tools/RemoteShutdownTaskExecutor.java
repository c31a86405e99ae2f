/*
 * Starts a remote shutdown run by handing the client table to the scheduler for asynchronous
 * execution on the asynchThreadPool. For an on-demand run, it makes sure a TaskDetails row exists
 * for the task name, marks that task RUNNING, and schedules RemoteShutdownTask. Otherwise it
 * schedules ScheduledRemoteShutdownTask under the fixed name DCRemoteShutdown. Any failure is
 * rethrown as SyMException with code 1001.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteShutdownTaskExecutor {

    private static Logger logger = Logger.getLogger("RemoteShutdownLogger");

    /**
     * The constructor is private, so the class is used only through its static method.
     */
    private RemoteShutdownTaskExecutor() {
        logger.log(Level.INFO, "RemoteShutdownTaskEcecutor constructor called");
    }

    /**
     * A null table does nothing. hashClients must hold an onDemand Boolean, because a missing
     * value fails when unboxed and is rethrown as SyMException 1001. The whole table, including
     * the taskName added for on-demand runs, is copied into Properties for the scheduled task.
     */
    public static void executeTaskNow(Hashtable hashClients) throws SyMException {
        try {
            if (hashClients != null) {
                logger.log(Level.FINE, "Hashtable of clients is not null. Values are : {0}", new Object[]{hashClients});
                HashMap taskInfoMap = new HashMap();
                String className = null;
                Boolean onDemand = (Boolean) hashClients.get("onDemand");
                if (onDemand) {
                    // Both values are read through string concatenation, so a missing entry
                    // becomes "null": isAdminUser then parses as false and the name becomes
                    // DCRemoteShutdown_null. Example: isAdminUser false and loginID "42" give
                    // DCRemoteShutdown_42; an admin always shares DCRemoteShutdown.
                    boolean isAdminUser = Boolean.parseBoolean(hashClients.get("isAdminUser") + "");
                    String loginID = hashClients.get("loginID") + "";
                    String taskName = isAdminUser ? "DCRemoteShutdown" : "DCRemoteShutdown_" + loginID;
                    hashClients.put("taskName", taskName);

                    Persistence persistence = SyMUtil.getPersistence();
                    Row taskRow = new Row("TaskDetails");
                    taskRow.set("TASKNAME", taskName);
                    DataObject taskDetailsDO = persistence.get("TaskDetails", taskRow);
                    // The row is created only when no TaskDetails row has this name, so repeated
                    // runs under the same name reuse one task. A new row starts as SUSPENDED and
                    // is switched to RUNNING just below, using the ID looked up by name.
                    if (taskDetailsDO.getRow("TaskDetails") == null) {
                        DataObject taskInputDO = persistence.constructDataObject();
                        Row teskDesRow = new Row("TaskDetails");
                        teskDesRow.set("TYPE", 102);
                        teskDesRow.set("CREATIONTIME", System.currentTimeMillis());
                        teskDesRow.set("STARTTIME", System.currentTimeMillis());
                        teskDesRow.set("STATUS", "SUSPENDED");
                        teskDesRow.set("TASKNAME", taskName);
                        teskDesRow.set("DESCRIPTION", "remoteShutdown user task");
                        taskInputDO.addRow(teskDesRow);
                        persistence.add(taskInputDO);
                    }
                    taskInfoMap.put("taskName", taskName);
                    Long taskID = TaskUtil.getInstance().gettaskID(taskName);
                    ToolsCommonUtil.getInstance().updateTaskStatus(taskID, "RUNNING");
                    className = "com.adventnet.sym.server.tools.task.RemoteShutdownTask";
                } else {
                    taskInfoMap.put("taskName", "DCRemoteShutdown");
                    className = "com.adventnet.sym.server.tools.task.ScheduledRemoteShutdownTask";
                }
                // schedulerTime is the submission time, and both branches set it.
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                logger.log(Level.INFO, "Task Info which is passed to Scheduler.executeAsynchronously(): {0}", new Object[]{taskInfoMap});
                Properties props = new Properties();
                props.putAll(hashClients);
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, taskInfoMap, props, "asynchThreadPool");
            }
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }
}
