package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's online help and knowledge-base links, by key (for example
 * "url.saml.sso_authentication_help"), from conf/online-urls.properties under the server home,
 * falling back to the product settings (ProductUrlLoader). A link may hold "$(key)" placeholders
 * for product values. The file is read once and again after reload().
 */
public class OnlineUrlLoader {

    private static final Logger LOGGER = Logger.getLogger(OnlineUrlLoader.class.getName());
    private static final OnlineUrlLoader INSTANCE = new OnlineUrlLoader();
    public static final String CONF_FILE = "online-urls.properties";

    private volatile Properties urls;

    public static OnlineUrlLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The link of the key with its placeholders filled; with appendTrackingCode the product's
     * tracking code is added to its query (see UrlReplacementUtil). Null when the key has no link.
     */
    public String getValue(String key, boolean appendTrackingCode) {
        if (key == null) {
            return null;
        }
        String url = urls().getProperty(key);
        if (url == null) {
            url = ProductUrlLoader.getInstance().getValue(key);
        }
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = url.trim();
        if (appendTrackingCode) {
            return UrlReplacementUtil.replaceUrlAndAppendTrackCode(url);
        }
        String tracking = ProductUrlLoader.getInstance().getValue("trackingcode");
        String filled = UrlReplacementUtil.replaceUrlAndAppendTrackCode(url);
        if (tracking != null && !tracking.isEmpty() && filled.endsWith(tracking)) {
            filled = filled.substring(0, filled.length() - tracking.length() - 1);
        }
        return filled;
    }

    /** The link of the key with placeholders filled and the tracking code added. */
    public String getValue(String key) {
        return getValue(key, true);
    }

    /** Reads the file again on next use. */
    public void reload() {
        urls = null;
    }

    private Properties urls() {
        Properties loaded = urls;
        if (loaded == null) {
            loaded = new Properties();
            File file = new File(SyMUtil.getServerHomeDir() + File.separator + "conf" + File.separator + CONF_FILE);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    loaded.load(in);
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Cannot read conf/" + CONF_FILE, ex);
                }
            }
            urls = loaded;
        }
        return loaded;
    }
}
