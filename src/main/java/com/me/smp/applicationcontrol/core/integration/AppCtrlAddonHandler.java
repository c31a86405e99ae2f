package com.me.smp.applicationcontrol.core.integration;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application control add-on's handler: the modules that depend on the add-on, kept by name.
 */
public class AppCtrlAddonHandler {

    private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    private static final Set<String> CHILD_DEPENDENT_MODULES = Collections.synchronizedSet(new LinkedHashSet<String>());

    /** Records a module that depends on the application control add-on. */
    public void registerChildDependentModules(String childDependentModule) {
        CHILD_DEPENDENT_MODULES.add(childDependentModule);
        LOGGER.log(Level.INFO, "Application control dependent modules: {0}", CHILD_DEPENDENT_MODULES);
    }
}
