package com.me.ems.framework.common.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Holds, per provider, the JAX-RS resource and provider classes that the services register at start.
 * Each provider's JAX-RS Application serves what {@link #getAllControllersForProvider(Provider)} returns.
 */
public class JerseyControllerLoader {

    /**
     * Marks a set of controllers that one JAX-RS Application serves.
     */
    public interface Provider {
    }

    /**
     * The framework's own provider.
     */
    public enum FWProvider implements Provider {
        EMSAPI
    }

    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();

    private final Map<Provider, Set<Class<?>>> controllers = new ConcurrentHashMap<>();

    private JerseyControllerLoader() {
    }

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Adds to the provider's set the classes each supplier returns. A class added twice is held once.
     */
    @SafeVarargs
    public final void addControllerClasses(Provider provider, Supplier<Set<Class<?>>>... controllerSuppliers) {
        Set<Class<?>> providerControllers = this.controllers.computeIfAbsent(provider, p -> Collections.synchronizedSet(new LinkedHashSet<>()));
        for (Supplier<Set<Class<?>>> supplier : controllerSuppliers) {
            Set<Class<?>> classes = supplier.get();
            if (classes != null) {
                providerControllers.addAll(classes);
            }
        }
    }

    /**
     * Returns a copy of the classes registered for the provider; empty when none are.
     */
    public Set<Class<?>> getAllControllersForProvider(Provider provider) {
        Set<Class<?>> providerControllers = this.controllers.get(provider);
        if (providerControllers == null) {
            return new LinkedHashSet<>();
        }
        synchronized (providerControllers) {
            return new LinkedHashSet<>(providerControllers);
        }
    }
}
