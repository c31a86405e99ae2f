package com.me.mdm.server.settings;

import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent settings of a customer's devices per platform. The notification service type says how the
 * server reaches the devices of a platform: 1 through the platform's push notification service, 2 by the
 * devices polling the server. It is kept as the customer's parameter NOTIFICATION_SERVICE_TYPE_&lt;platform&gt;
 * (CustomerParams); a customer that set none is reached through push notifications.
 */
public class MDMAgentSettingsHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    public static final int PUSH_NOTIFICATION_SERVICE = 1;
    public static final int POLLING_SERVICE = 2;

    private static final String NOTIFICATION_SERVICE_TYPE_PARAM = "NOTIFICATION_SERVICE_TYPE_";

    private static MDMAgentSettingsHandler handler = null;

    public static synchronized MDMAgentSettingsHandler getInstance() {
        if (handler == null) {
            handler = new MDMAgentSettingsHandler();
        }
        return handler;
    }

    /** How the customer's devices of the platform are reached: PUSH_NOTIFICATION_SERVICE or POLLING_SERVICE. */
    public int getNotificaitonServiceType(int platformType, Long customerID) {
        String value = CustomerParamsHandler.getInstance().getParameterValue(NOTIFICATION_SERVICE_TYPE_PARAM + platformType, customerID);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ex) {
                LOGGER.log(Level.WARNING, "Notification service type {0} of customer {1} is not a number", new Object[]{value, customerID});
            }
        }
        return PUSH_NOTIFICATION_SERVICE;
    }
}
