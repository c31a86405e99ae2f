/*
 * Builds the API view of a stored Windows Hello profile from persistence rows; the API-to-server
 * direction is passed to the parent unchanged. DOToAPIJSON takes the first object of the parent's
 * result and drops its raw tfa_bluetooth and sub_config entries. It then rebuilds the unlock
 * factors, Wi-Fi rules and Bluetooth rule from the DataObject's rows. Wi-Fi and Bluetooth rules
 * are added only when unlock is enabled and some factor row has credential provider 3.
 */
package com.me.mdm.server.profiles.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.api.error.APIHTTPException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsHelloConfigHandler extends DefaultConfigHandler {
    /**
     * JSON keys written into the API response; the row column names used below are separate
     * literals.
     */
    public static final String ENABLE_DEVICE_UNLOCK = "enable_device_unlock";
    public static final String CREDENTIAL_PROVIDER_ID = "credential_provider_id";
    public static final String FACTOR_TYPE = "factor_type";
    public static final String WIFI_SSID = "wifi_ssid";
    public static final String WIFI_SECURITY_TYPE = "wifi_security_type";
    public static final String AUTH_SCENARIO = "auth_scenario";
    public static final String CLASS_OF_DEVICE = "class_of_device";
    public static final String DEVICE_UNLOCK_CONFIG = "device_unlock_config";
    public static final String TFA_WIFI = "tfa_wifi";
    public static final String TFA_BLUETOOTH = "tfa_bluetooth";
    /**
     * Failures in every helper are logged here at INFO and never rethrown.
     */
    public Logger logger = Logger.getLogger("MDMConfigLogger");

    @Override
    public JSONObject apiJSONToServerJSON(String configName, JSONObject apiJSON) throws APIHTTPException {
        // No Windows Hello-specific mapping is applied, so the result equals the parent's.
        JSONObject returnedAPIJSON = super.apiJSONToServerJSON(configName, apiJSON);

        return returnedAPIJSON;
    }

    @Override
    public JSONArray DOToAPIJSON(DataObject dataObject, String configName) throws APIHTTPException {
        JSONArray returnedDOTOJSON = super.DOToAPIJSON(dataObject, configName);
        // Expects the parent to return at least one object; an empty array throws here, outside
        // the try block.
        JSONObject resultJSON = returnedDOTOJSON.getJSONObject(0);

        // Removed even when no Bluetooth rule is rebuilt later, so the key is then missing from
        // the output.
        if (resultJSON.has(TFA_BLUETOOTH)) {
            resultJSON.remove(TFA_BLUETOOTH);
        }

        if (resultJSON.has("sub_config")) {
            resultJSON.remove("sub_config");
        }

        JSONArray deviceUnlockConfigs = new JSONArray();
        JSONArray tfaWifiConfigs = new JSONArray();
        JSONObject bluetoothConfig = new JSONObject();

        try {
            // Java passes the flag by value, so the updated value only comes back through the
            // helper's return.
            Boolean hasTrustedSignalAsFactor = false;

            // A missing or false flag skips all row reading, and none of the three keys below are
            // added.
            if (resultJSON.optBoolean(ENABLE_DEVICE_UNLOCK, false)) {
                hasTrustedSignalAsFactor = createDeviceUnlockConfigArray(deviceUnlockConfigs, dataObject, hasTrustedSignalAsFactor);

                // Wifi and bluetooth rules only apply when a trusted signal is one of the unlock factors
                if (hasTrustedSignalAsFactor) {
                    createTFAWifiConfigs(tfaWifiConfigs, dataObject);
                    createTFABluetoothConfigs(bluetoothConfig, dataObject);
                }
            }

            // Empty results are left out rather than written as empty arrays or objects.
            if (deviceUnlockConfigs.length() != 0) {
                resultJSON.put(DEVICE_UNLOCK_CONFIG, deviceUnlockConfigs);
            }

            if (tfaWifiConfigs.length() != 0) {
                resultJSON.put(TFA_WIFI, tfaWifiConfigs);
            }

            if (bluetoothConfig.length() != 0) {
                resultJSON.put(TFA_BLUETOOTH, bluetoothConfig);
            }
        } catch (Exception e) {
            // Logs and falls through, so whatever was built before the failure is still returned.
            logger.log(Level.INFO, "Exception Occurred in DOToAPIJSon for windowshello" + e);
        }

        // Writes the same object back at index 0, since resultJSON was changed in place.
        returnedDOTOJSON.put(0, resultJSON);

        return returnedDOTOJSON;
    }

    private void createTFABluetoothConfigs(JSONObject bluetoothConfig, DataObject dataObject) {
        try {
            // Only rows with AUTH_SCENARIO 0 are read; if several match, each overwrites the same
            // two keys, so the last row wins.
            Iterator<Row> bluetoothConfigIterator = dataObject.getRows("TFABluetoothRule",
                    new Criteria(Column.getColumn("TFABluetoothRule", "AUTH_SCENARIO"), Integer.valueOf(0), QueryConstants.EQUAL));

            while (bluetoothConfigIterator.hasNext()) {
                Row row = bluetoothConfigIterator.next();
                bluetoothConfig.put(AUTH_SCENARIO, row.get("AUTH_SCENARIO"));
                bluetoothConfig.put(CLASS_OF_DEVICE, row.get("CLASS_OF_DEVICE"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred in createTFABluetoothConfigs" + e);
        }
    }

    private void createTFAWifiConfigs(JSONArray tfaWifiConfigs, DataObject dataObject) {
        try {
            // Reads every TFAWifiRule row with no filter, one JSON object per row.
            Iterator<Row> wifiTFAIterator = dataObject.getRows("TFAWifiRule");

            while (wifiTFAIterator.hasNext()) {
                Row row = wifiTFAIterator.next();
                JSONObject jsonObject = new JSONObject();

                jsonObject.put(WIFI_SSID, row.get("WIFI_SSID"));
                jsonObject.put(WIFI_SECURITY_TYPE, row.get("WIFI_SECURITY_TYPE"));

                tfaWifiConfigs.put(jsonObject);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occurred in createTFAWifiConfigs" + e);
        }
    }

    private Boolean createDeviceUnlockConfigArray(JSONArray deviceUnlockConfigs, DataObject dataObject, Boolean hasTrustedSignalAsFactor) {
        try {
            Iterator<Row> windowHelloFactorRows = dataObject.getRows("WindowsHelloFactor");

            while (windowHelloFactorRows.hasNext()) {
                Row row = windowHelloFactorRows.next();
                // Both casts unbox, so a null column throws, and the catch below keeps the factors
                // already added as a partial array.
                int tfaCredentialProvider = (Integer) row.get("TFA_CREDENTIAL_PROVIDER");
                int factorType = (Integer) row.get("TFA_FACTOR_TYPE");

                // Once set, the flag stays true; for example, providers 1, 3, 2 give true after
                // the second row.
                if (tfaCredentialProvider == 3 && !hasTrustedSignalAsFactor) {
                    hasTrustedSignalAsFactor = true;
                }

                JSONObject jsonObject = new JSONObject();

                jsonObject.put(CREDENTIAL_PROVIDER_ID, tfaCredentialProvider);
                jsonObject.put(FACTOR_TYPE, factorType);

                deviceUnlockConfigs.put(jsonObject);
            }
        } catch (Exception e) {
            // Returns the flag as set before any failure, so a trusted factor found earlier still
            // enables the Wi-Fi and Bluetooth rules.
            logger.log(Level.INFO, "Exception Occurred in createDeviceUnlockConfigArray"+e);
        }

        return hasTrustedSignalAsFactor;
    }

}
