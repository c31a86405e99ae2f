package com.me.devicemanagement.onpremise.server.metrack;

import com.me.tools.upload.Response;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where the usage tracker keeps its own files: the folder conf/METracking under the server home
 * (metrack_config.properties and the like).
 */
public class METrackerDiffUtil {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");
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

    /**
     * Notes the tracking service's answer to an upload: the time of the last accepted upload in METrackParams
     * (METrackLastPostedTime); a refused upload is logged with its status and answer and changes nothing.
     */
    public void processCreatorV2Response(Response response) {
        if (response == null) {
            LOGGER.log(Level.INFO, "No upload answer to process");
            return;
        }
        if (response.isSuccess()) {
            METrackerUtil.addOrUpdateMETrackParams("METrackLastPostedTime", String.valueOf(System.currentTimeMillis()));
            LOGGER.log(Level.INFO, "Usage data accepted ({0})", response.getStatusCode());
        } else {
            LOGGER.log(Level.WARNING, "Usage data refused ({0}): {1}", new Object[]{response.getStatusCode(), response.getResponseBody()});
        }
    }
}
