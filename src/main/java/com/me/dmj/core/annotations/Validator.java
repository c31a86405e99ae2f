package com.me.dmj.core.annotations;

import com.me.dmj.core.IdAuthorizer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The ids of the path parameter pathParam are checked by authorizerClass before the method runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Validator {
    String pathParam();

    Class<? extends IdAuthorizer> authorizerClass();
}
