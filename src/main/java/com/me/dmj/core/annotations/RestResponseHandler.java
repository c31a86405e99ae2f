package com.me.dmj.core.annotations;

import com.me.dmj.core.RestResponseApi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * restResponseImpl handles each response of the controller (or method) after it is built.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface RestResponseHandler {
    Class<? extends RestResponseApi> restResponseImpl();
}
