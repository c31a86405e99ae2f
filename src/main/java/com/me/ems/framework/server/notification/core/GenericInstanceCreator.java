/*
 * Builds an instance of a class named at runtime and returns it typed as T. It returns null when
 * the class is missing, is not a subtype of T, or its constructor fails. NotificationMeta uses it
 * to create each listener from its configured class name.
 */
package com.me.ems.framework.server.notification.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenericInstanceCreator<T> {
    private static final Logger LOGGER = Logger.getLogger(GenericInstanceCreator.class.getName());
    private final Class<T> type;

    public GenericInstanceCreator(Class<T> type) {
        this.type = type;
    }


    public T createInstanceWithConstructorArgs(final String className, Object... constructorArgs) {
        try {
            // Loads the class with this class's own loader and defers its static initializers
            // until an instance is made.
            final Class<?> instanceClass = Class.forName(className, false, getClass().getClassLoader());
            // Takes the first public constructor. A class with no public constructor leaves this
            // array empty, and the resulting index exception is not caught here. The arguments
            // must match that constructor's parameters.
            final Constructor<?> constructor = instanceClass.getConstructors()[0];
            if (type.isAssignableFrom(instanceClass)) {
                return type.cast(constructor.newInstance(constructorArgs));
            } else {
                LOGGER.log(Level.WARNING, "The className {0} is not a subtype of {1}", new Object[]{className, type});
            }
        } catch (ClassNotFoundException e) {// NO need to stop, so just log it
            LOGGER.log(Level.SEVERE, e, () -> "ClassNotFoundException  during Instantiation for " + className);
        }catch (InvocationTargetException e){
            LOGGER.log(Level.SEVERE, e, () -> "InvocationTargetException During Instantiation for " + className);
        } catch (InstantiationException e) {
            LOGGER.log(Level.SEVERE, e, () -> "InstantiationException During Instantiation for " + className);
        } catch (IllegalAccessException e) {
            LOGGER.log(Level.SEVERE, e, () -> "IllegalAccessException During Instantiation for " + className);
        }
        // Reached on every failure path, so callers must handle null.
        return null;
    }
}
