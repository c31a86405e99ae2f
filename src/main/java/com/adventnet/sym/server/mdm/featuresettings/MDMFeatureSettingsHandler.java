package com.adventnet.sym.server.mdm.featuresettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.AndroidCommandRepository;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands the devices the changed device feature settings (the battery tracking settings of the
 * featuresettings.battery package): the Android devices get the BATTERY_CONFIGURATION command of their
 * agent and are woken up to fetch it.
 */
public class MDMFeatureSettingsHandler {

    private static final Logger LOGGER = Logger.getLogger("InventoryLog");

    /** ManagedDevice.PLATFORM_TYPE of Android devices. */
    private static final int ANDROID = 2;

    /** The managed devices (ManagedDevice rows, status managed) among the given ones; empty for none. */
    public static DataObject getMdDeviceDo(Collection devices) throws Exception {
        List<Object> ids = new ArrayList<Object>();
        if (devices != null) {
            ids.addAll(devices);
        }
        Criteria criteria = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), ids.isEmpty() ? new Object[]{-1L} : ids.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL));
        return MDMUtil.getPersistence().get("ManagedDevice", criteria);
    }

    /** Queues the feature settings command for the devices of the data object and wakes them up. */
    public static void addFeatureSettingsCommandsToCommandRepo(DataObject devicesDO) throws Exception {
        List<Long> androidDevices = new ArrayList<Long>();
        if (devicesDO != null && !devicesDO.isEmpty()) {
            Iterator rows = devicesDO.getRows("ManagedDevice");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object platform = row.get("PLATFORM_TYPE");
                if (platform != null && ((Number) platform).intValue() == ANDROID) {
                    androidDevices.add((Long) row.get("RESOURCE_ID"));
                }
            }
        }
        if (androidDevices.isEmpty()) {
            LOGGER.log(Level.INFO, "No Android device to send the feature settings to");
            return;
        }
        AndroidCommandRepository commandRepository = new AndroidCommandRepository(androidDevices);
        commandRepository.addDeviceCommand("BATTERY_CONFIGURATION");
        NotificationHandler.getInstance().SendNotification(commandRepository.getResourceList(), ANDROID);
        LOGGER.log(Level.INFO, "Feature settings command queued for devices {0}", commandRepository.getResourceList());
    }
}
