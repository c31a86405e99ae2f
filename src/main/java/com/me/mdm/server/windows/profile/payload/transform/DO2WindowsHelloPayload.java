/*
 * Turns the saved Windows Hello for Business settings in a DataObject into a WindowsHelloPayload.
 * createPayload builds the payload that installs the profile, and createRemoveProfilePayload
 * builds the one that removes it. Both walk every WindowsHelloForBusinessConfig row in the same
 * order: tenant-scoped PIN settings, then biometrics and security key, dynamic lock, unlock
 * factors and facial anti-spoofing. The install path passes values to setters and builds rule XML
 * through TFAWiFiRule and TFABluetoothRule. The remove path repeats the same null and range checks
 * but calls the matching remove methods instead. Two private switches map stored integer codes to
 * credential provider GUID strings and to Wi-Fi security names.
 */
package com.me.mdm.server.windows.profile.payload.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.windows.profile.payload.WindowsHelloPayload;
import com.me.mdm.server.windows.profile.payload.WindowsPayload;
import com.me.mdm.server.windows.profile.payload.content.windowshello.TFABluetoothRule;
import com.me.mdm.server.windows.profile.payload.content.windowshello.TFAWiFiRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.axiom.om.OMElement;
import org.json.JSONObject;

/**
 * Supplies both payload builders for Windows Hello on top of DO2WindowsPayload; neither builder
 * keeps state between calls beyond the logger.
 */
public class DO2WindowsHelloPayload extends DO2WindowsPayload {

    /**
     * Shared by both builders: createPayload logs failures at SEVERE, createRemoveProfilePayload
     * at INFO.
     */
    public Logger mdmdevicedatalogger = Logger.getLogger("MDMDeviceDataLogger");

    /**
     * Every config row writes into one WindowsHelloPayload, so with several rows a later row's
     * setters run after an earlier row's on the same object. With no config rows the empty payload
     * is returned.
     */
    @Override
    public WindowsPayload createPayload(DataObject dataObject) {

        WindowsHelloPayload windowsHelloPayload = new WindowsHelloPayload();

        try {

            Iterator<Row> iterator = dataObject.getRows("WindowsHelloForBusinessConfig");

            while (iterator.hasNext()) {

                //Section 1 WHFB -> PFW configurations
                Row row = iterator.next();
                String tenantID = (String) row.get("TENANT_ID");
                Boolean enablePFW = (Boolean) row.get("ENABLE_PASSPORT_FOR_WORK");

                // payload will not be created for section 1 if the value is null, means no configuration is saved on server for passport for work
                if(enablePFW != null && !tenantID.equalsIgnoreCase(String.valueOf(-1))) {
                    // The PIN section runs only when enablePFW is non-null and the tenant ID is
                    // not "-1". The tenant payload is created first, and setPFW is written for
                    // both true and false, but the PIN rules below are added only when it is true.
                    windowsHelloPayload.createTenantBasedPayload(tenantID);
                    windowsHelloPayload.setPFW(enablePFW);

                    if(enablePFW){
                        // Any of these columns may be null, and a null leaves that setting out of
                        // the payload instead of writing a default.
                        Integer allowDigits = (Integer) row.get("ALLOW_DIGITS");
                        Integer allowUpperCaseLetter = (Integer) row.get("ALLOW_UPPER_CASE_LETTERS");
                        Integer allowLowerCaseLetter = (Integer) row.get("ALLOW_LOWER_CASE_LETTERS");
                        Integer allowSpecialCharacters = (Integer) row.get("ALLOW_SPECIAL_CHARS");
                        Integer minPINLength = (Integer) row.get("MIN_PIN_LENGTH");
                        Integer maxPINLength = (Integer) row.get("MAX_PIN_LENGTH");
                        Boolean enablePINRecovery = (Boolean) row.get("ENABLE_PIN_RECOVERY");
                        Integer pinHistoryDays = (Integer) row.get("PIN_HISTORY");
                        Integer pinExpiryDays = (Integer) row.get("PIN_EXPIRY_IN_DAYS");
                        Boolean allowCompanionDevice =  (Boolean) row.get("ALLOW_COMPANION_DEVICE");
                        Boolean allowTPM = (Boolean) row.get("ALLOW_TPM");

                        if(allowDigits != null) windowsHelloPayload.setAllowDigits(allowDigits);
                        if(allowUpperCaseLetter != null) windowsHelloPayload.setAllowUpperCase(allowUpperCaseLetter);
                        if(allowLowerCaseLetter != null) windowsHelloPayload.setAllowLowerCase(allowLowerCaseLetter);
                        if(allowSpecialCharacters != null) windowsHelloPayload.setAllowSpecialChars(allowSpecialCharacters);
                        // The minimum is set only when it is at least 4 and not above any saved
                        // maximum. The maximum is set only when it is at most 127 and not below
                        // any saved minimum.
                        // With min 6 and max 12 both are set; with min 3 and max 12 only the
                        // maximum is; with min 10 and max 8 neither is.
                        if(minPINLength != null && (minPINLength >= 4 && (maxPINLength == null || minPINLength <= maxPINLength))) windowsHelloPayload.setMinPINLength(minPINLength);
                        if(maxPINLength != null && (maxPINLength <= 127 && (minPINLength == null || maxPINLength >= minPINLength))) windowsHelloPayload.setMaxPINLength(maxPINLength);
                        if(enablePINRecovery != null) windowsHelloPayload.setEnablePINRecovery(enablePINRecovery);
                        if(pinHistoryDays != null) windowsHelloPayload.setPINHistoryDays(pinHistoryDays);
                        if(pinExpiryDays != null) windowsHelloPayload.setPINExpiryDays(pinExpiryDays);
                        if(allowCompanionDevice != null) windowsHelloPayload.setAllowCompanionDevice(allowCompanionDevice);
                        if(allowTPM != null) windowsHelloPayload.setAllowTPM(allowTPM);
                    }
                }

                // These columns are read for every row, whatever the PIN section decided, so
                // biometrics, security key, lock and unlock settings do not depend on the tenant
                // ID.
                Boolean enableBiometrics = (Boolean) row.get("ENABLE_BIOMETRICS");
                Integer allowSecurityKey = (Integer) row.get("ALLOW_SECURITY_KEY");
                Boolean enableDeviceUnlock = (Boolean) row.get("ENABLE_DEVICE_UNLOCK");
                Boolean enableDeviceLock = (Boolean) row.get("ENABLE_DEVICE_LOCK");
                Boolean enableFacialAntiSpoofing = (Boolean) row.get("ENABLE_FACIAL_ANTI_SPOOFING");

                if(enableBiometrics != null) windowsHelloPayload.setEnableBiometrics(enableBiometrics);
                if(allowSecurityKey != null) windowsHelloPayload.setSecurityKey(allowSecurityKey);

                //Section 2 lock factors

                if(enableDeviceLock!=null && enableDeviceLock){
                    // Only a true flag writes anything here; false and null both leave the lock
                    // setting out. The lock rule is one Bluetooth rule whose JSON carries only
                    // connection_type "Dynamic Lock", filled into the schema element from
                    // ruleSchema.
                    windowsHelloPayload.setEnableDeviceLock(enableDeviceLock);
                    TFABluetoothRule TFABlueRule = new TFABluetoothRule();
                    JSONObject bluetoothJSON = new JSONObject();
                    bluetoothJSON.put("connection_type", "Dynamic Lock");
                    OMElement blueElement = TFABlueRule.ruleSchema();
                    windowsHelloPayload.setRulePayloadForDyanmicLock(TFABlueRule.getTFARule(blueElement, bluetoothJSON));
                }

                //Factors for unlock! with Trusted signal factors is the payload will contain additional data
                if(enableDeviceUnlock!=null && enableDeviceUnlock){

                    // Factors come from the whole WindowsHelloFactor table of the DataObject, not
                    // from the current config row, so each config row with unlock enabled sees the
                    // same factor list.
                    Iterator<Row> iterator1 = dataObject.getRows("WindowsHelloFactor");

                    // Becomes true when any factor's provider code is 3, the only code
                    // getFactorValue maps to the GUID compared below; it decides whether
                    // trusted-signal rules are built.
                    Boolean hasTrustSignalFactor = false;

                    //need to check which factors are part of group A
                    List<String> groupA = new ArrayList();
                    List<String> groupB = new ArrayList();

                    while (iterator1.hasNext()) {
                        // Reusing row here does not affect the facial anti-spoofing setting,
                        // because that value was already read from the config row above.
                        row = iterator1.next();
                        Integer tfaType = (Integer) row.get("TFA_FACTOR_TYPE");
                        Integer TFACredProvider = (Integer) row.get("TFA_CREDENTIAL_PROVIDER");

                        String credProviderValue = getFactorValue(TFACredProvider);

                        if(credProviderValue.equalsIgnoreCase("{27FBDB57-B613-4AF2-9D7E-4FA7A66C21AD}")) hasTrustSignalFactor =true;
                        // Type 1 puts the provider in group A, any other non-null type puts it in
                        // group B, and a null type puts it in neither, though a code-3 provider
                        // still sets the trust flag. For factors (type 1, code 0) and (type 2,
                        // code 3), group A holds the code-0 GUID, group B holds the code-3 GUID,
                        // and the flag is true.
                        if(tfaType!=null && tfaType==1) {
                            groupA.add(credProviderValue);
                        }else if(tfaType!=null){
                             groupB.add(credProviderValue);
                        }

                    }

                    // The groups are joined with commas in table order. With no factor rows both
                    // strings are empty but are still set.
                    windowsHelloPayload.setGroupAForDeviceLock(String.join(",",groupA));
                    windowsHelloPayload.setGroupBForDeviceLock(String.join(",",groupB));

                    if(hasTrustSignalFactor){
                        List<String> rulesList = new ArrayList<>();
                        //this is ssid configurations
                        Iterator<Row> iteratorSSID = dataObject.getRows("TFAWifiRule");
                        while (iteratorSSID.hasNext()) {
                            Row wifiRow = iteratorSSID.next();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("ssid", (String)wifiRow.get("WIFI_SSID"));
                            jsonObject.put("security", getWifiSecurityString((Integer)wifiRow.get("WIFI_SECURITY_TYPE")));
                            TFAWiFiRule TFAWiFiRule = new TFAWiFiRule();
                            OMElement element = TFAWiFiRule.ruleSchema();
                            rulesList.add(TFAWiFiRule.getTFARule(element, jsonObject));
                        }

                        //this is bluetooth configurations
                        Iterator<Row> iteratorBT = dataObject.getRows("TFABluetoothRule");
                        // One rule is added per Bluetooth row, but each rule is built from the
                        // same JSON with connection_type "Authentication", and no column of btRow
                        // is read.
                        while (iteratorBT.hasNext()) {
                            Row btRow = iteratorBT.next();
                            TFABluetoothRule TFABlueRule = new TFABluetoothRule();
                            JSONObject bluetoothJSON = new JSONObject();
                            bluetoothJSON.put("connection_type", "Authentication");
                            OMElement blueElement = TFABlueRule.ruleSchema();
                            rulesList.add(TFABlueRule.getTFARule(blueElement, bluetoothJSON));
                        }

                        // Wi-Fi rules come before Bluetooth rules in the comma-joined string.
                        windowsHelloPayload.setPluginsForTrustedSignal(String.join(",",rulesList));
                    }

                }
                // Unlike the lock flags, this setting is written whenever the column is non-null,
                // whether it is true or false.
                if(enableFacialAntiSpoofing!=null) windowsHelloPayload.setEnableFacialAntiSpoofing(enableFacialAntiSpoofing);
            }
        } catch (Exception exp) {
            // Any exception ends the loop, and null is returned instead of an incomplete payload.
            mdmdevicedatalogger.log(Level.SEVERE, "Exception in creating Windows Hello Payload", exp);
            return null;
        }
        return windowsHelloPayload;
    }

    /**
     * Maps provider codes 0 to 3 to fixed GUID strings, so code 3 gives the trusted-signal GUID
     * checked by both builders; any other code returns null.
     */
    private String getFactorValue(Integer TFACredProvider){
        switch (TFACredProvider) {
            case 0:
                return "{D6886603-9D2F-4EB2-B667-1971041FA96B}";
            case 1:
                return "{BEC09223-B018-416D-A0AC-523971B639F5}";
            case 2:
                return "{8AF662BF-65A0-4D0A-A540-A338A999D36F}";
            case 3:
                return "{27FBDB57-B613-4AF2-9D7E-4FA7A66C21AD}";
            default:
                return null;
        }
    }

    /**
     * Maps security codes 0 to 5 to the names put in a Wi-Fi rule; for example, 4 gives
     * "WPA2-Personal" and 6 gives null.
     */
    private String getWifiSecurityString(Integer security) {
        switch (security) {
            case 0:
                return "Open";
            case 1:
                return "WEP";
            case 2:
                return "WPA-Personal";
            case 3:
                return "WPA-Enterprise";
            case 4:
                return "WPA2-Personal";
            case 5:
                return "WPA2-Enterprise";
            default:
                return null;
        }
    }

    /**
     * Re-runs the install checks on the same rows, so a value that createPayload would skip, such
     * as a minimum PIN length of 3, adds no removal either. Unlike createPayload, a failure is
     * logged and the partly built payload is returned rather than null.
     */
    @Override
    public WindowsPayload createRemoveProfilePayload(DataObject dataObject) {
        WindowsHelloPayload windowsHelloPayload = new WindowsHelloPayload();

        try {

            Iterator<Row> iterator = dataObject.getRows("WindowsHelloForBusinessConfig");

            while (iterator.hasNext()) {

                //Section 1 WHFB -> PFW configurations
                Row row = iterator.next();
                String tenantID = (String) row.get("TENANT_ID");
                Boolean enablePFW = (Boolean) row.get("ENABLE_PASSPORT_FOR_WORK");

                // payload will not be created for section 1 if the value is null, means no configuration is saved on server for passport for work
                if(enablePFW != null && !tenantID.equalsIgnoreCase(String.valueOf(-1))) {
                    windowsHelloPayload.createTenantBasedPayload(tenantID);
                    // removePFW runs whether the stored flag was true or false, matching setPFW
                    // being written in both cases; the per-field removals follow only when it was
                    // true.
                    windowsHelloPayload.removePFW();

                    if(enablePFW){
                        Integer allowDigits = (Integer) row.get("ALLOW_DIGITS");
                        Integer allowUpperCaseLetter = (Integer) row.get("ALLOW_UPPER_CASE_LETTERS");
                        Integer allowLowerCaseLetter = (Integer) row.get("ALLOW_LOWER_CASE_LETTERS");
                        Integer allowSpecialCharacters = (Integer) row.get("ALLOW_SPECIAL_CHARS");
                        Integer minPINLength = (Integer) row.get("MIN_PIN_LENGTH");
                        Integer maxPINLength = (Integer) row.get("MAX_PIN_LENGTH");
                        Boolean enablePINRecovery = (Boolean) row.get("ENABLE_PIN_RECOVERY");
                        Integer pinHistoryDays = (Integer) row.get("PIN_HISTORY");
                        Integer pinExpiryDays = (Integer) row.get("PIN_EXPIRY_IN_DAYS");
                        Boolean allowCompanionDevice =  (Boolean) row.get("ALLOW_COMPANION_DEVICE");
                        Boolean allowTPM = (Boolean) row.get("ALLOW_TPM");

                        if(allowDigits != null) windowsHelloPayload.removeAllowDigits();
                        if(allowUpperCaseLetter != null) windowsHelloPayload.removeAllowUpperCase();
                        if(allowLowerCaseLetter != null) windowsHelloPayload.removeAllowLowerCase();
                        if(allowSpecialCharacters != null) windowsHelloPayload.removeAllowSpecialChars();
                        // These bounds match the install path's checks, so a change to either side
                        // must be made to both, or a removal will be added for a value that was
                        // never set.
                        if(minPINLength != null && (minPINLength >= 4 && (maxPINLength == null || minPINLength <= maxPINLength))) windowsHelloPayload.removeMinPINLength();
                        if(maxPINLength != null && (maxPINLength <= 127 && (minPINLength == null || maxPINLength >= minPINLength))) windowsHelloPayload.removeMaxPINLength();
                        if(enablePINRecovery != null) windowsHelloPayload.removeEnablePINRecovery();
                        if(pinHistoryDays != null) windowsHelloPayload.removePINHistoryDays();
                        if(pinExpiryDays != null) windowsHelloPayload.removePINExpiryDays();
                        if(allowCompanionDevice != null) windowsHelloPayload.removeAllowCompanionDevice();
                        if(allowTPM != null) windowsHelloPayload.removeAllowTPM();
                    }
                }

                Boolean enableBiometrics = (Boolean) row.get("ENABLE_BIOMETRICS");
                Integer allowSecurityKey = (Integer) row.get("ALLOW_SECURITY_KEY");
                Boolean enableDeviceUnlock = (Boolean) row.get("ENABLE_DEVICE_UNLOCK");
                Boolean enableDeviceLock = (Boolean) row.get("ENABLE_DEVICE_LOCK");
                Boolean enableFacialAntiSpoofing = (Boolean) row.get("ENABLE_FACIAL_ANTI_SPOOFING");

                if(enableBiometrics != null) windowsHelloPayload.removeEnableBiometrics();
                if(allowSecurityKey != null) windowsHelloPayload.removeSecurityKey();

                //Section 2 lock factors

                if(enableDeviceLock!=null && enableDeviceLock){
                    // The dynamic lock rule is removed together with the flag, since the install
                    // path always adds them as a pair.
                    windowsHelloPayload.removeEnableDeviceLock();
                    windowsHelloPayload.removeRulePayloadForDyanmicLock();
                }

                //Factors for unlock! with Trusted signal factors is the payload will contain additional data
                if(enableDeviceUnlock!=null && enableDeviceUnlock){

                    // These removals need no factor rows and are added whenever unlock was
                    // enabled, because the install path sets both groups even when they are empty.
                    windowsHelloPayload.removeGroupAForDeviceLock();
                    windowsHelloPayload.removeGroupBForDeviceLock();


                    Iterator<Row> iterator1 = dataObject.getRows("WindowsHelloFactor");

                    Boolean hasTrustSignalFactor = false;

                    // Only the presence of a code-3 provider matters here, so the loop stops at
                    // the first one and never reads factor types.
                    while (iterator1.hasNext()) {
                        row = iterator1.next();
                        Integer TFACredProvider = (Integer) row.get("TFA_CREDENTIAL_PROVIDER");
                        String credProviderValue = getFactorValue(TFACredProvider);
                        if(credProviderValue.equalsIgnoreCase("{27FBDB57-B613-4AF2-9D7E-4FA7A66C21AD}")){
                            hasTrustSignalFactor =true;
                            break;
                        }
                    }

                    if(hasTrustSignalFactor){
                        windowsHelloPayload.removePluginsForTrustedSignal();
                    }

                }
                // Mirrors the install path: the removal is added whenever the column is non-null,
                // true or false.
                if(enableFacialAntiSpoofing!=null) windowsHelloPayload.removeEnableFacialAntiSpoofing();
            }
        } catch (Exception exp) {
            // A failure returns whatever removals were added before it.
            mdmdevicedatalogger.log(Level.INFO, "Exception in Creating Remove Paylaod for WindowsHello" + exp);
        }
        // Returned in every case, including when the loop ended early with an exception.
        return windowsHelloPayload;
    }

}
