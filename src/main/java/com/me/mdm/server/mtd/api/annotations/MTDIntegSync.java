/*
 * A runtime annotation for methods or types that carries one MTDIntegrationModel.TYPE value,
 * readable through reflection while the program runs.
 */
package com.me.mdm.server.mtd.api.annotations;

import com.me.mdm.server.mtd.datahandler.model.MTDIntegrationModel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MTDIntegSync {
    MTDIntegrationModel.TYPE type();
}
