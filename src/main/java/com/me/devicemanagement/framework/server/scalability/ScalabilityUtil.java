package com.me.devicemanagement.framework.server.scalability;

import java.util.logging.Logger;

/**
 * The loggers of the server's scalability checks: what is measured, what is done about it (audit), and what fails.
 */
public class ScalabilityUtil {

    private static final Logger SCALABILITY_LOGGER = Logger.getLogger("ScalabilityLogger");
    private static final Logger SCALABILITY_AUDIT_LOGGER = Logger.getLogger("ScalabilityAuditLogger");
    private static final Logger SCALABILITY_ERROR_TRACKER = Logger.getLogger("ScalabilityErrorTracker");

    public static Logger getScalabilityLogger() {
        return SCALABILITY_LOGGER;
    }

    public static Logger getScalabilityAuditLogger() {
        return SCALABILITY_AUDIT_LOGGER;
    }

    public static Logger getScalabilityErrorTracker() {
        return SCALABILITY_ERROR_TRACKER;
    }
}
