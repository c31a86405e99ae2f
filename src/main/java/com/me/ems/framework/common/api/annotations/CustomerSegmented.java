package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * CustomerSegmented:
 * 
 * Annotation to require the presence of a Customer ID in the API header.
 * 
 * When applied to a method with requireCustomerID set, it enforces that a valid Customer ID must be provided. 
 * If the Customer ID is missing or invalid, the API call will be rejected.
 * 
 */
@NameBinding
@Target({ElementType.METHOD,ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomerSegmented
{
	/**
	 * Indicates whether the Customer ID is required in the API header.
	 * 
	 * @return true if the Customer ID is required, false otherwise
	 */
    boolean requireCustomerID() default false;
}
