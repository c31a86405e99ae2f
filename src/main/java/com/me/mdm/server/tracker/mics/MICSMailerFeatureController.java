package com.me.mdm.server.tracker.mics;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.metrack.MICSCustomFeatureAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A feature whose use is tracked: it turns its sub-features into the tracking JSON ("feature" and the
 * sub-feature values), which goes to the product's feature tracking (MICSCustomFeatureAPI), under the
 * feature's name.
 */
public interface MICSMailerFeatureController {

    Logger LOGGER = Logger.getLogger("MICSLogger");

    JSONObject getTrackingJSON(ArrayList<MICSMailerAPI.MICSMailerSubFeature> micsMailerSubFeature);

    /** Hands the tracking JSON on; a failure is logged, never thrown. */
    default void addTrackingData(JSONObject trackingJSON) {
        try {
            MICSCustomFeatureAPI featureAPI = ApiFactoryProvider.getMicsCustomFeatureAPI();
            if (featureAPI == null) {
                LOGGER.log(Level.FINE, "No feature tracking: {0} is not recorded", trackingJSON);
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            for (String key : trackingJSON.keySet()) {
                params.put(key, String.valueOf(trackingJSON.get(key)));
            }
            featureAPI.addTrackingData(trackingJSON.optString("feature"), params);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "MICS Tracker Exception - Exception while adding tracking data " + trackingJSON, ex);
        }
    }
}
