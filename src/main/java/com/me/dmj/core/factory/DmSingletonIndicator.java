package com.me.dmj.core.factory;

/**
 * Marks a class that {@link DmFactoryProvider} keeps one instance of.
 */
public interface DmSingletonIndicator {
}
