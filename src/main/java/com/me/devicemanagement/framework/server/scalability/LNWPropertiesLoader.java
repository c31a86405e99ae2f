/*
 * Serves the settings in conf/lnw.properties under the server.home system property, or the working
 * directory when that is unset. Each lookup compares the file's modification time with the time
 * last loaded and rereads the whole file only when they differ.
 */
package com.me.devicemanagement.framework.server.scalability;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings of large networks (LNW): conf/lnw.properties under the server home, read again when
 * the file changes.
 */
public class LNWPropertiesLoader {

    private static final Logger LOGGER = Logger.getLogger(LNWPropertiesLoader.class.getName());
    public static final String LNW_PROPERTIES_FILE = "lnw.properties";

    private static Properties properties = new Properties();
    /**
     * The value -1 never equals a real modification time or the 0 used for a missing file, so the
     * first lookup always loads.
     */
    private static long loadedModifiedTime = -1L;

    private static synchronized Properties getProperties() {
        File file = new File(System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + LNW_PROPERTIES_FILE);
        // A missing file counts as time 0, so removing the file swaps in an empty set once. A
        // failed read still records the new time, so the file is read again only after it changes.
        long modified = file.isFile() ? file.lastModified() : 0L;
        if (modified != loadedModifiedTime) {
            Properties loaded = new Properties();
            if (modified != 0L) {
                try (InputStream in = new FileInputStream(file)) {
                    loaded.load(in);
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Cannot read conf/" + LNW_PROPERTIES_FILE, ex);
                }
            }
            properties = loaded;
            loadedModifiedTime = modified;
        }
        return properties;
    }

    /** The setting; null when it is not set. */
    public static String getLNWParam(String key) {
        String value = getProperties().getProperty(key);
        // Values are trimmed, so a key set to spaces returns an empty string, not null.
        return value == null ? null : value.trim();
    }

    /** The setting; the default when it is not set. */
    public static String getLNWParam(String key, String defaultValue) {
        String value = getLNWParam(key);
        return value == null ? defaultValue : value;
    }
}
