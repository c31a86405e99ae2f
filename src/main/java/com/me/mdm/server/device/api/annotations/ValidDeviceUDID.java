package com.me.mdm.server.device.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose device UDID is taken from the named path parameter.
 */
@Deprecated
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidDeviceUDID {
    /**
     * Defaults to "udid"; set pathParam when the route names the parameter differently.
     */
    String pathParam() default "udid";
}
