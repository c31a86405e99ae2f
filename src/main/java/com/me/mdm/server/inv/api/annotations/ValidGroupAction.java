/*
 * Runtime-visible method annotation whose single pathParam element names a path parameter,
 * group_action_id unless set otherwise.
 */
package com.me.mdm.server.inv.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidGroupAction
{
    String pathParam() default "group_action_id";
}
