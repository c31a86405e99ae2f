/*
 * Lazily creates one shared instance per facade key and caches it for the life of the class.
 * getInstance checks the cache, then creates the instance under a lock; createInstance picks the
 * class named in the settings file, or the facade class itself, and builds it through its
 * no-argument constructor. The settings file is read once, on the first creation.
 */
package com.me.mdm.api.factory;

import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.support.MDMSupportFacade;
import com.me.mdm.server.apps.AppFacade;
import com.me.mdm.server.enrollment.EnrollmentFacade;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out the facades the MDM REST jobs use. An edition that extends a facade names its class under the
 * facade's key in rest-api-implementations.properties beside this class; without one the facade itself is
 * used. Each is created once, on first use.
 */
public class MDMRestAPIFactoryProvider {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    private static final String SETTINGS_FILE = "rest-api-implementations.properties";

    /**
     * Keyed by settings key, e.g. MDM_APP_FACADE_CLASS. A concurrent map lets the fast path read
     * without locking.
     */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Guarded by the synchronized getSettings and loaded on its first call.
     */
    private static Properties settings = null;

    public static AppFacade getAppFacade() {
        return getInstance("MDM_APP_FACADE_CLASS", AppFacade.class);
    }

    public static EnrollmentFacade getEnrollmentFacade() {
        return getInstance("MDM_ENROLLMENT_FACADE_CLASS", EnrollmentFacade.class);
    }

    public static MDMSupportFacade getMdmSupportFacade() {
        return getInstance("MDM_SUPPORT_FACADE_CLASS", MDMSupportFacade.class);
    }

    public static APIUtil getAPIUtil() {
        return getInstance("MDM_API_UTIL_CLASS", APIUtil.class);
    }

    public static AppsUtil getAppsUtilAPI() {
        return getInstance("MDM_APPS_UTIL_API_CLASS", AppsUtil.class);
    }

    /**
     * Double-checked creation: the second lookup inside the lock stops two threads that both
     * missed the cache from building two instances.
     */
    private static <T> T getInstance(String settingsKey, Class<T> type) {
        Object instance = INSTANCES.get(settingsKey);
        if (instance == null) {
            synchronized (INSTANCES) {
                instance = INSTANCES.get(settingsKey);
                if (instance == null) {
                    instance = createInstance(settingsKey, type);
                    // A failed creation is not cached, so every later call tries again and returns
                    // null until one succeeds.
                    if (instance != null) {
                        INSTANCES.put(settingsKey, instance);
                    }
                }
            }
        }
        // Throws ClassCastException if the configured class is not a subtype of the facade.
        return type.cast(instance);
    }

    private static Object createInstance(String settingsKey, Class<?> type) {
        // Defaults to the facade's own class when the key is missing, e.g. MDM_APP_FACADE_CLASS
        // with no entry gives com.me.mdm.server.apps.AppFacade. trim drops stray spaces that would
        // break Class.forName.
        String className = getSettings().getProperty(settingsKey, type.getName()).trim();
        try {
            // Requires an accessible no-argument constructor; otherwise the reflective call throws
            // and the caller gets null.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError ex) {
            LOGGER.log(Level.SEVERE, "Unable to create " + className + " for " + settingsKey, ex);
            return null;
        }
    }

    private static synchronized Properties getSettings() {
        if (settings == null) {
            Properties props = new Properties();
            try (InputStream in = MDMRestAPIFactoryProvider.class.getResourceAsStream(SETTINGS_FILE)) {
                // A missing file leaves the properties empty, so every key falls back to its
                // default class.
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Unable to read " + SETTINGS_FILE, ex);
            }
            // Stored even after a read error, so the file is never read again and the defaults
            // stay in force.
            settings = props;
        }
        return settings;
    }
}
