package com.me.galderel.server.patch.utils;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The download address of a Windows feature update (an ISO image) for the patch download. The
 * vendor hands out such addresses only for a while, from a service this server cannot reach; the
 * address stored with the patch (downloadPath of the download properties) is used as it is.
 */
public class WindowsIsoDownloadHelper {

    private static final Logger LOGGER = Logger.getLogger("PatchDownloadLogger");

    /** Error status of a download that has no address to download from. */
    public static final int NO_DOWNLOAD_PATH = 10008;

    /**
     * The download properties with status 0 when they hold the image's address (downloadPath);
     * otherwise with status NO_DOWNLOAD_PATH and errMessage.
     */
    public Properties getDownloadPathOfWinIsoBinary(Properties downloadReqProps) {
        String downloadPath = downloadReqProps.getProperty("downloadPath");
        if (downloadPath == null || downloadPath.trim().isEmpty()) {
            downloadReqProps.put("status", NO_DOWNLOAD_PATH);
            downloadReqProps.put("errMessage", "No download address is known for the Windows feature update " + downloadReqProps.get("fileName"));
            LOGGER.log(Level.WARNING, "No download address for the Windows feature update {0}", downloadReqProps.get("fileName"));
        } else {
            downloadReqProps.put("status", 0);
        }
        return downloadReqProps;
    }
}
