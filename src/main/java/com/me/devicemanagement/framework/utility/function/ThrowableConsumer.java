package com.me.devicemanagement.framework.utility.function;

/**
 * An operation on a value that gives no result and may throw the checked exception X.
 */
@FunctionalInterface
public interface ThrowableConsumer<T, X extends Exception> {

    void accept(T t) throws X;
}
