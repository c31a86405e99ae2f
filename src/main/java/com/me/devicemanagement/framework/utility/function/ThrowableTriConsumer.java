package com.me.devicemanagement.framework.utility.function;

/**
 * An operation on three values that gives no result and may throw the checked exception X.
 */
@FunctionalInterface
public interface ThrowableTriConsumer<A, B, C, X extends Exception> {

    void accept(A a, B b, C c) throws X;
}
