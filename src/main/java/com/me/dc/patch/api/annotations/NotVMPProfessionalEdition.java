/*
 * Runtime marker; PatchAuthorizationFilter rejects a marked method with UAC_UNAUTHORIZED when the
 * VMP professional-edition flag denies the request.
 */
package com.me.dc.patch.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PACKAGE})
public @interface NotVMPProfessionalEdition {
}
