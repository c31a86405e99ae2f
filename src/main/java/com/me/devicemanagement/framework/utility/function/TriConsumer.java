package com.me.devicemanagement.framework.utility.function;

/**
 * An operation on three values that gives no result.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {

    void accept(A a, B b, C c);
}
