package com.me.dmj.core.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the one instance of a class, made on first request through its no-argument constructor.
 */
public class DmFactoryProvider {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    public static Object getSingletonInstance(Class<?> type) {
        return INSTANCES.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create " + t.getName(), ex);
            }
        });
    }
}
