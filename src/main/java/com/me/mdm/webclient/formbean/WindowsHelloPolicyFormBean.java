/*
 * Turns a Windows Hello policy form into rows of three child tables keyed by the config data
 * item's ID: WindowsHelloFactor for unlock factors, TFAWifiRule for Wi-Fi rules and
 * TFABluetoothRule for Bluetooth rules. dynaFormToDO lets the base form bean fill the DataObject,
 * then insertSubTableValues turns each form's JSON into rows through three small row builders.
 * When the DataObject already holds a nonzero item ID, that item's old child rows are deleted
 * first and only the first form is read. Otherwise every form in the array is read.
 */
package com.me.mdm.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsHelloPolicyFormBean extends MDMDefaultFormBean {

    public static final String DEVICE_UNLOCK_CONFIG       = "DEVICE_UNLOCK_CONFIG";
    public static final String TFA_WIFI                   = "TFA_WIFI";
    public static final String TFA_BLUETOOTH              = "TFA_BLUETOOTH_CONFIG";
    public static final String ENABLE_DEVICE_LOCK         = "ENABLE_DEVICE_LOCK";
    
    public Logger logger = Logger.getLogger("MDMConfigLogger");

    @Override
    public void dynaFormToDO(final JSONObject multipleConfigForm, final JSONObject[] dynaActionForm, final DataObject dataObject) throws SyMException {
        final int dynaActionFormLength = dynaActionForm.length;
        try {
            // Read before super runs; a null or 0L value selects the path that reads every form.
            final Object cfgDataItemID = dataObject.getValue("ConfigDataItem", "CONFIG_DATA_ITEM_ID", (Criteria) null);
            if (cfgDataItemID != null && !cfgDataItemID.equals(0L)) {
                 // Old factor, Bluetooth and Wi-Fi rows for this item are removed so that
                 // re-saving does not leave earlier rules beside the new ones.
                 dataObject.deleteRows("WindowsHelloFactor",  new Criteria(Column.getColumn("WindowsHelloFactor", "CONFIG_DATA_ITEM_ID"),cfgDataItemID,QueryConstants.EQUAL));
                 dataObject.deleteRows("TFABluetoothRule",  new Criteria(Column.getColumn("TFABluetoothRule", "CONFIG_DATA_ITEM_ID"),cfgDataItemID,QueryConstants.EQUAL));
                 dataObject.deleteRows("TFAWifiRule",  new Criteria(Column.getColumn("TFAWifiRule", "CONFIG_DATA_ITEM_ID"),cfgDataItemID,QueryConstants.EQUAL));
                 super.dynaFormToDO(multipleConfigForm, dynaActionForm, dataObject);
                 // Only dynaActionForm[0] is read on this path, even if the array holds more
                 // forms.
                 this.insertSubTableValues(dynaActionForm[0], dataObject);
            }
            else
            {
                super.dynaFormToDO(multipleConfigForm, dynaActionForm, dataObject);
                for (int i = 0; i < dynaActionFormLength ; i++) {
                    this.insertSubTableValues(dynaActionForm[i], dataObject);
                }
            }
        }
        catch (Exception e) {
            // Logged at INFO with the exception's text appended, then wrapped as SyMException code
            // 1002.
            logger.log(Level.INFO, "Exception Occured in dynaFormToDO for windowsHelloPolicy" +e );
            throw new SyMException(1002, e);
        }
    }

    private void insertSubTableValues (final JSONObject dynaJSON, final DataObject dataObject ) throws SyMException {
        try{
            // Read after super has filled the DataObject, so every child row carries the ID held
            // there.
            final Object cfgDataItemID =  dataObject.getValue("ConfigDataItem", "CONFIG_DATA_ITEM_ID", (Criteria)null);
            final JSONArray dynamicUnlockConfig = dynaJSON.optJSONArray(DEVICE_UNLOCK_CONFIG);
            if(dynamicUnlockConfig != null) {
                for(Object dynamicUnlockProperty: dynamicUnlockConfig)  {
                    // An element that is not a JSON object throws here, and the form's mapping
                    // fails.
                    final JSONObject dynamicUnlockPropertyJSON = (JSONObject) dynamicUnlockProperty;
                    dataObject.addRow(this.updateTwoFactorRuleTable(dynamicUnlockPropertyJSON, cfgDataItemID));
                }
            }
            final JSONArray tfaWifiJSONArray = dynaJSON.optJSONArray(TFA_WIFI);
            if(tfaWifiJSONArray != null){
                for(Object tfaWifiProperty: tfaWifiJSONArray) {
                    final JSONObject tfaWifiPropertyJSON = (JSONObject) tfaWifiProperty;
                    dataObject.addRow(this.updateTFAWifiRuleTable(tfaWifiPropertyJSON, cfgDataItemID));
                }
            }
            // A single object, not an array, so this key yields at most one Bluetooth row.
            final JSONObject tfaBluetoothJSON = dynaJSON.optJSONObject(TFA_BLUETOOTH);
            if(tfaBluetoothJSON != null){
                dataObject.addRow(this.updateTFABluetoothRule(tfaBluetoothJSON, cfgDataItemID));
            }
            // When true, a further Bluetooth rule with the fixed values 1, 3, -10 and -10 is
            // added. With both TFA_BLUETOOTH_CONFIG and this flag set, two TFABluetoothRule rows
            // result.
            if(dynaJSON.optBoolean(ENABLE_DEVICE_LOCK, false)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("AUTH_SCENARIO", 1);
                jsonObject.put("CLASS_OF_DEVICE", 3);
                jsonObject.put("RSSI_MIN", -10);
                jsonObject.put("RSSI_MAX_DELTA", -10);
                dataObject.addRow(this.updateTFABluetoothRule(jsonObject, cfgDataItemID));
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception Occurred in insertSubTableValue for windowsHelloPolicy" +e );
            throw new SyMException(1002, e);
        }
    }


    /**
     * optInt gives 0 for a missing or non-numeric key, so an empty object yields a row with all
     * four fields set to 0.
     */
    private Row updateTFABluetoothRule(final JSONObject tfaBluetoothJSON, final Object cfgDataItemID) {
        final Row row = new Row("TFABluetoothRule");
        row.set("CONFIG_DATA_ITEM_ID",cfgDataItemID);
        row.set("AUTH_SCENARIO",tfaBluetoothJSON.optInt("AUTH_SCENARIO"));
        row.set("CLASS_OF_DEVICE",tfaBluetoothJSON.optInt("CLASS_OF_DEVICE"));
        row.set("RSSI_MIN",tfaBluetoothJSON.optInt("RSSI_MIN"));
        row.set("RSSI_MAX_DELTA",tfaBluetoothJSON.optInt("RSSI_MAX_DELTA"));
        return row;
    }

    /**
     * Missing string keys become "" and missing numeric keys become 0, so every column is set even
     * for a sparse entry.
     */
    private Row updateTFAWifiRuleTable(final JSONObject tfaWifiPropertyJSON, final Object cfgDataItemID) {
        final Row row = new Row("TFAWifiRule");
        row.set("CONFIG_DATA_ITEM_ID",cfgDataItemID);
        row.set("WIFI_SSID",tfaWifiPropertyJSON.optString("WIFI_SSID"));
        row.set("WIFI_SECURITY_TYPE",tfaWifiPropertyJSON.optInt("WIFI_SECURITY_TYPE"));
        row.set("WIFI_BSSID",tfaWifiPropertyJSON.optString("WIFI_BSSID"));
        row.set("WIFI_TRUSTED_ROOT_CA",tfaWifiPropertyJSON.optString("WIFI_TRUSTED_ROOT_CA"));
        row.set("WIFI_SIGNAL_QUALITY",tfaWifiPropertyJSON.optInt("WIFI_SIGNAL_QUALITY"));
        return row;
    }

    /**
     * Each unlock-config entry becomes one factor row; a missing provider or type is stored as 0.
     */
    private Row updateTwoFactorRuleTable(final JSONObject dynamicUnlockPropertyJSON, final Object cfgDataItemID) {
        final Row row = new Row("WindowsHelloFactor"); 
        row.set("CONFIG_DATA_ITEM_ID",cfgDataItemID);
        row.set("TFA_CREDENTIAL_PROVIDER", dynamicUnlockPropertyJSON.optInt("TFA_CREDENTIAL_PROVIDER"));
        row.set("TFA_FACTOR_TYPE", dynamicUnlockPropertyJSON.optInt("TFA_FACTOR_TYPE"));
        return row;
    }
}
