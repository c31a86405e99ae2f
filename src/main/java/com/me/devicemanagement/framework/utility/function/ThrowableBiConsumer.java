package com.me.devicemanagement.framework.utility.function;

/**
 * An operation on two values that gives no result and may throw the checked exception X.
 */
@FunctionalInterface
public interface ThrowableBiConsumer<A, B, X extends Exception> {

    void accept(A a, B b) throws X;
}
