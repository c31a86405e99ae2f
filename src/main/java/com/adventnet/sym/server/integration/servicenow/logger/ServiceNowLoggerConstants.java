/*
 * Shared loggers for ServiceNow integration events and for sync runs, looked up by name.
 */
package com.adventnet.sym.server.integration.servicenow.logger;

import java.util.logging.Logger;

public class ServiceNowLoggerConstants {

    public static final Logger SNOW_INTEG_LOGGER = Logger.getLogger("ServiceNowIntegrationLogger");
    public static final Logger SNOW_SYNC_LOGGER = Logger.getLogger("ServiceNowSyncLogger");

}
