/*
 * Declares the vendor media type that the power-report toggle endpoint accepts.
 */
package com.me.galderel.support.internaltools.core;

public class InternalToolsMime {

    public static final String POWER_REPORT_STATUS_JSON = "application/powerReportStatus.v1+json";
}
