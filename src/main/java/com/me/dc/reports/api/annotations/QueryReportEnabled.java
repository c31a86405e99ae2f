package com.me.dc.reports.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Annotation is used for authorizing endpoint based on Query Report enabled or not.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@NameBinding 
//Binding only for checking QueryReport enabled or not depending upon that we need to enable/disable feature
public @interface QueryReportEnabled {
	// When true on a method, the filter lets the request through even if query reports are
	// globally disabled.
	public boolean isWhitelisted() default false;
}
