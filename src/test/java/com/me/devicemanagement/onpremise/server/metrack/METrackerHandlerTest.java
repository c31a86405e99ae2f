/*
 * Tests the usage-tracking switch kept in the ME_TRACK_SETTINGS SyM parameter, and the
 * METrackDataCollectorScheduler that enableTracking and disableTracking turn on and off. The
 * parameter's earlier value is saved first and restored in finally, or deleted if there was none.
 */
package com.me.devicemanagement.onpremise.server.metrack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The usage-tracking setting, and the tracker's schedule turned off and on with it. */
class METrackerHandlerTest {

    @Test
    void settingDefaultsOnAndScheduleFollowsTheSwitch() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        String saved = SyMUtil.getSyMParameter("ME_TRACK_SETTINGS");
        try {
            SyMUtil.deleteSyMParameter("ME_TRACK_SETTINGS");
            // With the parameter deleted, the setting reads as on, and the next check shows true
            // is written back.
            assertTrue(METrackerHandler.getMETrackSettings(), "unset means on");
            assertEquals("true", SyMUtil.getSyMParameter("ME_TRACK_SETTINGS"), "and the default is stored");
            // A stored no reads as off.
            SyMUtil.updateSyMParameter("ME_TRACK_SETTINGS", "no");
            assertFalse(METrackerHandler.getMETrackSettings());

            // Enable, disable, then enable again, so each call is seen to change the scheduler
            // state rather than find it already set.
            METrackerHandler.enableTracking();
            assertFalse(ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("METrackDataCollectorScheduler"));
            METrackerHandler.disableTracking();
            assertTrue(ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("METrackDataCollectorScheduler"));
            METrackerHandler.enableTracking();
            assertFalse(ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("METrackDataCollectorScheduler"));
        } finally {
            if (saved == null) {
                SyMUtil.deleteSyMParameter("ME_TRACK_SETTINGS");
            } else {
                SyMUtil.updateSyMParameter("ME_TRACK_SETTINGS", saved);
            }
        }
    }
}
