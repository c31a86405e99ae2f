/*
 * Schedules an OS update for one Mac device by saving a schedule row keyed by name, building a
 * command UUID from its PATCH_ID and name, and registering that command. The command is then
 * assigned to the device in a time slot ending at expiryTime, loaded for the device, and the
 * device is notified. constructCommandUuid and the two parse methods share one UUID layout, so
 * they must change together. getSlotEndTime reads back the slot end stored for a command UUID and
 * device.
 */
package com.me.mdm.uem.mac.os;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.command.SlotCommandDetails;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacPatchOsScheduler {
    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    private MacPatchOsScheduler() {

    }

    /**
     * Returns true only when every step finishes; any exception from storage, the command
     * repository or the notification is logged and gives false.
     */
    public static boolean scheduleOsUpdate(MacPatchOsSchedule macPatchOsSchedule){
        try {
            Long patchId = addOrUpdatePatchMgmtSchedule(macPatchOsSchedule);
            String commandUuid = constructCommandUuid(patchId, macPatchOsSchedule.name);
            Long commandId = DeviceCommandRepository.getInstance().addCommand(commandUuid);
            // The slot runs from the current time to expiryTime; slot time is set to be updated
            // and not checked when assigned.
            SlotCommandDetails slotCommandDetails = new SlotCommandDetails.SlotCommandDetailsBuilder(Collections.singletonList(commandId),
                    Collections.singletonList(macPatchOsSchedule.deviceId), 1, System.currentTimeMillis(), macPatchOsSchedule.expiryTime).
                    setCheckForSlotTime(false).setUpdateSlotTime(true).build();
            DeviceCommandRepository.getInstance().assignCommandToDevicesWithSlot(slotCommandDetails);
            // Runs after the assignment above so the command being loaded already has its slot;
            // the notification comes last.
            DeviceCommandRepository.getInstance().loadScheduledCommandsForDevice(ManagedDeviceHandler.getInstance().getResourceID_UDID(Collections.singletonList(macPatchOsSchedule.deviceId)), Arrays.asList(commandId), 1);
            sendNotificationToDevice(macPatchOsSchedule.deviceId);
            LOGGER.log(Level.INFO, "Successfully completed Patch server request to schedule Os Update for the device: {0} | Patch Id: {1} | Product Key: {2}  ", new Object[]{macPatchOsSchedule.deviceId, patchId, macPatchOsSchedule.productKey});
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e, () -> "Exception occurred while scheduling Os Update: "+ macPatchOsSchedule.installAction + " | " +macPatchOsSchedule.productKey);
        }
        return false;
    }

    /**
     * With no row for this NAME, a row with all four fields is inserted; otherwise the first match
     * gets a new product key, version and install action and keeps its NAME. PATCH_ID is never set
     * here and is read back after the write.
     */
    private static Long addOrUpdatePatchMgmtSchedule(MacPatchOsSchedule macPatchOsSchedule) throws DataAccessException {
        Criteria patchIdCriteria = new Criteria(new Column("PatchMgmtScheduleOsUpdate", "NAME"), macPatchOsSchedule.name, 0);
        DataObject dataObject = SyMUtil.getPersistence().get("PatchMgmtScheduleOsUpdate", patchIdCriteria);
        if (dataObject.isEmpty()) {
            Row row = new Row("PatchMgmtScheduleOsUpdate");
            row.set("NAME", macPatchOsSchedule.name);
            row.set("PRODUCT_KEY", macPatchOsSchedule.productKey);
            row.set("PRODUCT_VERSION", macPatchOsSchedule.productVersion);
            row.set("INSTALL_ACTION", macPatchOsSchedule.installAction);
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        } else {
            Row row = dataObject.getFirstRow("PatchMgmtScheduleOsUpdate");
            row.set("PRODUCT_KEY", macPatchOsSchedule.productKey);
            row.set("PRODUCT_VERSION", macPatchOsSchedule.productVersion);
            row.set("INSTALL_ACTION", macPatchOsSchedule.installAction);
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
        }
        Row row = dataObject.getFirstRow("PatchMgmtScheduleOsUpdate");
        return (Long) row.get("PATCH_ID");
    }

    /**
     * Puts the single device ID in a list under key 1 and sends it at low priority.
     */
    public static void sendNotificationToDevice(long deviceId) throws Exception {
        HashMap notificationMap = new HashMap();
        List iosResourceList = new ArrayList();
        iosResourceList.add(deviceId);
        notificationMap.put(1, iosResourceList);
        NotificationHandler.getInstance().SendNotification(notificationMap, NotificationHandler.LOW_PRIORITY);
    }

    /**
     * Returns -1 when no row matches both the command ID for this UUID and the resource; otherwise
     * returns the stored SLOT_END_TIME.
     */
    public static Long getSlotEndTime(String strCommandUuid, Long resourceID) throws DataAccessException {
        Long commandID = DeviceCommandRepository.getInstance().getCommandID(strCommandUuid);
        Criteria commandIdCriteria = new Criteria(new Column("MdCommandsToDevice", "COMMAND_ID"), commandID, 0);
        Criteria resourceIdCriteria = new Criteria(new Column("MdCommandsToDevice", "RESOURCE_ID"), resourceID, 0);
        DataObject dataObject = DataAccess.get("MdCommandsToDevice", commandIdCriteria.and(resourceIdCriteria));
        Long slotEndTime = -1L;
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("MdCommandsToDevice");
            slotEndTime = (Long)row.get("SLOT_END_TIME");
        }
        return slotEndTime;
    }

    /**
     * Example: patchId 42 and name "abc" give "PatchMgmtScheduleOsUpdate;PatchId=42;Name=abc".
     */
    private static String constructCommandUuid(long patchId, String name) {
        return "PatchMgmtScheduleOsUpdate;" + "PatchId=" + patchId + ";Name=" + name;
    }

    /**
     * Returns the text after '=' in the second ';' segment, so the example UUID gives "42"; fewer
     * segments throw ArrayIndexOutOfBoundsException.
     */
    public static String getMdmPatchIdFromPatchMgmtCommandUuid(String commandUuid) {
        String patchIdComponent = commandUuid.split(";")[1];
        return patchIdComponent.split("=")[1];
    }

    /**
     * Returns the text after '=' in the third segment, which holds the name, so the example gives
     * "abc"; a name holding ';' or '=' comes back only up to that character.
     */
    public static String getDcPatchIdFromPatchMgmtCommandUuid(String commandUuid) {
        String patchIdComponent = commandUuid.split(";")[2];
        return patchIdComponent.split("=")[1];
    }
}
