/*
 * Name-binding marker for methods or packages, kept at runtime, naming a path parameter that is
 * probeId unless overridden.
 */
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target({ElementType.METHOD,ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidProbe {
	public String pathParam() default "probeId";
}
