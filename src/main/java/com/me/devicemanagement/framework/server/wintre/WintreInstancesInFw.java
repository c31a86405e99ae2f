/*
 * On deployments where CustomerInfoUtil.isSAS() is false, loads a nested class by name and calls
 * its static no-argument modified() through reflection, so that class is needed only at run time.
 */
package com.me.devicemanagement.framework.server.wintre;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WintreInstancesInFw {

    private static final Logger logger = Logger.getLogger("WintreLogger");

    public static class AppServerInstance {

        public static void modified() {
            try {
                if (!CustomerInfoUtil.isSAS()) {
                    final Class clazz = Class.forName("com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances$AppServerInstance");
                    final Method method = clazz.getMethod("modified");
                    method.invoke(null);
                }
            }
            catch (final Exception e) {
                // Any failure, such as the class or method not being found or modified() itself
                // throwing, is logged here and never reaches the caller.
                logger.log(Level.SEVERE, "[MOD] Unable to invoke wintre modification event", e);
            }
        }
    } 
}
