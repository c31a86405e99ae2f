/*
 * Each getter passes its key to getImplClassInstance, which checks a concurrent cache first and
 * builds the instance under a lock only on a miss. createInstance reads the class name from
 * settings that getSettings loads once, then picks getInstance or the constructor by reflection.
 * Any failure is logged and gives null, which is never cached, so every later call for that key
 * tries again.
 */
package com.me.mdm.server.factory;

import com.adventnet.sym.server.mdm.queue.MDMQueueImpl;
import com.me.devicemanagement.framework.server.alerts.sms.SMSAPI;
import com.me.mdm.core.auth.MDMPurposeAPIKeyGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out the implementations of the MDM API interfaces. Each getter names a key of
 * mdm-implementations.properties beside this class, which gives the implementation class; it is created once,
 * on first use (through its static getInstance() where it has one, else its no-argument constructor), and the
 * same instance is handed out after that. A key that is not set gives null.
 */
public class MDMApiFactoryProvider {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static final String SETTINGS_FILE = "mdm-implementations.properties";

    /**
     * Keyed by settings key, not by class: two keys that name one class get separate instances
     * unless its getInstance returns a shared one. Entries are never removed.
     */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Set once by getSettings, even to an empty Properties when the file is missing or unreadable,
     * so the file is never read again and every key then gives null.
     */
    private static Properties settings = null;

    public static MDMUtilAPI getMDMUtilAPI() {
        return (MDMUtilAPI) getImplClassInstance("MDM_UTIL_API_CLASS");
    }

    public static MDMQueueImpl getMdmQueueImpl() {
        return (MDMQueueImpl) getImplClassInstance("MDM_QUEUE_IMPL_CLASS");
    }

    public static SecureKeyProviderAPI getSecureKeyProviderAPI() {
        return (SecureKeyProviderAPI) getImplClassInstance("MDM_SECURE_KEY_PROVIDER_API_CLASS");
    }

    public static MDMModernMgmtAPI getMDMModernMgmtAPI() {
        return (MDMModernMgmtAPI) getImplClassInstance("MDM_MODERN_MGMT_API_CLASS");
    }

    public static MDMPurposeAPIKeyGenerator getMdmPurposeAPIKeyGenerator() {
        return (MDMPurposeAPIKeyGenerator) getImplClassInstance("MDM_PURPOSE_API_KEY_GENERATOR_CLASS");
    }

    public static MdmIosScepEnrollmentAPI getIosScepEnrollmentAPI() {
        return (MdmIosScepEnrollmentAPI) getImplClassInstance("MDM_IOS_SCEP_ENROLLMENT_API_CLASS");
    }

    public static SMSAPI getSMSAPI() {
        return (SMSAPI) getImplClassInstance("MDM_SMS_API_CLASS");
    }

    public static MDMTableViewAPI getMDMTableViewAPI() {
        return (MDMTableViewAPI) getImplClassInstance("MDM_TABLE_VIEW_API_CLASS");
    }

    /**
     * A null key returns here because ConcurrentHashMap.get(null) would throw. The first lookup
     * skips the lock on a hit, and the second lookup inside the lock stops two threads from
     * creating the same key twice.
     */
    public static Object getImplClassInstance(String settingsKey) {
        if (settingsKey == null) {
            return null;
        }
        Object instance = INSTANCES.get(settingsKey);
        if (instance != null) {
            return instance;
        }
        // The lock is held while createInstance runs, so a slow constructor delays first use of
        // every other key as well.
        synchronized (INSTANCES) {
            instance = INSTANCES.get(settingsKey);
            if (instance == null) {
                instance = createInstance(settingsKey);
                // A null result is not stored (ConcurrentHashMap takes no null values), so the
                // next call for this key tries to create it again.
                if (instance != null) {
                    INSTANCES.put(settingsKey, instance);
                }
            }
        }
        return instance;
    }

    private static Object createInstance(String settingsKey) {
        String className = getSettings().getProperty(settingsKey);
        if (className == null || className.trim().isEmpty()) {
            LOGGER.log(Level.WARNING, "No implementation class is set for {0}", settingsKey);
            return null;
        }
        className = className.trim();
        try {
            Class<?> implClass = Class.forName(className);
            try {
                Method getInstance = implClass.getMethod("getInstance");
                // getMethod finds public methods only; an instance method named getInstance would
                // need an object, so that case falls through to the constructor.
                if (Modifier.isStatic(getInstance.getModifiers()) && getInstance.getParameterCount() == 0) {
                    return getInstance.invoke(null);
                }
            } catch (NoSuchMethodException ex) {
                // no factory method: the constructor is used
            }
            return implClass.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError ex) {
            LOGGER.log(Level.SEVERE, "Unable to create " + className + " for " + settingsKey, ex);
            return null;
        }
    }

    private static synchronized Properties getSettings() {
        if (settings == null) {
            Properties props = new Properties();
            // A relative resource name, so it is looked up in this class's package folder on the
            // classpath.
            try (InputStream in = MDMApiFactoryProvider.class.getResourceAsStream(SETTINGS_FILE)) {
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
}
