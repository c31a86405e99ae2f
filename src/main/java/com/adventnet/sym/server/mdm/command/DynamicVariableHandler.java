package com.adventnet.sym.server.mdm.command;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fills the dynamic variables of a payload with the device's values. A variable is a detail's name
 * in lower case between percent signs, as %zerotrust_password% stands for ZEROTRUST_PASSWORD: with
 * the device's details (ManagedDeviceHandler.getManagedDeviceDetails) %udid%, %serial_number%,
 * %imei%, %name% and the like; variables without a value stay as they are.
 */
public class DynamicVariableHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** The payload with the variables of the device with this UDID filled in. */
    public static String replaceDynamicVariables(String payloadContent, String udid) {
        if (payloadContent == null || udid == null || payloadContent.indexOf('%') < 0) {
            return payloadContent;
        }
        ManagedDeviceHandler handler = ManagedDeviceHandler.getInstance();
        Long resourceId = handler.getResourceIDFromUDID(udid);
        HashMap deviceInfo = resourceId == null ? null : handler.getManagedDeviceDetails(Collections.singletonList(resourceId), null).get(resourceId);
        if (deviceInfo == null) {
            LOGGER.log(Level.INFO, "No managed device details for {0}; dynamic variables left as they are", udid);
            return payloadContent;
        }
        return replaceDynamicVariables(payloadContent, udid, deviceInfo);
    }

    /** The payload with the variables filled in from the device's details (detail name to value). */
    public static String replaceDynamicVariables(String payloadContent, String udid, Map deviceInfo) {
        if (payloadContent == null || deviceInfo == null) {
            return payloadContent;
        }
        for (Object key : deviceInfo.keySet()) {
            Object value = deviceInfo.get(key);
            if (key != null && value != null) {
                payloadContent = replaceDynamicVariable(payloadContent, "%" + key.toString().toLowerCase(Locale.ROOT) + "%", value.toString());
            }
        }
        if (udid != null) {
            payloadContent = replaceDynamicVariable(payloadContent, "%udid%", udid);
        }
        return payloadContent;
    }

    /** The payload with every occurrence of the variable replaced by the value. */
    public static String replaceDynamicVariable(String payloadContent, String variable, String value) {
        if (payloadContent == null || variable == null || value == null) {
            return payloadContent;
        }
        return payloadContent.replace(variable, value);
    }
}
