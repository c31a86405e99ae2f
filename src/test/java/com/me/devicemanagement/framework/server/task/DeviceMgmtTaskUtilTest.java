/*
 * Uses DeviceMgmtTaskUtil on the applied schema to create a TaskDetails row, map it to a customer,
 * update its status and read it back by task ID. It also checks that a schedule created with
 * customerID and userID yields task details carrying both. taskID is shared between the first test
 * and the AfterAll cleanup, which deletes the mapping row before the task row. The second test
 * removes its own rows in a finally block.
 */
package com.me.devicemanagement.framework.server.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A task's life as the patch task executors record it: created, mapped to its customers, its status set as it runs.
 */
class DeviceMgmtTaskUtilTest {

    /**
     * Set by the first test and read by removeTask; static because AfterAll methods are static. If
     * it was never set, the deletes compare TASK_ID with null and match no row.
     */
    private static Long taskID;

    @BeforeAll
    static void applySchema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @AfterAll
    static void removeTask() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // The customer mapping row refers to the task, so it is deleted before the TaskDetails
            // row.
            st.execute("DELETE FROM TaskToCustomerRel WHERE TASK_ID = " + taskID);
            st.execute("DELETE FROM TaskDetails WHERE TASK_ID = " + taskID);
        }
    }

    @Test
    void aTaskIsRecordedMappedAndUpdated() throws Exception {
        DeviceMgmtTaskUtil util = DeviceMgmtTaskUtil.getInstance();
        Properties props = new Properties();
        // put, not setProperty, because some values, such as this operation type and COUNTER, are
        // integers rather than strings.
        props.put("operationType", 4);
        props.put("taskName", "devicemgmttaskutiltest-scan");
        props.put("userName", "admin");
        props.put("COUNTER", 3);
        // createTaskDetailsDO returns a data object holding the new row, and the generated TASK_ID
        // is read from it.
        taskID = (Long) util.createTaskDetailsDO(props).getFirstValue("TaskDetails", "TASK_ID");

        // The same Properties, now with taskId and a list of customer IDs, feeds
        // createTaskToCustDO.
        props.put("taskId", taskID);
        props.put("custIds", new ArrayList<>(Arrays.asList(7L)));
        util.createTaskToCustDO(props);

        Properties status = new Properties();
        // Updates use upper-case keys, while getTaskProperties returns them in lower camel case,
        // such as status and remarks.
        status.put("STATUS", "FAILED");
        status.put("REMARKS", "no network");
        util.updateTaskDetails(taskID, status);

        Properties task = util.getTaskProperties(taskID);
        assertEquals("devicemgmttaskutiltest-scan", util.getTaskNamefromTaskID(taskID));
        assertEquals("admin", task.get("userName"));
        assertEquals("FAILED", task.get("status"));
        assertEquals("no network", task.get("remarks"));
        assertEquals(7L, util.getCustomerIDFromTaskID(taskID));
        // An unknown task ID gives null for the customer and an empty Properties, not an
        // exception.
        assertNull(util.getCustomerIDFromTaskID(-1L));
        assertEquals(0, util.getTaskProperties(-1L).size());
    }

    @Test
    void aScheduledTaskKeepsTheCustomerAndUserItWasScheduledFor() throws Exception {
        com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface scheduler = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSchedulerAPI();
        // The nanoTime suffix keeps the name unique, so a schedule left over from an earlier run
        // cannot clash.
        String name = "DeviceMgmtTaskUtilTestSchedule" + System.nanoTime();
        java.util.HashMap<String, Object> props = new java.util.HashMap<>();
        props.put("schedulerName", name);
        props.put("taskName", name);
        // className names this test class; the test only reads the stored details and removes the
        // schedule, without waiting for a run.
        props.put("className", "com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtilTest");
        props.put("schType", "Daily");
        props.put("time", "02:00:00");
        props.put("customerID", 7L);
        props.put("userID", 5L);
        Long scheduledTaskID = scheduler.createScheduler(props);
        try {
            // Task details are found by the schedule's class ID, and the returned data object
            // holds the TaskToCustomerRel and TaskToUserRel rows.
            com.adventnet.persistence.DataObject task = DeviceMgmtTaskUtil.getInstance().getSchTaskDetailsDO(scheduler.getSchedulerClassID(name));
            assertEquals(7L, task.getFirstValue("TaskToCustomerRel", "CUSTOMER_ID"));
            assertEquals(5L, task.getFirstValue("TaskToUserRel", "USER_ID"));
        } finally {
            // After removal, the task rows are deleted using the task ID that createScheduler
            // returned, relation rows before TaskDetails.
            scheduler.removeScheduler(name);
            try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
                st.execute("DELETE FROM TaskToCustomerRel WHERE TASK_ID = " + scheduledTaskID);
                st.execute("DELETE FROM TaskToUserRel WHERE TASK_ID = " + scheduledTaskID);
                st.execute("DELETE FROM TaskDetails WHERE TASK_ID = " + scheduledTaskID);
            }
        }
    }
}
