/*
 * Marks resource methods that ComponentPPMSyncFilter blocks with CPPMS001 until component PPM sync
 * is done.
 */
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentPPMDependency {
    /**
     * Matched against path parameters; empty means the check always applies.
     */
    public String ifQueryParamPresent() default "";
    public String ifRequestParamPresent() default "";
    public String ifRequestParamValuePresent() default "";
}
