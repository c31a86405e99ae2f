package com.me.devicemanagement.framework.server.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's tasks (TaskDetails: name, type, owner, status and times, one row a task) and the customers each task
 * is for (TaskToCustomerRel).
 */
public class DeviceMgmtTaskUtil {

    protected static Logger logger = Logger.getLogger(DeviceMgmtTaskUtil.class.getName());

    private static DeviceMgmtTaskUtil deviceMgmtTaskUtil = null;

    public static synchronized DeviceMgmtTaskUtil getInstance() {
        if (deviceMgmtTaskUtil == null) {
            deviceMgmtTaskUtil = new DeviceMgmtTaskUtil();
        }
        return deviceMgmtTaskUtil;
    }

    private static Criteria taskCriteria(String tableName, Long taskID) {
        return new Criteria(Column.getColumn(tableName, "TASK_ID"), taskID, QueryConstants.EQUAL);
    }

    /** The task's TaskDetails row, in a DataObject that is empty when there is no such task. */
    public DataObject getTaskDetailsDO(Long taskID) throws DataAccessException {
        return SyMUtil.getPersistence().get("TaskDetails", taskCriteria("TaskDetails", taskID));
    }

    /**
     * Adds a task and gives back its row, with the TASK_ID it got: TASKNAME from "taskName" (else the operation
     * type's number), TYPE from "operationType", OWNER from "userName", DESCRIPTION from "description", COUNTER
     * from "COUNTER" and STATUS from "STATUS" (else YETTOSTART), created now.
     */
    public DataObject createTaskDetailsDO(Properties props) throws DataAccessException {
        Object operationType = props.get("operationType");
        Row row = new Row("TaskDetails");
        Object taskName = props.get("taskName");
        row.set("TASKNAME", taskName != null ? taskName.toString() : String.valueOf(operationType));
        if (operationType != null) {
            row.set("TYPE", Integer.valueOf(operationType.toString()));
        }
        row.set("OWNER", props.get("userName"));
        row.set("DESCRIPTION", props.get("description"));
        if (props.get("COUNTER") != null) {
            row.set("COUNTER", Integer.valueOf(props.get("COUNTER").toString()));
        }
        row.set("STATUS", props.getProperty("STATUS", "YETTOSTART"));
        long now = System.currentTimeMillis();
        row.set("CREATIONTIME", now);
        row.set("MODIFIEDTIME", now);
        DataObject dobj = SyMUtil.getPersistence().constructDataObject();
        dobj.addRow(row);
        return SyMUtil.getPersistence().add(dobj);
    }

    /** Maps the task ("taskId") to each customer in "custIds". */
    public void createTaskToCustDO(Properties props) throws DataAccessException {
        Long taskID = (Long) props.get("taskId");
        Collection custIDs = (Collection) props.get("custIds");
        if (taskID == null || custIDs == null || custIDs.isEmpty()) {
            return;
        }
        DataObject dobj = SyMUtil.getPersistence().constructDataObject();
        for (Object custID : custIDs) {
            Row row = new Row("TaskToCustomerRel");
            row.set("TASK_ID", taskID);
            row.set("CUSTOMER_ID", custID);
            dobj.addRow(row);
        }
        SyMUtil.getPersistence().add(dobj);
    }

    /**
     * Sets the task's columns given by name (STATUS, STARTTIME, COMPLETIONTIME, REMARKS ...) and its MODIFIEDTIME;
     * nothing for a task there is none of.
     */
    public void updateTaskDetails(Long taskID, Properties props) throws DataAccessException {
        DataObject dobj = getTaskDetailsDO(taskID);
        if (dobj.isEmpty()) {
            logger.log(Level.WARNING, "No task {0} to update", taskID);
            return;
        }
        Row row = dobj.getFirstRow("TaskDetails");
        for (Object column : props.keySet()) {
            row.set(column.toString(), props.get(column));
        }
        row.set("MODIFIEDTIME", System.currentTimeMillis());
        dobj.updateRow(row);
        SyMUtil.getPersistence().update(dobj);
    }

    private Object getTaskValue(Long taskID, String column) {
        try {
            DataObject dobj = getTaskDetailsDO(taskID);
            return dobj.isEmpty() ? null : dobj.getFirstValue("TaskDetails", column);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read task " + taskID, ex);
            return null;
        }
    }

    public String getTaskNamefromTaskID(Long taskID) {
        return (String) getTaskValue(taskID, "TASKNAME");
    }

    /** The user who owns the task (its OWNER, a login name); null when it has none. */
    public Long getUserIDFromTaskID(Long taskID) {
        String owner = (String) getTaskValue(taskID, "OWNER");
        return owner == null ? null : DMUserHandler.getUserID(owner);
    }

    /** The first customer the task is for; null when it is mapped to none. */
    public Long getCustomerIDFromTaskID(Long taskID) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("TaskToCustomerRel", taskCriteria("TaskToCustomerRel", taskID));
            return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("TaskToCustomerRel", "CUSTOMER_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read the customer of task " + taskID, ex);
            return null;
        }
    }

    /**
     * The task as properties: taskId, taskName, type, userName (its owner), status, description, remarks; empty
     * when there is no such task.
     */
    public Properties getTaskProperties(Long taskID) {
        Properties props = new Properties();
        try {
            DataObject dobj = getTaskDetailsDO(taskID);
            if (dobj.isEmpty()) {
                return props;
            }
            Row row = dobj.getFirstRow("TaskDetails");
            String[][] names = {{"TASK_ID", "taskId"}, {"TASKNAME", "taskName"}, {"TYPE", "type"}, {"OWNER", "userName"},
                    {"STATUS", "status"}, {"DESCRIPTION", "description"}, {"REMARKS", "remarks"}};
            for (String[] name : names) {
                Object value = row.get(name[0]);
                if (value != null) {
                    props.put(name[1], value);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read task " + taskID, ex);
        }
        return props;
    }

    /**
     * The task a schedule runs (see the scheduler's getTaskIDForSchedule): its TaskDetails row with its
     * TaskToCustomerRel and TaskToUserRel rows; empty when the schedule has no task.
     */
    public DataObject getSchTaskDetailsDO(Long schedulerClassID) throws DataAccessException {
        Long taskID = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassID);
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskDetails"));
        query.addJoin(new Join("TaskDetails", "TaskToCustomerRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("TaskDetails", "TaskToUserRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        query.addSelectColumn(Column.getColumn("TaskToCustomerRel", "*"));
        query.addSelectColumn(Column.getColumn("TaskToUserRel", "*"));
        query.setCriteria(taskCriteria("TaskDetails", taskID));
        return SyMUtil.getPersistence().get(query);
    }

    /** The task's TaskDetails row with its TaskToCustomerRel rows; empty when there is no such task. */
    public DataObject getTaskDetailsRelDO(Long taskID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskDetails"));
        query.addJoin(new Join("TaskDetails", "TaskToCustomerRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        query.addSelectColumn(Column.getColumn("TaskToCustomerRel", "*"));
        query.setCriteria(taskCriteria("TaskDetails", taskID));
        return SyMUtil.getPersistence().get(query);
    }

    /** Names of the task operations patch tasks run (PatchTaskExecutor's operation types). */
    private static final java.util.Map<Integer, String> OPERATION_NAMES = new java.util.HashMap<>();
    static {
        OPERATION_NAMES.put(3, "Patch Download");
        OPERATION_NAMES.put(4, "Patch Scan");
        OPERATION_NAMES.put(5, "Patch Database Update");
        OPERATION_NAMES.put(6, "Patch Download and Deployment");
    }

    /** The name of the task operation type (3 download, 4 scan, 5 database update, 6 download and deployment); "Task" for any other. */
    public String getTaskName(int operationType) {
        return OPERATION_NAMES.getOrDefault(operationType, "Task");
    }

    /**
     * Sets the addresses the task mails its outcome to (TaskDetails.EMAIL); null or empty clears
     * them. A task that does not exist is left alone (logged).
     */
    public void addOrUpdateTaskEmailAddr(Long taskID, String emailAddress) throws DataAccessException {
        DataObject dobj = getTaskDetailsDO(taskID);
        if (dobj.isEmpty()) {
            logger.log(Level.WARNING, "No task {0} to set the mail addresses of", taskID);
            return;
        }
        Row row = dobj.getFirstRow("TaskDetails");
        row.set("EMAIL", emailAddress == null || emailAddress.trim().isEmpty() ? null : emailAddress.trim());
        dobj.updateRow(row);
        SyMUtil.getPersistence().update(dobj);
    }
}
