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

    private static Long taskID;

    @BeforeAll
    static void applySchema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @AfterAll
    static void removeTask() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("DELETE FROM TaskToCustomerRel WHERE TASK_ID = " + taskID);
            st.execute("DELETE FROM TaskDetails WHERE TASK_ID = " + taskID);
        }
    }

    @Test
    void aTaskIsRecordedMappedAndUpdated() throws Exception {
        DeviceMgmtTaskUtil util = DeviceMgmtTaskUtil.getInstance();
        Properties props = new Properties();
        props.put("operationType", 4);
        props.put("taskName", "devicemgmttaskutiltest-scan");
        props.put("userName", "admin");
        props.put("COUNTER", 3);
        taskID = (Long) util.createTaskDetailsDO(props).getFirstValue("TaskDetails", "TASK_ID");

        props.put("taskId", taskID);
        props.put("custIds", new ArrayList<>(Arrays.asList(7L)));
        util.createTaskToCustDO(props);

        Properties status = new Properties();
        status.put("STATUS", "FAILED");
        status.put("REMARKS", "no network");
        util.updateTaskDetails(taskID, status);

        Properties task = util.getTaskProperties(taskID);
        assertEquals("devicemgmttaskutiltest-scan", util.getTaskNamefromTaskID(taskID));
        assertEquals("admin", task.get("userName"));
        assertEquals("FAILED", task.get("status"));
        assertEquals("no network", task.get("remarks"));
        assertEquals(7L, util.getCustomerIDFromTaskID(taskID));
        assertNull(util.getCustomerIDFromTaskID(-1L));
        assertEquals(0, util.getTaskProperties(-1L).size());
    }
}
