package com.me.tools.zcutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's start schedules the usage-tracking collection once; a run keeps its data here and sends nothing. */
class METrackTest {

    @BeforeAll
    static void schema() throws Exception {
        com.me.server.start.ServerStart.applySchema(new File("home"));
    }

    @Test
    void startSchedulesTheCollectionOnceAndARunRecordsItsTime() {
        METrack.ZCScheduler();
        Long taskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(METrack.SCHEDULER_NAME);
        assertNotNull(taskId);
        METrack.ZCScheduler();
        assertEquals(taskId, ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(METrack.SCHEDULER_NAME));

        long before = System.currentTimeMillis();
        new METrack().executeTask(new Properties());
        String collected = METrackerUtil.getMETrackParams(METrack.LAST_COLLECTED_PARAM).getProperty(METrack.LAST_COLLECTED_PARAM);
        assertTrue(Long.parseLong(collected) >= before);
    }
}
