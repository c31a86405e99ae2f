/*
 * Starts the whole server, sets two update parameters, and schedules FWOnpremiseGlobalTask to run
 * once under a unique name. It waits until the scheduler reports no next run time. The task is
 * then expected to have counted FLASH_MSG_SHOW_AFTER down from 1 to 0 and set STOP_FLASH_MESSAGE
 * to false.
 */
package com.me.ems.onpremise.admin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.onpremise.server.util.UpdatesParamUtil;
import com.me.server.start.ServerStart;
import java.io.File;
import java.util.HashMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The on-premise daily global task, run through the server's scheduler. */
class FWOnpremiseGlobalTaskTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The run gets through its steps to the flash message's daily count down, which lets a waiting message show. */
    @Test
    void dailyRunCountsDownTheFlashMessageWait() throws Exception {
        // Starting at 1, one daily count down reaches "0", the value checked at the end.
        UpdatesParamUtil.updateUpdParams("FLASH_MSG_SHOW_AFTER", "1");
        UpdatesParamUtil.updateUpdParams("STOP_FLASH_MESSAGE", "true");
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        // The nanoTime suffix keeps the scheduler and task names unique across runs.
        String name = "FWOnpremiseGlobalTask" + System.nanoTime();
        HashMap<String, Object> props = new HashMap<>();
        props.put("schedulerName", name);
        props.put("taskName", name);
        props.put("className", "com.me.ems.onpremise.admin.task.FWOnpremiseGlobalTask");
        props.put("schType", "Once");
        scheduler.createScheduler(props);
        // A null next execution time is taken as the run being done; polling stops after 600 waits
        // of 100 ms, 60 seconds in all.
        for (int i = 0; i < 600 && scheduler.getNextExecutionTimeForSchedule(name) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(scheduler.getNextExecutionTimeForSchedule(name), "the task has not run");
        scheduler.removeScheduler(name);
        assertEquals("0", UpdatesParamUtil.getUpdParameter("FLASH_MSG_SHOW_AFTER"));
        assertEquals("false", UpdatesParamUtil.getUpdParameter("STOP_FLASH_MESSAGE"));
    }
}
