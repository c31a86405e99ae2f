package com.me.dc.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource that works on one customer's data. DCRestAuthorizationFilter reads the customer
 * from the X-Customer header (on MSP setups) and refuses a request without one where
 * requireCustomerID is set; allowQueryParamValue takes the customerID query parameter instead of
 * the header. hasCustomerScope false marks a resource whose data is not limited to the customer.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomerSegmented {

    boolean requireCustomerID() default false;

    boolean allowQueryParamValue() default false;

    boolean hasCustomerScope() default true;
}
