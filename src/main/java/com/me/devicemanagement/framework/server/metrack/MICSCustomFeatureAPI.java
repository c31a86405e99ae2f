/*
 * An optional tracking hook whose default addTrackingData accepts a key and a parameter map and
 * does nothing.
 */
package com.me.devicemanagement.framework.server.metrack;

import java.util.HashMap;

public interface MICSCustomFeatureAPI {
    public static final String test = "DM_MICS_CUSTOM_FEATURE";
    public default void addTrackingData(String key, HashMap<String, String> paramKeyValue) throws Exception {

    }
}
