/*
 * JAX-RS name-binding marker: providers carrying it run only for resource classes or methods that
 * also carry it.
 */
package com.me.dc.tools.announcement.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Runtime retention is required so the JAX-RS runtime can find this binding reflectively.
 */
@NameBinding
@Target({ElementType.TYPE,ElementType.METHOD,ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidToolsCollection {
}
