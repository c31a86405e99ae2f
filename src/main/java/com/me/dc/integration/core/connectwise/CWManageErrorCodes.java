/*
 * Defines fixed string codes, numbered CWM001 to CWM007, for integration failure kinds such as an
 * unreachable server, bad credentials or missing permissions.
 */
package com.me.dc.integration.core.connectwise;

/**
 * All error codes used in DC-CWM integration
 */
public class CWManageErrorCodes {
    public static final String NOT_YET_CONFIGURED = "CWM001";
    public static final String CW_NOT_REACHABLE = "CWM002";
    public static final String INVALID_COMPANY = "CWM003";
    public static final String INVALID_CREDENTIALS = "CWM004";
    public static final String INSUFFICIENT_PERMISSIONS = "CWM005";
    public static final String INVALID_CONFIG_STATUS = "CWM006";
    public static final String CW_INTERNAL_ERROR = "CWM007";

}
