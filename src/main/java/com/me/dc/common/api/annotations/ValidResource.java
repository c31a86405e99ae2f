package com.me.dc.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The resource named by the path parameter must exist in the Resource table. validateType also
 * checks its RESOURCE_TYPE against resourceType (1 a computer, 5 a domain) and checkCustomerRel that
 * it belongs to the request's customer. Checked by DCRestAuthorizationFilter.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidResource {

    String pathParam() default "resourceID";

    int resourceType() default 1;

    boolean validateType() default false;

    boolean checkCustomerRel() default false;
}
