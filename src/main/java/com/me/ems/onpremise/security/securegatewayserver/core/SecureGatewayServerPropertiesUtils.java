/*
 * Keeps two Properties maps, the gateway settings and its sync state, each loaded lazily from a
 * file under the directory named by the server.home system property. Every public method is static
 * and synchronized on the class, so reads, cache swaps and file writes made through this class run
 * one at a time. A setter changes the cached map and then rewrites that map's whole file.
 * regenerateProps replaces both caches by loading both files again. A missing file reads as an
 * empty map, and a read or write failure is logged and rethrown as UncheckedIOException.
 */
package com.me.ems.onpremise.security.securegatewayserver.core;

import com.me.ems.onpremise.security.securegatewayserver.constants.SecureGatewayServerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The secure gateway server's settings and synchronisation state, two properties files under the
 * server home, held in memory and written through on every change.
 */
public class SecureGatewayServerPropertiesUtils {

    private static final Logger LOGGER = Logger.getLogger(SecureGatewayServerPropertiesUtils.class.getName());

    /**
     * Both stay null until first use; settings() and syncSettings() fill them on demand, and
     * regenerateProps overwrites them.
     */
    private static Properties sgsProperties;
    private static Properties sgsSyncProperties;

    public static synchronized String getSGSProperty(String key) {
        return settings().getProperty(key);
    }

    public static synchronized void setSGSProperty(String key, String value) {
        settings().setProperty(key, value);
        // store writes every entry of the cached map, not only this key, so the file ends up
        // holding exactly what is in memory.
        store(settings(), SecureGatewayServerConstants.SGS_SETTINGS_FILE);
    }

    public static synchronized String getSGSSyncProperty(String key) {
        return syncSettings().getProperty(key);
    }

    public static synchronized void setSGSSyncProperty(String key, String value) {
        syncSettings().setProperty(key, value);
        store(syncSettings(), SecureGatewayServerConstants.SGS_SYNC_SETTINGS_FILE);
    }

    public static synchronized Boolean isSGSPropetiesNotEmpty() {
        return !settings().isEmpty();
    }

    public static synchronized Boolean isSGSSyncPropertiesNotEmpty() {
        return !syncSettings().isEmpty();
    }

    /** A copy of all the gateway's settings. */
    public static synchronized Map getAllSGSProperties() {
        return new HashMap<>(settings());
    }

    /** Writes the entries (values as text; a null value removes the key) and reloads the settings. */
    public static synchronized void setAndReloadSGSEntries(Map entries) {
        Properties properties = settings();
        for (Object entry : entries.entrySet()) {
            Map.Entry<?, ?> setting = (Map.Entry<?, ?>) entry;
            if (setting.getValue() == null) {
                properties.remove(String.valueOf(setting.getKey()));
            } else {
                // Keys and values pass through String.valueOf, so an Integer key 5 with Boolean
                // value true is stored as "5"="true".
                properties.setProperty(String.valueOf(setting.getKey()), String.valueOf(setting.getValue()));
            }
        }
        store(properties, SecureGatewayServerConstants.SGS_SETTINGS_FILE);
        // The reload happens after the store, so the cached settings come back as the file now
        // holds them, and the sync state is reread too.
        regenerateProps();
    }

    /** Reads both files again, taking the changes made to them outside this class. */
    public static synchronized void regenerateProps() {
        sgsProperties = load(SecureGatewayServerConstants.SGS_SETTINGS_FILE);
        sgsSyncProperties = load(SecureGatewayServerConstants.SGS_SYNC_SETTINGS_FILE);
    }

    private static Properties settings() {
        if (sgsProperties == null) {
            sgsProperties = load(SecureGatewayServerConstants.SGS_SETTINGS_FILE);
        }
        return sgsProperties;
    }

    private static Properties syncSettings() {
        if (sgsSyncProperties == null) {
            sgsSyncProperties = load(SecureGatewayServerConstants.SGS_SYNC_SETTINGS_FILE);
        }
        return sgsSyncProperties;
    }

    private static File file(String relativePath) {
        // If server.home is unset, the parent is null and the path resolves against the working
        // directory.
        return new File(System.getProperty("server.home"), relativePath);
    }

    private static Properties load(String relativePath) {
        Properties properties = new Properties();
        File file = file(relativePath);
        // An absent file, or a directory at that path, leaves the map empty, so the isNotEmpty
        // checks report false until a value is set.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Cannot read the secure gateway server settings " + file, e);
                // The cache field is assigned only after load returns, so after this throw it
                // stays null and the next call tries the file again.
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }

    private static void store(Properties properties, String relativePath) {
        File file = file(relativePath);
        // The result of mkdirs is not checked; if the directory cannot be made, opening the stream
        // fails and ends in the catch below.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot write the secure gateway server settings " + file, e);
            // The cached map has already been changed by the caller when this is thrown, so memory
            // can hold a value the file does not.
            throw new UncheckedIOException(e);
        }
    }
}
