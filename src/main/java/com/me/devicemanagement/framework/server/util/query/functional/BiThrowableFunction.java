package com.me.devicemanagement.framework.server.util.query.functional;

/**
 * A function which may throw either of two exception types.
 */
@FunctionalInterface
public interface BiThrowableFunction<INPUT, OUTPUT, E1 extends Exception,E2 extends Exception> {
 /**
  * Lets a lambda that throws two checked exception types be passed without wrapping them.
  */
 OUTPUT apply(INPUT input) throws E1,E2;
}
