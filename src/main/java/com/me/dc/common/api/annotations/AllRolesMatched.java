package com.me.dc.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import javax.annotation.security.RolesAllowed;

/**
 * Each RolesAllowed is one set of roles; the user must hold every role of at least one set.
 * Checked by DCRestAuthorizationFilter.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AllRolesMatched {

    RolesAllowed[] value();
}
