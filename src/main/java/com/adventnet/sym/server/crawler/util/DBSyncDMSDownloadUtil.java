package com.adventnet.sym.server.crawler.util;

import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.dms.DMSDownloadUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.Properties;

/**
 * Downloads the files of the patch database sync (crs-meta-data, os-detection-gz, upload-patches,
 * network-device-scandata, security-feeds ...) from the content server. Where each one lies is set
 * in conf/dms-files.properties as "Patch.&lt;name&gt;"; a name that is not set gives an event with
 * status -1 and no download.
 */
public class DBSyncDMSDownloadUtil {

    public static final String COMPONENT = "Patch";

    private static final DBSyncDMSDownloadUtil INSTANCE = new DBSyncDMSDownloadUtil();

    public static DBSyncDMSDownloadUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads the named file to the destination, sending the form data and headers (either may
     * be null; an If-Modified-Since header makes an unchanged file come back as status 10010). Every
     * caller passes true for the flag; its meaning is not known from them and the download is the
     * same either way.
     */
    public DMSDownloadEvent downloadFile(String fileName, String destination, boolean flag, Properties formData, Properties headers) {
        return DMSDownloadUtil.getInstance().downloadRequestedFileForComponent(COMPONENT, fileName, destination, formData, headers);
    }

    /** Downloads the named file as conf/User-Conf/&lt;name&gt;.json under the installation folder. */
    public DMSDownloadEvent downloadFile(String fileName, Properties headers) {
        String destination = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "User-Conf" + File.separator + fileName + ".json";
        return downloadFile(fileName, destination, true, null, headers);
    }

    /** The URL the CRS meta data is downloaded from; null when its location is not set. */
    public String getMetaJsonDownloadUrl() {
        return DMSDownloadUtil.getInstance().getFileURL(COMPONENT, "crs-meta-data");
    }
}
