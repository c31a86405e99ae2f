/*
 * Runs the scheduled HP warranty scan task once through the server's scheduler and checks how the
 * HP_JOB_ID inventory parameter changes. The server must be started before the task class is
 * loaded and run, and the parameter is cleared again before the server stops.
 */
package com.me.server.start;

import static com.me.server.start.ScheduledJobsTest.runOnce;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.server.inventory.InvDBUtil;

/** The scheduled HP warranty task, run through the server's scheduler; HP's job service is a stand-in that gives no job and no status. */
class InvHPWarrantyTaskTest {

    private static final String TASK_NAME = "com.adventnet.sym.server.inventory.InvHPWarrantyScanTaskScheduler";
    /**
     * Loaded by name in start(), only after the server has started.
     */
    private static Class<?> TASK;
    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // The task class is resolved from its name here, once the server is running.
        TASK = Class.forName(TASK_NAME);
    }

    @AfterAll
    static void stop() {
        // Cleared before stopping, while the server is still up.
        InvDBUtil.deleteInvParameter("HP_JOB_ID");
        server.stop();
    }

    @Test
    void aPendingJobWhoseStatusIsUnknownStaysPendingAndNoJobIsLeftWithoutOne() throws Exception {
        String job = "job-" + System.nanoTime();
        InvDBUtil.updateInvParameter("HP_JOB_ID", job);
        // With a pending job id whose status is unknown, the task leaves the parameter unchanged.
        runOnce(TASK);
        assertEquals(job, InvDBUtil.getInvParameter("HP_JOB_ID"));

        InvDBUtil.deleteInvParameter("HP_JOB_ID");
        // With no job id stored, the run must leave the parameter empty.
        runOnce(TASK);
        assertNull(InvDBUtil.getInvParameter("HP_JOB_ID"));
    }
}
