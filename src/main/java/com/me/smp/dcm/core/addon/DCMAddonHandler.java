package com.me.smp.dcm.core.addon;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The device control (DCM) add-on's handler: the agents' device control driver and the modules that
 * depend on the add-on. The add-on's engine (its policies, USB configurations and agent driver) is
 * not part of this build; this is the plain stand-in for a server without it: no USB configuration
 * needs the driver, and the dependent modules are only kept by name.
 */
public class DCMAddonHandler {

    private static final Logger LOGGER = Logger.getLogger("DCMLogger");

    private static final Set<String> CHILD_DEPENDENT_MODULES = Collections.synchronizedSet(new LinkedHashSet<String>());

    /** Enables the device control driver on the agents whose USB configurations need it: none without the engine. */
    public void enableDCPDriverForUSBConfiguration() {
        LOGGER.log(Level.INFO, "enableDCPDriverForUSBConfiguration : no device control engine, no USB configuration needs the driver");
    }

    /** Records a module that depends on the device control add-on. */
    public void registerChildDependentModules(String childDependentModule) {
        CHILD_DEPENDENT_MODULES.add(childDependentModule);
        LOGGER.log(Level.INFO, "Device control dependent modules: {0}", CHILD_DEPENDENT_MODULES);
    }
}
