/*
 * Turns a queued declarative device status report into database updates. processQueuedCommand
 * flattens the "message" JSON into a map keyed "Table.COLUMN" through GET_DDM_DEVICE_PROP_MAPPING
 * and adds the UDID. It then hands that one map to four steps in order: the last OS upgrade time
 * check, the MdDeviceInfo update, the MdModelInfo update and the removal of the available update
 * for the reported OS version. When the report has none of the mapped values the map is empty, and
 * every step then does nothing.
 */
package com.me.mdm.server.ios.declarativeMgmt.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.server.mdm.util.MDMCommonConstants;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.updates.osupdates.ResourceOSUpdateDataHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Queued response processor for the device status part of a declarative management report.
 */
public class DeclarativeManagementDeviceInfoResponse implements CommandResponseProcessor.QueuedResponseProcessor {
    private Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");

    @Override
    public JSONObject processQueuedCommand(JSONObject params) throws Exception {
        try {
            logger.log(Level.INFO, "inside DeclarativeManagementDeviceInfoResponse.processQueuedCommand()");

            Long startTime = System.currentTimeMillis();
            // optLong yields 0 when RESOURCE_ID is absent, so the updates below then target
            // resource 0.
            Long resourceId = params.optLong("RESOURCE_ID");

            HashMap<String, Object> deviceHshDetail = getDDMDeviceHashFromJson(params);
            // get throws when UDID is absent; the outer catch then skips every update.
            deviceHshDetail.put("UDID", params.get("UDID"));
            // Runs first and has no catch of its own, so a failure here, or a missing postTime
            // from getLong, skips the three later steps.
            updateDeviceLastOSUpgradeTime(resourceId, deviceHshDetail, params.getLong("postTime"));
            updateManagedDeviceInfo(resourceId, deviceHshDetail);
            updateManagedDeviceModelInfo(resourceId, deviceHshDetail);
            deleteDeviceAvailableUpdate(resourceId, deviceHshDetail);

            logger.log(Level.INFO, "Completion of DDM Device Info processing time taken : {0} ms, resource : {1}, UDID: {2}", new Object[]{(System.currentTimeMillis() - startTime), resourceId, params.get("UDID")});

        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while process DDM device info response", ex);
        }
        // Always returns null, whether or not the updates succeeded.
        return null;
    }

    /**
     * Acts only when the report carried an OS version; the "--" default is never reached because
     * the key is checked first. A non-String value fails the cast and is logged here.
     */
    private void deleteDeviceAvailableUpdate(Long resourceId, HashMap<String, Object> deviceHshDetail) {
        try {
            if (deviceHshDetail.containsKey("MdDeviceInfo.OS_VERSION")) {
                String osVersion = (String) deviceHshDetail.getOrDefault("MdDeviceInfo.OS_VERSION", "--");
                if (!MDMStringUtils.isEmpty(osVersion)) {
                    new ResourceOSUpdateDataHandler().deleteDeviceAvailableUpdate(resourceId, osVersion);
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in deleteDeviceAvailableUpdate method..inside DeclarativeManagementDeviceInfoResponse class", ex);
        }
    }

    private void updateDeviceLastOSUpgradeTime(Long resourceId, HashMap<String, Object> deviceHshDetail, long lastUpgradeTime) {
        // Either key is enough; the one not reported becomes "--". For example, a report with only
        // the supplemental extra version passes OSVersion "--".
        if(deviceHshDetail.containsKey("MdDeviceInfo.OS_VERSION") || deviceHshDetail.containsKey("MdDeviceInfo.SUPPLEMENTAL_OSVERSION")) {
            HashMap deviceHsmap = new HashMap();
            String osVersion = (String) deviceHshDetail.getOrDefault("MdDeviceInfo.OS_VERSION", "--");
            String osSupplementalVersion = (String) deviceHshDetail.getOrDefault("MdDeviceInfo.SUPPLEMENTAL_OSVERSION", "--");
            deviceHsmap.put("OSVersion", osVersion);
            deviceHsmap.put("SupplementalOSVersionExtra", osSupplementalVersion);
            deviceHsmap.put("OS_UPGRADE_TIME_UPDATED_BY", MDMCommonConstants.LAST_OS_UPGRADE_TIME_UPDATED_BY_DDM);
            deviceHsmap.put("UDID", deviceHshDetail.get("UDID"));
            new ResourceOSUpdateDataHandler().checkAndUpdateLastOSUpgradeTime(resourceId, deviceHsmap, lastUpgradeTime);
            logger.log(Level.INFO, "DDM Last processed OS upgrade time : {0} ms for resource : {1}", new Object[]{lastUpgradeTime, resourceId});
        }
    }

    /**
     * For each mapped path, walks all but the last segment as nested objects and reads the last
     * segment as the value. For "device.operating-system.version": i=0 steps into "device", i=1
     * steps into "operating-system", and since i+1 equals 2 it reads "version". A missing level or
     * value adds no entry, so only values actually reported reach the map.
     */
    private HashMap<String, Object> getDDMDeviceHashFromJson(JSONObject deviceDetail) {
        HashMap<String, Object> deviceInfoMap = new HashMap<>();
        try {
            JSONObject deviceInfo = deviceDetail.optJSONObject("message");
            // An absent or empty message gives an empty map, which leaves the later steps with
            // nothing to write.
            if (deviceInfo == null || deviceInfo.length() <= 0) {
                return deviceInfoMap;
            }

            for (Map.Entry<String, String> prop : GET_DDM_DEVICE_PROP_MAPPING.entrySet()) {
                JSONObject tempDeviceJson = deviceInfo;
                Object deviceStatusValue = null;
                String deliminator = prop.getKey();
                // Walk the dotted key path down to its last segment
                String[] jsonKeys = deliminator.split("\\.");
                for (int i = 0; i < jsonKeys.length - 1; i++) {
                    tempDeviceJson = tempDeviceJson.optJSONObject(jsonKeys[i]);
                    if (tempDeviceJson == null) {
                        break;
                    }
                    if (i + 1 == jsonKeys.length - 1) {
                        deviceStatusValue = tempDeviceJson.opt(jsonKeys[i + 1]);
                        break;
                    }
                }
                if(tempDeviceJson != null && deviceStatusValue !=null) {
                    deviceInfoMap.put(prop.getValue(), deviceStatusValue);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while parsing the device JSON values to hash map..", e);
        }
        return deviceInfoMap;
    }

    /**
     * Sets each map entry whose text before the first dot is "MdDeviceInfo" as the column named
     * after the dot. The "UDID" entry has no dot, so its split has one element and index 1 is
     * never read. The update runs only if at least one column was set.
     */
    public void updateManagedDeviceInfo(Long resourceID, HashMap<String, Object> hsmapDetail) {
        boolean isNeedToUpdate = Boolean.FALSE;
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("MdDeviceInfo");

            for (Map.Entry<String, Object> deviceDetail : hsmapDetail.entrySet()) {
                String[] tableColArr = deviceDetail.getKey().split("\\.");
                if (tableColArr[0].equals("MdDeviceInfo")) {
                    isNeedToUpdate = Boolean.TRUE;
                    updateQuery.setUpdateColumn(tableColArr[1], deviceDetail.getValue());
                }
            }
            Criteria criteria = new Criteria(new Column("MdDeviceInfo", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            if (isNeedToUpdate) {
                MDMUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating DDM device info details", e);
        }
    }

    /**
     * Same collection as the device update but for "MdModelInfo" keys. The inner join on MODEL_ID
     * lets the RESOURCE_ID criteria on MdDeviceInfo select the model row this device points to.
     */
    public void updateManagedDeviceModelInfo(Long resourceID, HashMap<String, Object> hsmapDetail) {
        boolean isNeedToUpdate = Boolean.FALSE;
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("MdModelInfo");

            for (Map.Entry<String, Object> deviceDetail : hsmapDetail.entrySet()) {
                String[] tableColArr = deviceDetail.getKey().split("\\.");
                if (tableColArr[0].equals("MdModelInfo")) {
                    isNeedToUpdate = Boolean.TRUE;
                    updateQuery.setUpdateColumn(tableColArr[1], deviceDetail.getValue());
                }
            }
            updateQuery.addJoin(new Join("MdModelInfo", "MdDeviceInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(new Column("MdDeviceInfo", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            if (isNeedToUpdate) {
                MDMUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating DDM device info details", e);
        }
    }

    /**
     * Maps a dotted path under "message" to "Table.COLUMN"; the table prefix decides which update
     * method writes the value.
     */
    private static final HashMap<String, String> GET_DDM_DEVICE_PROP_MAPPING = new HashMap<String, String>() {{
        put("device.identifier.serial-number", "MdDeviceInfo.SERIAL_NUMBER");
        put("device.model.identifier", "MdModelInfo.PRODUCT_NAME");
        put("device.operating-system.build-version", "MdDeviceInfo.BUILD_VERSION");
        put("device.operating-system.version", "MdDeviceInfo.OS_VERSION");
        put("device.power.battery-health", "MdDeviceInfo.BATTERY_HEALTH");
        put("device.operating-system.supplemental.extra-version", "MdDeviceInfo.SUPPLEMENTAL_OSVERSION");
    }};
}
