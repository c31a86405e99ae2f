package com.me.dc.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A dashboard card resource: the card named by paramKey, read from the path or query parameters
 * (paramType "path" or "query"), must be linked to one of the user's roles.
 * Checked by DCRestAuthorizationFilter.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidCardUser {

    String paramType() default "query";

    String paramKey() default "cardId";
}
