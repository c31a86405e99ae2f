package com.me.mdm.uem;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Base of the MDM side's platform handlers for co-managed computers: for enrolled devices that the
 * endpoint management side does not manage yet, the handler asks that side for its agent's
 * install details and queues the agent install command.
 */
public abstract class ModernMgmtHandler {

    protected static Logger mdmEnrollmentLogger = Logger.getLogger("MDMEnrollment");

    /** The endpoint management side's agent details for the device that commandJSON describes. */
    protected abstract JSONObject getAgentProps(JSONObject commandJSON);

    protected abstract void addAgentInstallationCommand(List resourceList, Long customerID) throws Exception;

    /** Returns the resources the command could not be added for. */
    public abstract List addAgentInstallationCommand(List resourceList, Long customerID, Boolean isAppMissingInScan) throws Exception;

    protected abstract void addAgentInstallCommand(Long resourceID, JSONObject commandProps);

    /**
     * Readies a device's unique properties (UDID, SerialNumber) and CUSTOMER_ID for the agent
     * details request: the endpoint side reads the serial number under SerialNumber or
     * SERIAL_NUMBER, and an empty value under either is dropped so that the other is read.
     */
    protected void prepareCommandJSON(JSONObject commandJSON) {
        if (commandJSON.optString("SerialNumber", "").isEmpty()) {
            commandJSON.remove("SerialNumber");
        }
        if (commandJSON.optString("SERIAL_NUMBER", "").isEmpty()) {
            commandJSON.remove("SERIAL_NUMBER");
        }
    }
}
