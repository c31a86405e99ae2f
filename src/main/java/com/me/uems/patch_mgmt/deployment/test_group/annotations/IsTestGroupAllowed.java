/*
 * Defines a runtime-retained JAX-RS name-binding marker, so any filter or interceptor carrying
 * this same annotation runs only for the classes or methods marked with it.
 */
package com.me.uems.patch_mgmt.deployment.test_group.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface IsTestGroupAllowed {
	
}
