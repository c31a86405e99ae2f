/*
 * Holds the fully qualified class names that SecurityAdvisoryFactoryProvider loads by reflection,
 * one per server role. Renaming or moving any of those classes means updating these strings, or
 * loading fails at runtime.
 */
package com.me.ems.onpremise.security.securityadvisory.api.v1.factory;

public class SecurityAdvisoryFactoryConstants {
    private SecurityAdvisoryFactoryConstants() {
    }

    public static final String DC_SECURITY_ADVISORY_SERVICE = "com.me.ems.onpremise.security.securityadvisory.api.v1.service.SecurityAdvisoryImpl";

    public static final String SS_SECURITY_ADVISORY_SERVICE = "com.me.ems.onpremise.security.securityadvisory.summaryserver.summary.api.v1.service.SSSecurityAdvisoryImpl";
    public static final String PS_SECURITY_ADVISORY_SERVICE = "com.me.ems.onpremise.security.securityadvisory.summaryserver.probe.api.v1.service.PSSecurityAdvisoryImpl";
}
