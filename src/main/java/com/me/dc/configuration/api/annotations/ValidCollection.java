package com.me.dc.configuration.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The collections the request names must exist and be visible; validateForNonConfigCollections also refuses hidden collections that are not configurations. Checked by ConfigurationAuthorizationFilter.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidCollection {

    boolean validateForNonConfigCollections() default false;
}
