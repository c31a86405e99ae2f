/*
 * Marks JAX-RS resource methods, classes or packages so that the name-bound RDS privilege filter
 * runs only for those requests.
 */
package com.me.dc.tools.remotecontrol.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RDSPrivilegedUser {

}
