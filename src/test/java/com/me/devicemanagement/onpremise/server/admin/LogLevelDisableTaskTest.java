/*
 * Turns debug logging on, stores a scheduled disable time, and runs LogLevelDisableTask twice.
 * With a different schedulerTime the task must leave DEBUG alone. With the stored one it must
 * restore NORMAL and delete the stored time. The test needs the schema under ./home, and it
 * restores the root logger's level and removes the parameter afterwards.
 */
package com.me.devicemanagement.onpremise.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Debug logging is switched off again by the task scheduled for it, and only by that one. */
class LogLevelDisableTaskTest {
    private static Level savedLevel;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        // Saved so that tearDown can restore it after the level switches below.
        savedLevel = Logger.getLogger("").getLevel();
    }

    @AfterAll
    static void tearDown() {
        Logger.getLogger("").setLevel(savedLevel);
        SyMUtil.deleteSyMParameter("DISABLE_DEBUG_TASK_TIME");
    }

    @Test
    void onlyTheScheduledRunResetsDebugLogging() {
        SyMUtil.changeLogLevel("DEBUG");
        assertEquals("DEBUG", SyMUtil.getCurrentLogLevel());
        // One hour ahead (3600000 ms). The task compares this stored value with its schedulerTime
        // property.
        SyMUtil.updateSyMParameter("DISABLE_DEBUG_TASK_TIME", String.valueOf(System.currentTimeMillis() + 3600000L));

        Properties otherRun = new Properties();
        // "1" cannot equal the stored time, so this run counts as a different schedule and changes
        // nothing.
        otherRun.setProperty("schedulerTime", "1");
        new LogLevelDisableTask().executeTask(otherRun);
        assertEquals("DEBUG", SyMUtil.getCurrentLogLevel());

        Properties scheduledRun = new Properties();
        // Passing the stored value makes this the scheduled run.
        scheduledRun.setProperty("schedulerTime", SyMUtil.getSyMParameter("DISABLE_DEBUG_TASK_TIME"));
        new LogLevelDisableTask().executeTask(scheduledRun);
        assertEquals("NORMAL", SyMUtil.getCurrentLogLevel());
        assertNull(SyMUtil.getSyMParameter("DISABLE_DEBUG_TASK_TIME"));
    }
}
