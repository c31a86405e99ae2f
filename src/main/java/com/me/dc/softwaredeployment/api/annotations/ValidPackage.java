/*
 * Marker annotation, kept at runtime, for resource methods whose package ID request parameters the
 * software deployment authorization filter checks before the method runs.
 */
package com.me.dc.softwaredeployment.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target({ElementType.METHOD, ElementType.PACKAGE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ValidPackage {
}
