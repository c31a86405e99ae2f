package com.me.devicemanagement.framework.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.NotSupportedException;

/**
 * Names the implementation classes of the product: a settings key gives one class name, or a comma-separated
 * list of them. The settings ship with the main code in product-implementations.properties beside this class.
 */
public class ProductClassLoader {

    private static final Logger LOGGER = Logger.getLogger(ProductClassLoader.class.getName());

    private static final String SETTINGS_FILE = "product-implementations.properties";

    private static Properties settings = null;

    private static synchronized Properties getSettings() {
        if (settings == null) {
            Properties props = new Properties();
            try (InputStream in = ProductClassLoader.class.getResourceAsStream(SETTINGS_FILE)) {
                if (in != null) {
                    props.load(in);
                } else {
                    LOGGER.log(Level.WARNING, "Settings file {0} not found", SETTINGS_FILE);
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Unable to read " + SETTINGS_FILE, ex);
            }
            settings = props;
        }
        return settings;
    }

    /**
     * The one class named for the key. A key that is not set, or that names several classes, is not supported.
     */
    public static String getSingleImplProductClass(String settingsKey) throws NotSupportedException {
        String[] classNames = getMultiImplProductClass(settingsKey);
        if (classNames == null || classNames.length != 1) {
            throw new NotSupportedException("No single implementation class is set for " + settingsKey);
        }
        return classNames[0];
    }

    /**
     * The classes named for the key in the order given; null when the key is not set.
     */
    public static String[] getMultiImplProductClass(String settingsKey) {
        String value = settingsKey == null ? null : getSettings().getProperty(settingsKey);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        List<String> classNames = new ArrayList<>();
        for (String className : value.split(",")) {
            if (!className.trim().isEmpty()) {
                classNames.add(className.trim());
            }
        }
        return classNames.toArray(new String[0]);
    }
}
