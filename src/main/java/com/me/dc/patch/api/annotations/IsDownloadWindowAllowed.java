/*
 * Runtime marker; PatchAuthorizationFilter rejects a marked method with INCOMPATIBLE_LICENSE when
 * PatchFeatureFlags reports the download window as not allowed.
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
public @interface IsDownloadWindowAllowed {
}
