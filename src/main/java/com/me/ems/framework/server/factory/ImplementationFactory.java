/*
 * Chooses one of five implementation class names according to the deployment mode reported by
 * SyMUtil and creates an instance by reflection through the class's no-argument constructor. Names
 * come from string arguments, from settings keys resolved through ProductClassLoader, or from a
 * ServerTypeImplementations holder. getStaticImplementationClass caches the instance in that
 * holder, except in probe or summary app accounts, where a new instance is built on every call. A
 * null or blank chosen name yields null, while reflection failures are logged at SEVERE and
 * rethrown as RuntimeException.
 */
package com.me.ems.framework.server.factory;

import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.NotSupportedException;

public class ImplementationFactory {

    private static final Logger LOGGER = Logger.getLogger(ImplementationFactory.class.getName());

    /**
     * Never caches, so each call builds a new object.
     */
    public static <T> T getImplementationClass(ServerTypeImplementations<T> impl) {
        return getClassInstance(getImplementationClassName(impl));
    }

    public static <T> T getStaticImplementationClass(ServerTypeImplementations<T> impl) {
        // In either app-account mode the holder's cache is skipped and a new instance is returned
        // on every call.
        if (SyMUtil.isProbeAppAccount() || SyMUtil.isSummaryAppAccount()) {
            return getClassInstance(getImplementationClassName(impl));
        }
        // The first call stores the instance in the holder and later calls return that same
        // object. If the chosen name is null or blank, the cache stays null and the lookup is
        // repeated on each call.
        if (impl.implementationObject == null) {
            impl.implementationObject = getClassInstance(getImplementationClassName(impl));
        }
        return impl.implementationObject;
    }

    /**
     * All five settings keys are resolved before the mode is chosen, so a key that cannot be
     * resolved throws RuntimeException even when its mode is not the active one. The probe and
     * summary keys also fill the cloud probe and cloud summary slots.
     */
    public static Object getFactoryImplementationClass(String standaloneKey, String probeKey,
            String summaryKey) {
        return getClassInstance(getImplementationClassName(getImplClassName(standaloneKey),
                getImplClassName(probeKey), getImplClassName(summaryKey),
                getImplClassName(probeKey), getImplClassName(summaryKey)));
    }

    /**
     * Cloud probe and cloud summary modes reuse the probe and summary class names.
     */
    public static Object getImplementationClass(String standaloneClassName, String probeClassName,
            String summaryClassName) {
        return getClassInstance(getImplementationClassName(standaloneClassName, probeClassName,
                summaryClassName, probeClassName, summaryClassName));
    }

    public static Object getImplementationClass(String standaloneClassName, String probeClassName,
            String summaryClassName, String cloudProbeClassName, String cloudSummaryClassName) {
        return getClassInstance(getImplementationClassName(standaloneClassName, probeClassName,
                summaryClassName, cloudProbeClassName, cloudSummaryClassName));
    }

    public static <T> String getImplementationClassName(ServerTypeImplementations<T> impl) {
        return getImplementationClassName(impl.standaloneClassName, impl.probeClassName,
                impl.summaryClassName, impl.cloudProbeClassName, impl.cloudSummaryClassName);
    }

    /**
     * The checks run in order. App-account checks come before the on-premise server checks, so in
     * a probe app account cloudProbeClassName is returned whatever isProbeServerOP reports. When
     * no check matches, standaloneClassName is used.
     */
    public static String getImplementationClassName(String standaloneClassName,
            String probeClassName, String summaryClassName, String cloudProbeClassName,
            String cloudSummaryClassName) {
        if (SyMUtil.isProbeAppAccount()) {
            return cloudProbeClassName;
        }
        if (SyMUtil.isSummaryAppAccount()) {
            return cloudSummaryClassName;
        }
        if (SyMUtil.isProbeServerOP()) {
            return probeClassName;
        }
        if (SyMUtil.isSummaryServerOP()) {
            return summaryClassName;
        }
        return standaloneClassName;
    }

    /**
     * A null or blank name returns null instead of throwing, so callers must handle a null
     * implementation.
     */
    private static <T> T getClassInstance(String className) {
        try {
            if (className == null || className.trim().isEmpty()) {
                return null;
            }
            return (T) Class.forName(className).newInstance();
        } catch (ClassNotFoundException ex) {
            // The class name and exception are passed as message parameters {0} and {1}. The
            // exception is then wrapped so callers get an unchecked exception.
            LOGGER.log(Level.SEVERE, "Class not found for: {0} \n" + "	Exception - {1} ",
                    new Object[] { className, ex });
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            LOGGER.log(Level.SEVERE, "Illegal access for: {0} \n" + "	Exception - {1} ",
                    new Object[] { className, ex });
            throw new RuntimeException(ex);
        } catch (InstantiationException ex) {
            LOGGER.log(Level.SEVERE, "Instantiation failed for: {0} \n" + "	Exception - {1} ",
                    new Object[] { className, ex });
            throw new RuntimeException(ex);
        } catch (ClassCastException ex) {
            LOGGER.log(Level.SEVERE, "Class cast failed for: {0} \n" + "	Exception - {1} ",
                    new Object[] { className, ex });
            throw new RuntimeException(ex);
        }
    }

    /**
     * Turns the checked NotSupportedException from the lookup into an unchecked RuntimeException.
     */
    private static String getImplClassName(String settingsKey) {
        try {
            return ProductClassLoader.getSingleImplProductClass(settingsKey);
        } catch (NotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
