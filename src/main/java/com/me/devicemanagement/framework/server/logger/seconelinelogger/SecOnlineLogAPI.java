package com.me.devicemanagement.framework.server.logger.seconelinelogger;

/**
 * Tells whether the security one-line logger (SecurityOneLineLogger) is switched on, so that
 * listeners that only feed it are registered only when it is.
 */
public interface SecOnlineLogAPI {

    boolean isSecurityLoggerEnabled();
}
