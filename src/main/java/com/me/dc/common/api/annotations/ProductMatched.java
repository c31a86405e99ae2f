package com.me.dc.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The resource answers only on the listed products (product codes, any case); negate answers on
 * every other product. Elsewhere DCRestAuthorizationFilter answers 404.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ProductMatched {

    String[] value();

    boolean negate() default false;
}
