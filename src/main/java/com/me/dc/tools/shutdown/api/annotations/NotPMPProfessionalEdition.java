/*
 * A runtime-retained JAX-RS name-binding marker with no members; the shutdown authorization filter
 * checks resource methods for it to apply a license gate.
 */
package com.me.dc.tools.shutdown.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target({ElementType.METHOD, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NotPMPProfessionalEdition {
    // binding annotation
}
