package com.me.devicemanagement.framework.server.util.query.functional;

/**
 * A consumer which may throw exceptions.
 */
@FunctionalInterface
public interface ThrowableConsumer<I1, X extends Exception> {
    /**
     * Lets a lambda that throws a checked exception be passed, with X inferred from the lambda
     * body.
     */
    void accept(I1 input) throws X;
}
