package com.me.devicemanagement.framework.utility.function;

/**
 * Gives a value and may throw the checked exception X.
 */
@FunctionalInterface
public interface ThrowableSupplier<R, X extends Exception> {

    R get() throws X;
}
