/*
 * Builds a ServerTypeImplementations whose class names come from settings keys, each resolved
 * through ProductClassLoader when the object is constructed. The inherited three-argument
 * constructor copies the probe and summary names into the cloud slots.
 */
package com.me.ems.framework.server.factory;

import com.me.devicemanagement.framework.server.util.ProductClassLoader;

import javax.transaction.NotSupportedException;

public class ServerTypeFactoryImplementation<T> extends ServerTypeImplementations<T> {

    public ServerTypeFactoryImplementation() {
    }

    public ServerTypeFactoryImplementation(String standaloneClassNameKey, String probeClassNameKey,
            String summaryClassNameKey) {
        super(getImplClassName(standaloneClassNameKey), getImplClassName(probeClassNameKey),
                getImplClassName(summaryClassNameKey));
    }

    /**
     * Shared with ServerTypeFactoryImplementationTemp. It wraps NotSupportedException in
     * RuntimeException so that constructors can call it.
     */
    protected static String getImplClassName(String settingsKey) {
        try {
            return ProductClassLoader.getSingleImplProductClass(settingsKey);
        } catch (NotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
