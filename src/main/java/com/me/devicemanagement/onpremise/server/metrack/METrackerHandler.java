package com.me.devicemanagement.onpremise.server.metrack;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The usage-tracking setting (SyM parameter ME_TRACK_SETTINGS), the tracker's daily schedule
 * that follows it, and the gathering of the trackers' data.
 */
public class METrackerHandler {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");
    /** The schedule METrack.ZCScheduler creates. */
    private static final String METRACK_SCHEDULER = "METrackDataCollectorScheduler";

    /**
     * A missing ME_TRACK_SETTINGS is stored as "true" and reported as enabled; any stored value other
     * than "true", in any case, gives false.
     */
    public static boolean getMETrackSettings() {
        String setting = SyMUtil.getSyMParameter("ME_TRACK_SETTINGS");
        if (setting == null) {
            SyMUtil.updateSyMParameter("ME_TRACK_SETTINGS", "true");
            setting = "true";
        }
        return Boolean.valueOf(setting);
    }

    /** Turns the tracker's daily run on, creating the schedule where it is missing. */
    public static void enableTracking() {
        METrack.ZCScheduler();
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(true, METRACK_SCHEDULER);
        LOGGER.log(Level.INFO, "METrack tracking enabled");
    }

    /** Stops the tracker's daily run; the schedule stays, disabled. */
    public static void disableTracking() {
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, METRACK_SCHEDULER);
        LOGGER.log(Level.INFO, "METrack tracking disabled");
    }

    /**
     * Gathers the data of the named trackers only (tracker class, form name), as an out-of-schedule post, and
     * sends it with the installation's id to the tracking service where its address is set (METrack.upload).
     */
    public void postLimitedFormData(HashMap<String, String> trackerHash) {
        if (!getMETrackSettings()) {
            return;
        }
        JSONObject payload = new JSONObject().put("installation", new JSONObject(new MEInstallationDetails().getDID()))
                .put("forms", generateAppData(trackerHash, true).toJSONObject());
        METrack.upload(payload, ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration());
    }

    /**
     * Each named tracker's values (getTrackerProperties of the tracker class, the key) under its form (the value);
     * a tracker that cannot be loaded or fails is logged and left out. The time of the collection is recorded in
     * METrackParams: METrackLimitedPostTime for an out-of-schedule post of some trackers, METrackLastCollectedTime
     * for the daily one.
     */
    public ApplicationData generateAppData(HashMap<String, String> trackerHash, boolean isLimitedPost) {
        ApplicationData appData = new ApplicationData();
        for (Map.Entry<String, String> tracker : trackerHash.entrySet()) {
            try {
                Object impl = Class.forName(tracker.getKey()).getDeclaredConstructor().newInstance();
                Properties props = (Properties) impl.getClass().getMethod("getTrackerProperties").invoke(impl);
                if (props != null) {
                    appData.addFormData(tracker.getValue(), props);
                }
                LOGGER.log(Level.INFO, "Tracker data of {0} gathered: {1} values", new Object[]{tracker.getValue(), props == null ? 0 : props.size()});
            } catch (Exception | LinkageError e) {
                LOGGER.log(Level.WARNING, "Unable to gather the tracker data of " + tracker.getKey(), e);
            }
        }
        METrackerUtil.addOrUpdateMETrackParams(isLimitedPost ? "METrackLimitedPostTime" : "METrackLastCollectedTime", String.valueOf(System.currentTimeMillis()));
        return appData;
    }
}
