package com.me.dc.configuration.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The user must hold the configuration role of each collection the request names (only read access where validateOnlyReadAccess). Checked by ConfigurationAuthorizationFilter.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidCollectionRole {

    boolean validateOnlyReadAccess() default false;
}
