package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Takes no members. The ID is always read from the resourceID path parameter, and a non-numeric
 * value ends in USER0002.
 */
@NameBinding
@Target({ElementType.METHOD,ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)

/**
 * ValidResource:
 * 
 * This annotation is intended for use in validating resources within the system.
 * 
 * When applied to a method, it ensures that the resource given by the "resourceID" path parameter exists.
 * 
 */
public @interface ValidResource {

}
