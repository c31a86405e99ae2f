package com.me.smp.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads the usage counters of the security modules that are kept in one JSON object file,
 * server.home/conf/SMPTrackParams.json (counter name to value). While the file is missing, every
 * counter is absent and reads as the given default.
 */
public class METrackJSONFileUtil {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");

    public static final String TRACKING_FILE_NAME = "SMPTrackParams.json";

    /** The counter's value in the tracking file, or defaultValue when the file or the counter is missing. */
    public static Object gettrackingParams(String paramName, Object defaultValue) {
        File trackingFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + TRACKING_FILE_NAME);
        if (!trackingFile.isFile()) {
            return defaultValue;
        }
        try {
            JSONObject params = new JSONObject(new String(Files.readAllBytes(trackingFile.toPath()), StandardCharsets.UTF_8));
            return params.has(paramName) ? params.get(paramName) : defaultValue;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the tracking parameter " + paramName + " from " + trackingFile, ex);
            return defaultValue;
        }
    }
}
