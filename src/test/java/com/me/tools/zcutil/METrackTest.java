/*
 * Checks METrack's scheduling, its task with tracking turned off, and an upload without an
 * address, after the schema is applied once. A setting changed by a test is put back before that
 * test asserts.
 */
package com.me.tools.zcutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.io.File;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The usage-tracking collection is scheduled once; a run with tracking turned off collects nothing, and without a
 * service address nothing is sent (the daily run's upload: MEDCTrackerImplTest).
 */
class METrackTest {

    @BeforeAll
    static void schema() throws Exception {
        com.me.server.start.ServerStart.applySchema(new File("home"));
    }

    /**
     * Reads one METrack parameter; a missing value counts as 0.
     */
    private static long param(String name) {
        String value = METrackerUtil.getMETrackParams(name).getProperty(name);
        return value == null ? 0L : Long.parseLong(value);
    }

    @Test
    void startSchedulesTheCollectionOnce() {
        // The second ZCScheduler call must leave the task id unchanged, so repeating it does not
        // add a second schedule.
        METrack.ZCScheduler();
        Long taskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(METrack.SCHEDULER_NAME);
        assertNotNull(taskId);
        METrack.ZCScheduler();
        assertEquals(taskId, ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(METrack.SCHEDULER_NAME));
    }

    @Test
    void aRunWithTrackingTurnedOffCollectsNothing() {
        // Recorded before the run; an unchanged value afterwards shows that nothing was collected.
        long collected = param("METrackLastCollectedTime");
        // Kept so the setting can be restored, or deleted when it did not exist before.
        String saved = SyMUtil.getSyMParameter("ME_TRACK_SETTINGS");
        SyMUtil.updateSyMParameter("ME_TRACK_SETTINGS", "false");
        try {
            new METrack().executeTask(new Properties());
        } finally {
            if (saved == null) {
                SyMUtil.deleteSyMParameter("ME_TRACK_SETTINGS");
            } else {
                SyMUtil.updateSyMParameter("ME_TRACK_SETTINGS", saved);
            }
        }
        assertEquals(collected, param("METrackLastCollectedTime"));
    }

    @Test
    void withoutAnAddressNothingIsSent() {
        // The empty Properties carry no address and the payload holds an empty forms object; null
        // is expected back.
        assertNull(METrack.upload(new JSONObject().put("forms", new JSONObject()), new Properties()));
    }
}
