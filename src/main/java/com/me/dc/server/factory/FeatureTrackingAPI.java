package com.me.dc.server.factory;

import org.json.simple.JSONObject;

/**
 * Usage counts of the product's features (clicks, views, the way a feature was used), kept by
 * feature name for the usage tracking reports.
 */
public interface FeatureTrackingAPI {

    /**
     * The parameters kept for the feature; an empty object when none are kept yet.
     */
    JSONObject getFeatureTrackingParams(String featureName);

    /**
     * Keeps the parameters for the feature, in place of those kept before.
     */
    void addOrUpdateFeatureTrackingParams(String featureName, JSONObject featureParams);
}
