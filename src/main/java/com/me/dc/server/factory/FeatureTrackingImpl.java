/*
 * Reads and writes each feature's usage parameters in one JSON file, conf/FeatureTracking.json
 * under the server.home system property, through FileAccessUtil. Both methods are synchronized on
 * the instance, so one instance never runs a read and a write at the same time. Any failure is
 * logged at WARNING and swallowed.
 */
package com.me.dc.server.factory;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * Keeps the features' usage parameters in one JSON file under the server home,
 * conf/FeatureTracking.json, an object holding each feature's parameters under its name.
 */
public class FeatureTrackingImpl implements FeatureTrackingAPI {

    private static final Logger LOGGER = Logger.getLogger(FeatureTrackingImpl.class.getName());

    /**
     * The path is rebuilt on every call from server.home, so a change to that property applies at
     * the next call. If the property is unset, the path begins with the text null.
     */
    private static String trackingFile() {
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + "FeatureTracking.json";
    }

    @Override
    public synchronized JSONObject getFeatureTrackingParams(String featureName) {
        try {
            // A missing file gives an empty object without any read. So does a stored value that
            // is not a JSON object, or a failed read.
            if (new File(trackingFile()).exists()) {
                Object params = FileAccessUtil.secureReadJSON(trackingFile()).get(featureName);
                if (params instanceof JSONObject) {
                    return (JSONObject) params;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the tracking parameters of " + featureName, e);
        }
        return new JSONObject();
    }

    @Override
    public synchronized void addOrUpdateFeatureTrackingParams(String featureName, JSONObject featureParams) {
        try {
            // A failed write is only logged, so the caller gets no sign that the parameters were
            // not kept.
            FileAccessUtil.addOrUpdateJSON(trackingFile(), featureName, featureParams);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot keep the tracking parameters of " + featureName, e);
        }
    }
}
