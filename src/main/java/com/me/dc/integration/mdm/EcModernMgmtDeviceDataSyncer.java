/*
 * Static entry points that carry MDM device data into the DC tables. A bulk payload's
 * "ModernDeviceDetails" array is turned into EcModernMgmtDevice models and handed to
 * EcModernMgmtDeviceDataUtil in one batch. A single device's last contact time is written after
 * resolving its DC resource id through ComputerToDeviceMapping. Auto-approval registers each
 * device detail object with SoMApprovalUtil in turn.
 */
package com.me.dc.integration.mdm;

import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SoMApprovalUtil;
import com.me.dc.integration.mdm.model.EcModernMgmtDevice;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EcModernMgmtDeviceDataSyncer {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private EcModernMgmtDeviceDataSyncer(){

    }

    /**
     * All failures, including a batch update error thrown from EcModernMgmtDeviceDataUtil, are
     * caught and logged, so callers never see an exception. A missing "ModernDeviceDetails" key
     * gives a null array, an empty list and no update.
     */
    public static void addOrUpdateCdmAndModernAppDetails(final JSONObject managedAndUnmanagedDevicesData)
    {
        try {
            final JSONArray deviceDetails = managedAndUnmanagedDevicesData.optJSONArray("ModernDeviceDetails");
            final List<EcModernMgmtDevice> modernMgmtDevices = convertRpcJsonToEcModernMgmtDevices(deviceDetails);
            if (!modernMgmtDevices.isEmpty()){
                EcModernMgmtDeviceDataUtil.updateCdmAndModernAppDetails(modernMgmtDevices);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception while updating details to DC", e);
        }
    }

    /**
     * Unlike the batch path, exceptions propagate to the caller. A device id with no mapping row
     * is only logged, and nothing is written.
     */
    public static void updateLastContactTime(final long deviceId, final long lastContactTime) throws Exception{
        Row computerDeviceMappingRow = DBUtil.getRowFromDB(
                "ComputerToDeviceMapping",
                "DEVICE_ID",
                deviceId
        );
        if (computerDeviceMappingRow != null){
            // The unboxing cast expects RESOURCE_ID to be set on the mapping row; a null value
            // would throw NullPointerException.
            long resourceId = (Long) computerDeviceMappingRow.get("RESOURCE_ID");
            Properties props = new Properties();
            props.put("RESOURCE_ID",resourceId);
            props.put("LAST_CONTACT_TIME",lastContactTime);
            SoMUtil.getInstance().addOrUpdateModernAppDetails(props);
        }
        else{
            LOGGER.log(Level.WARNING, "Unable to fetch computerDeviceMappingRow details for device id :{0}", new Object[]{deviceId});
        }
    }

    /**
     * A null or empty array yields an empty list. A non-object element makes getJSONObject throw,
     * which aborts the whole batch rather than skipping that element.
     */
    private static List<EcModernMgmtDevice> convertRpcJsonToEcModernMgmtDevices(JSONArray jsonArray){
        List<EcModernMgmtDevice> modernMgmtDevices = new ArrayList<>();
        if (jsonArray != null && !jsonArray.isEmpty()) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject managedDevice = jsonArray.getJSONObject(i);
                modernMgmtDevices.add(EcModernMgmtDevice.fromJson(managedDevice));
            }
        }
        return modernMgmtDevices;
    }

    /**
     * optJSONObject returns null for non-object elements, so these are skipped. A null
     * deviceDetails array is not checked and throws to the caller.
     */
    public static void updateAutoApproveStatus(final JSONArray deviceDetails) {
        for (int i = 0; i < deviceDetails.length(); i++) {
            JSONObject deviceDetail = deviceDetails.optJSONObject(i);
            if (deviceDetail != null) {
                SoMApprovalUtil.registerMDMDeviceForApproval(deviceDetail);
            }
        }
    }
}
