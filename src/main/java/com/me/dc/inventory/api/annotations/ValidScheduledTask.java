/*
 * Marks JAX-RS resources or methods with a runtime name binding, so that only filters carrying the
 * same annotation apply to them.
 */
package com.me.dc.inventory.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidScheduledTask {
}
