package com.me.devicemanagement.onpremise.server.common;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decides whether a block of the updates feed is meant for this server. A block's "Conditions" map names condition
 * keys with the value wanted; each key has a value on this server (fetchServerValueFor) of a data type
 * (fetchDataTypeFor): a "Long" condition holds when the server's value is at least the wanted number, a "String"
 * condition when the server's value (or one of its values, for a list) equals the wanted text, case ignored. A key
 * with no value here does not hold. This class knows the keys every product has, "buildnumber" (the build the
 * server runs) and "licensetype"; products add their own.
 */
public class UpdatesAnalyzer {

    private static final Logger LOGGER = Logger.getLogger(UpdatesAnalyzer.class.getName());

    /** The server's value of the condition key; null when the key is not one of this class. */
    public Object fetchServerValueFor(String conditionKey) {
        switch (conditionKey) {
            case "buildnumber":
                return SyMUtil.getCurrentBuildNumber();
            case "licensetype":
                return LicenseProvider.getInstance().getLicenseType();
            default:
                return null;
        }
    }

    /** The data type of the condition key's value, "Long" or "String"; "" when the key is not one of this class. */
    public String fetchDataTypeFor(String conditionKey) {
        switch (conditionKey) {
            case "buildnumber":
                return "Long";
            case "licensetype":
                return "String";
            default:
                return "";
        }
    }

    /** Whether every condition of the map holds on this server; true for no conditions. */
    public boolean isApplicable(Map conditions) {
        if (conditions == null) {
            return true;
        }
        for (Object key : conditions.keySet()) {
            if (!isConditionSatisfied(key.toString(), conditions.get(key))) {
                LOGGER.log(Level.FINE, "Condition {0} does not hold", key);
                return false;
            }
        }
        return true;
    }

    private boolean isConditionSatisfied(String conditionKey, Object wanted) {
        Object serverValue = fetchServerValueFor(conditionKey);
        if (serverValue == null || wanted == null) {
            return false;
        }
        if ("Long".equals(fetchDataTypeFor(conditionKey))) {
            try {
                return Long.parseLong(serverValue.toString().trim()) >= Long.parseLong(wanted.toString().trim());
            } catch (NumberFormatException ex) {
                LOGGER.log(Level.WARNING, "Condition {0} compares no numbers: {1}, {2}", new Object[]{conditionKey, serverValue, wanted});
                return false;
            }
        }
        if (serverValue instanceof Collection) {
            for (Object value : (Collection) serverValue) {
                if (value != null && value.toString().equalsIgnoreCase(wanted.toString())) {
                    return true;
                }
            }
            return false;
        }
        return serverValue.toString().equalsIgnoreCase(wanted.toString());
    }
}
