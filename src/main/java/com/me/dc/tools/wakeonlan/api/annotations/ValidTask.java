/*
 * Runtime-retained marker; WakeOnLanAuthorizationFilter runs its taskID checks (role access,
 * existence, task type, scope) only for methods carrying it.
 */
package com.me.dc.tools.wakeonlan.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@Target({ElementType.METHOD, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
@NameBinding
public @interface ValidTask
{
    
}
