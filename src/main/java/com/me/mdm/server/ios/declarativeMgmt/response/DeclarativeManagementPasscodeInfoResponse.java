/*
 * Merges a declarative passcode report into the stored iOS security info. The stored
 * MdSecurityInfo row is read into a map under inventory names. The reported passcode values are
 * laid over it, and the result is written back through addOrUpdateIOSSecurityInfo. If the report
 * says the passcode is compliant, the device then goes through passcode compliance handling. All
 * values in these maps are strings.
 */
package com.me.mdm.server.ios.declarativeMgmt.response;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.inv.MDMInvDataPopulator;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.profiles.ios.IOSPasscodeRestrictionHandler;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DeclarativeManagementPasscodeInfoResponse implements CommandResponseProcessor.QueuedResponseProcessor {
    private Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");

    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        try {
            logger.log(Level.INFO,"inside DeclarativeManagementPasscodeInfoResponse.processQueuedCommand()");
            Long resourceId = params.optLong("RESOURCE_ID");
            HashMap passcodeInfoMap = getPasscodeInfoHashMapFromJSON(params);
            // Null means the report had no passcode object or parsing failed; nothing is written
            // then.
            if (passcodeInfoMap != null) {
                HashMap deviceSecurityMap = getSecurityInfoHashForResource(resourceId);
                // The stored values are carried forward and only the reported keys replace them.
                deviceSecurityMap.putAll(passcodeInfoMap);
                MDMInvDataPopulator.addOrUpdateIOSSecurityInfo(resourceId, deviceSecurityMap);
                // The value is the string "true" or "false", so Boolean.valueOf of its text gives
                // the flag.
                if (passcodeInfoMap.containsKey("PasscodeCompliantWithProfiles") && Boolean.valueOf(passcodeInfoMap.get("PasscodeCompliantWithProfiles").toString())) {
                    logger.log(Level.INFO, "Resource:{0} is passcode profile compliance", new Object[]{params.get("UDID")});
                    new IOSPasscodeRestrictionHandler().handlePasscodeComplianceForDevice(resourceId);
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while process the DDM passcode info response", ex);
        }
        return null;
    }

    /**
     * Reads only the first MdSecurityInfo row and keeps the columns in
     * SECURITY_PASSCODE_COLUMN_MAPPING, renamed to their inventory keys. String.valueOf turns a
     * null column into "null". With no row the map is empty.
     */
    private HashMap getSecurityInfoHashForResource(Long resourceID) {
        HashMap deviceInfo = new HashMap();
        try {
            DataObject securityInfoDO = MDMInvDataPopulator.getIOSSecurityInfoDO(resourceID);
            if (securityInfoDO != null && !securityInfoDO.isEmpty()) {
                Row securityInfoRow = securityInfoDO.getFirstRow("MdSecurityInfo");
                List columnList = securityInfoRow.getColumns();
                for (Object colnName : columnList) {
                            String columnName = (String) colnName;
                            if (SECURITY_PASSCODE_COLUMN_MAPPING.containsKey(columnName)) {
                                Object deviceVal = securityInfoRow.get(columnName);
                                deviceInfo.put(SECURITY_PASSCODE_COLUMN_MAPPING.get(columnName), String.valueOf(deviceVal));

                            }
                        }
                    }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while construct the device security info hash map", e);
        }
        return deviceInfo;

    }

    private HashMap getPasscodeInfoHashMapFromJSON(JSONObject params) {
        HashMap hsmap = null;
        try {
            // A missing "message" makes this throw; the catch then returns null, so nothing is
            // updated.
            JSONObject passcodeSecurityInfo = params.optJSONObject("message").optJSONObject("passcode");
            if (passcodeSecurityInfo != null) {
                hsmap = new HashMap();
                if (passcodeSecurityInfo.has("is-compliant")) {
                    // is-compliant is written under both PasscodeCompliant and
                    // PasscodeCompliantWithProfiles; a value optBoolean cannot read as boolean
                    // becomes "false".
                    hsmap.put(GET_DDM_PASSCODE_PROP_MAPPING.get("is-compliant"), passcodeSecurityInfo.optBoolean("is-compliant") + "");
                    hsmap.put("PasscodeCompliantWithProfiles", passcodeSecurityInfo.optBoolean("is-compliant") + "");
                }
                if (passcodeSecurityInfo.has("is-present")) {
                    hsmap.put(GET_DDM_PASSCODE_PROP_MAPPING.get("is-present"), passcodeSecurityInfo.optBoolean("is-present") + "");
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while parsing the passcode info JSON to hash map..", e);
        }
        return hsmap;
    }

    /**
     * Report field name to the inventory key it is stored under.
     */
    private static final HashMap<String, String> GET_DDM_PASSCODE_PROP_MAPPING = new HashMap<String, String>() {{
        put("is-compliant", "PasscodeCompliant");
        put("is-present", "PasscodePresent");
    }};
    /**
     * MdSecurityInfo column name to inventory key, used to rebuild the stored values before
     * merging.
     */
    private static final HashMap<String, String> SECURITY_PASSCODE_COLUMN_MAPPING = new HashMap<String, String>() {{
        put("PASSCODE_COMPLAINT", "PasscodeCompliant");
        put("PASSCODE_PRESENT", "PasscodePresent");
        put("PASSCODE_COMPLAINT_PROFILES", "PasscodeCompliantWithProfiles");
        put("DEVICE_ROOTED", "DeviceRooted");
        put("EFRP_STATUS", "EFRPStatus");
        put("PLAY_PROTECT", "PlayProtect");
        put("HARDWARE_ENCRYPTION_CAPS", "HardwareEncryptionCaps");
        put("STORAGE_ENCRYPTION", "StorageEncryption");
    }
    };
}
