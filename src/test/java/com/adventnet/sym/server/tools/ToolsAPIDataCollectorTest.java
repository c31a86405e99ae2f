/*
 * Tests of ToolsAPIDataCollector's scheduled Wake-on-LAN and shutdown operations. Tasks are
 * created through the scheduler API, and users are created through TestUsers with tool roles. task
 * creates a daily schedule of a given operation type and owner, and shutdownTask adds the shutdown
 * details row for such a task. request builds the APIRequest parameters from a user's login id and
 * name plus extra key/value pairs. The tests check which tasks a technician may delete or read,
 * and that an administrator may run another user's task.
 */
package com.adventnet.sym.server.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tools API's scheduled Wake-on-LAN and shutdown tasks, as technicians and administrators call it. */
class ToolsAPIDataCollectorTest {

    @BeforeAll
    static void applySchema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    /** A daily task of the operation type (101 Wake-on-LAN, 103 shutdown) owned by the user, as the API creates it. */
    private static long task(String name, String type, String owner) throws Exception {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        JSONObject daily = new JSONObject().put("scheduleType", "Daily").put("dailyTime", "23:59");
        // The schedule name gets a timestamp suffix, while the task name stays as given. The owner
        // is passed through, and the returned id identifies the new task.
        return scheduler.createScheduleFromJson(daily, type, name + "_" + System.currentTimeMillis(), name, "PatchManagement", "DCTest",
                ToolsCommonUtil.class.getName(), null, null, owner, null, null);
    }

    /** A shutdown task (operation 2, shutdown, normal mode) owned by the user. */
    private static long shutdownTask(Connection c, String name, String owner) throws Exception {
        long id = task(name, "103", owner);
        // The new task's id is bound as the first column, and the remaining column values are
        // fixed.
        TestUsers.update(c, "INSERT INTO RemoteShutdownTaskDetails VALUES (?, 2, 1, 5, 'Shutting down', 'Shutdown', false, false, 0, 0, false, 1)", id);
        return id;
    }

    private static APIRequest request(TestUsers.User user, Object... keysAndValues) {
        HashMap parameters = new HashMap();
        parameters.put("loginid", user.loginId());
        parameters.put("username", user.name());
        // The arguments are read in key/value pairs. An odd count would make keysAndValues[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        APIRequest request = new APIRequest();
        request.setParameterList(parameters);
        return request;
    }

    @Test
    void technicianDeletesOnlyTheirOwnWakeOnLanTasks() throws Exception {
        String name = "woldel" + System.nanoTime();
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.User tech = TestUsers.add(c, name, "s3cret", null, "Tools_Write");
            // There are three candidates: the technician's own Wake-on-LAN task, another user's
            // Wake-on-LAN task, and the technician's own task of shutdown type 103.
            long own = task(name + "own", "101", name);
            long others = task(name + "others", "101", "someone-else");
            long notWakeOn = task(name + "shutdown", "103", name);
            ToolsAPIDataCollector collector = new ToolsAPIDataCollector();

            // The other user's task and the task of the wrong type must both be refused, and their
            // schedules must still exist afterwards.
            assertEquals("Deletion Failed", collector.deleteWakeOnLANTask(request(tech, "task_ids", String.valueOf(others))).get("status"));
            assertEquals("Deletion Failed", collector.deleteWakeOnLANTask(request(tech, "task_ids", String.valueOf(notWakeOn))).get("status"));
            assertNotNull(scheduler.getScheduleNameForTask(others));
            assertNotNull(scheduler.getScheduleNameForTask(notWakeOn));

            // Only the technician's own Wake-on-LAN task is deleted, and its schedule is then
            // gone.
            assertEquals("Deletion Success", collector.deleteWakeOnLANTask(request(tech, "task_ids", String.valueOf(own))).get("status"));
            assertNull(scheduler.getScheduleNameForTask(own));
        } finally {
            // The own task was already deleted by the test, so only the other two schedules are
            // removed here.
            scheduler.removeScheduler(name + "others");
            scheduler.removeScheduler(name + "shutdown");
        }
    }

    @Test
    void technicianReadsTheSummaryOfTheirOwnShutdownTask() throws Exception {
        String name = "rssum" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.User tech = TestUsers.add(c, name, "s3cret", null, "Tools_Write");
            long id = shutdownTask(c, name, name);
            long others = shutdownTask(c, name + "others", "someone-else");
            // task_id is passed as a long, not a string.
            JSONObject summary = new ToolsAPIDataCollector().toolsTaskDetailsOperation(request(tech, "task_operation", "task_summary",
                    "task_module", "Shutdown", "task_id", id));
            // Asking by the technician's own id yields exactly one summary entry.
            assertEquals(1, summary.getJSONArray("TASK_SUMMARY").length(), summary.toString());
            // naming their own task does not show the task of another id given beside it
            String ownName = (String) RemoteShutdownUtil.getInstance().getScheduledTaskDetails(id).get("taskName");
            summary = new ToolsAPIDataCollector().toolsTaskDetailsOperation(request(tech, "task_operation", "task_summary",
                    "task_module", "Shutdown", "task_name", ownName, "task_id", others));
            // The first entry's first key must be the technician's own task name, not the other
            // user's task given as task_id.
            assertEquals(ownName, summary.getJSONArray("TASK_SUMMARY").getJSONObject(0).keys().next(), summary.toString());
        } finally {
            ApiFactoryProvider.getSchedulerAPI().removeScheduler(name);
            ApiFactoryProvider.getSchedulerAPI().removeScheduler(name + "others");
        }
    }

    @Test
    void administratorRunsAScheduledShutdownTaskNow() throws Exception {
        String name = "rsnow" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The added Tools_Admin role is what separates this user from the technicians above.
            // The task belongs to a different owner.
            TestUsers.User admin = TestUsers.add(c, name, "s3cret", null, "Tools_Write", "Tools_Admin");
            long id = shutdownTask(c, name, "someone-else");
            JSONObject result = new ToolsAPIDataCollector().executeNowShutdownTask(request(admin, "task_ids", String.valueOf(id)));
            // optString returns an empty string when status is missing, and the message shows the
            // whole result.
            assertEquals("success", result.optString("status"), result.toString());
        } finally {
            ApiFactoryProvider.getSchedulerAPI().removeScheduler(name);
        }
    }
}
