/*
 * Marks methods whose filter ID path parameter must exist and map to the user; an absent parameter
 * skips the check.
 */
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidFilterIdentity {
    String value() default "filterID";
}
