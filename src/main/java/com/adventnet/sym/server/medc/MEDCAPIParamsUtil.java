package com.adventnet.sym.server.medc;

import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

/**
 * The usage counts of the server's API operations, kept as usage counters (METrackParams) under
 * the operation's name prefixed by its caller's kind ("API_", "Explorer_", "SNOW_", ...).
 */
public class MEDCAPIParamsUtil {

    /** The count under the prefixed name, as text; "0" when the operation was never called by that kind of caller. */
    public static String getAPIMETrackCount(String prefixedPropertyName, String apiType) {
        return METrackerUtil.getMETrackParams(prefixedPropertyName).getProperty(prefixedPropertyName, "0");
    }
}
