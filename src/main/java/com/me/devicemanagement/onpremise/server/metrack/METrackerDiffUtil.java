package com.me.devicemanagement.onpremise.server.metrack;

import java.io.File;

/**
 * Where the usage tracker keeps its own files: the folder conf/METracking under the server home
 * (metrack_config.properties and the like).
 */
public class METrackerDiffUtil {

    private static METrackerDiffUtil instance = null;

    public static synchronized METrackerDiffUtil getInstance() {
        if (instance == null) {
            instance = new METrackerDiffUtil();
        }
        return instance;
    }

    public String getMETrackDir() {
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + "METracking";
    }
}
