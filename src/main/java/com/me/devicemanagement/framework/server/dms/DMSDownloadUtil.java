package com.me.devicemanagement.framework.server.dms;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Downloads the files a component fetches from the product's content server (CRS). Which file
 * a component's name stands for is set in conf/dms-files.properties under the server home, as
 * "&lt;component&gt;.&lt;name&gt;=&lt;path&gt;", the path relative to the content server's base URL
 * (UtilAccessAPI.getCrsBaseUrl) or a full https URL. A name that is not set, or a missing base
 * URL, gives a result with status -1 and no download.
 */
public class DMSDownloadUtil {

    private static final Logger LOGGER = Logger.getLogger(DMSDownloadUtil.class.getName());
    private static final DMSDownloadUtil INSTANCE = new DMSDownloadUtil();
    public static final String CONF_FILE = "dms-files.properties";

    public static DMSDownloadUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads the component's file to the destination, sending the form data and headers
     * (either may be null) with the request. The event's status is DownloadManager's (0 on success);
     * its CRS file path is the URL used (null when none could be formed, status -1).
     */
    public DMSDownloadEvent downloadRequestedFileForComponent(String component, String name, String destination,
                                                              Properties formData, Properties headers) {
        String url = getFileURL(component, name);
        DMSDownloadEvent event = new DMSDownloadEvent(url, destination, null);
        event.setFormData(formData);
        event.setHeaders(headers);
        if (url == null) {
            event.setDownloadStatus(new DownloadStatus(-1, "No download location is set for " + component + "." + name));
            return event;
        }
        LOGGER.log(Level.INFO, "Downloading {0}.{1} from {2}", new Object[]{component, name, url});
        event.setDownloadStatus(DownloadManager.getInstance().downloadFile(url, destination, formData, headers));
        return event;
    }

    /** The URL of the component's file; null when it is not set or no base URL is known. */
    public String getFileURL(String component, String name) {
        String path = readConf().getProperty(component + "." + name);
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        path = path.trim();
        if (path.startsWith("https://") || path.startsWith("http://")) {
            return path;
        }
        String base = ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl();
        if (base == null || base.trim().isEmpty()) {
            return null;
        }
        base = base.trim();
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + (path.startsWith("/") ? path : "/" + path);
    }

    private static Properties readConf() {
        Properties props = new Properties();
        File file = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + CONF_FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cannot read conf/" + CONF_FILE, ex);
            }
        }
        return props;
    }
}
