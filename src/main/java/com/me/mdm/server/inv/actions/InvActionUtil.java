package com.me.mdm.server.inv.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.mdm.api.command.CommandFacade;
import com.me.mdm.server.device.resource.Device;
import com.me.mdm.server.inv.actions.resource.InventoryAction;
import com.me.mdm.server.inv.actions.resource.InventoryActionList;
import com.me.mdm.server.location.lostmode.LostModeDataHandler;
import com.me.mdm.server.settings.location.LocationErrorFactors;
import com.me.mdm.server.settings.location.LocationSettingsDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The actions a device of the platform offers on its inventory page, by the names the device actions take:
 * scan (every platform); restart, shutdown, enable_lost_mode or disable_lost_mode (as the device is in lost mode or
 * not, LostModeDataHandler) and clear_app_data on the platforms that have their device command
 * (CommandFacade.getPlatformBasedCommandName); fetch_location, enabled while the device's location is tracked;
 * corporate_wipe; complete_wipe, enabled for a corporate device only, as the deprovision's wipe options are; and
 * deprovision. Every action needs a managed device.
 */
public class InvActionUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static final int CORPORATE = 1;

    private static final String DEVICE_NOT_MANAGED = "mdm.inv.action.device_not_managed";
    private static final String PERSONAL_DEVICE = "mdm.inv.action.personal_device";

    protected final int platform;

    public InvActionUtil(int platform) {
        this.platform = platform;
    }

    public InventoryActionList getApplicableActions(Long deviceID, Long customerID) {
        return getApplicableActions(deviceID, customerID, null);
    }

    /** The actions of the device as the device details give it; isManaged, when given, is known of it already. */
    public InventoryActionList getApplicableActions(Device device, Long customerID, Boolean isManaged) {
        return getApplicableActions(device.getDeviceId(), customerID, isManaged);
    }

    private InventoryActionList getApplicableActions(Long deviceID, Long customerID, Boolean isManaged) {
        InventoryActionList list = new InventoryActionList();
        Integer status = isManaged != null ? null : ManagedDeviceHandler.getInstance().getManagedDeviceStatus(deviceID);
        boolean managed = isManaged != null ? isManaged : status != null && status == ManagedDeviceHandler.MANAGED;
        String notManaged = managed ? null : DEVICE_NOT_MANAGED;
        add(list, "scan", notManaged);
        for (String action : new String[]{"restart", "shutdown"}) {
            if (hasDeviceCommand(action)) {
                add(list, action, notManaged);
            }
        }
        String lostModeAction = Boolean.TRUE.equals(new LostModeDataHandler().isDeviceInLostMode(deviceID)) ? "disable_lost_mode" : "enable_lost_mode";
        if (hasDeviceCommand(lostModeAction)) {
            add(list, lostModeAction, notManaged);
        }
        if (hasDeviceCommand("clear_app_data")) {
            add(list, "clear_app_data", notManaged);
        }
        add(list, "fetch_location", managed ? getLocationRemarks(deviceID, customerID) : notManaged);
        add(list, "corporate_wipe", notManaged);
        add(list, "complete_wipe", managed ? (isCorporateDevice(deviceID) ? null : PERSONAL_DEVICE) : notManaged);
        add(list, "deprovision", notManaged);
        return list;
    }

    private static void add(InventoryActionList list, String name, String remarks) {
        list.actions.add(new InventoryAction(name, message("mdm.inv.action." + name), remarks == null, remarks == null ? null : message(remarks)));
    }

    private boolean hasDeviceCommand(String action) {
        return new CommandFacade().getPlatformBasedCommandName(action).containsKey(platform);
    }

    /** Null when the device's location is tracked, else the message key of why not. */
    private static String getLocationRemarks(Long deviceID, Long customerID) {
        LocationSettingsDataHandler settings = LocationSettingsDataHandler.getInstance();
        if (!Boolean.TRUE.equals(settings.isLocationTrackingEnabled(customerID))) {
            return LocationErrorFactors.TRACKING_DISABLED;
        }
        return Boolean.TRUE.equals(settings.isLocationTrackingEnabledforDevice(deviceID)) ? null : LocationErrorFactors.DEVICE_NOT_TRACKED;
    }

    private static boolean isCorporateDevice(Long deviceID) {
        try {
            DataObject device = DataAccess.get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceID, QueryConstants.EQUAL));
            Object ownedBy = device.isEmpty() ? null : device.getFirstValue("ManagedDevice", "OWNED_BY");
            return ownedBy != null && ((Number) ownedBy).intValue() == CORPORATE;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the ownership of device " + deviceID, ex);
            return false;
        }
    }

    private static String message(String key) {
        try {
            return I18N.getMsg(key);
        } catch (Exception ex) {
            return key;
        }
    }
}
