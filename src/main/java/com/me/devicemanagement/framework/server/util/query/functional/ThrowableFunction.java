/*
 * Single-argument function whose apply may throw one checked exception type E.
 */
package com.me.devicemanagement.framework.server.util.query.functional;

@FunctionalInterface
public interface ThrowableFunction<INPUT,OUTPUT,E extends Exception> {
 OUTPUT apply(INPUT input)  throws E ;
}
