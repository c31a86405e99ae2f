/*
 * Marks resource classes, methods or packages as a JAX-RS name binding, so filters or interceptors
 * carrying this annotation apply only to those targets.
 */
package com.me.dc.configuration.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
@NameBinding
public @interface ValidComputer {
}
