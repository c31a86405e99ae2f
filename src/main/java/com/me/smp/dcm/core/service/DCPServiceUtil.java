package com.me.smp.dcm.core.service;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the device control (DCM) product's service. The product's engine (its device audit
 * settings and the agent files built from them) is not part of this build; this is the plain
 * stand-in for a server without it, where there are no audit settings to hand to the agents.
 */
public class DCPServiceUtil {

    private static final Logger LOGGER = Logger.getLogger("DCMLogger");

    private DCPServiceUtil() {
    }

    /** Writes the customer's device audit file and its meta data for the agents: none without the engine. */
    public static void generateAuditFileAndMeta(Long customerID) {
        LOGGER.log(Level.INFO, "No device control engine: no device audit file for customer {0}", customerID);
    }
}
