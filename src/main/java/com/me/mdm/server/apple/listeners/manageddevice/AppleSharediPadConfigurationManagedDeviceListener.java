/*
 * Handles a device-registration event for platform type 1 and does nothing for any other platform.
 * It reads the shared iPad data for the resource and queues a shared iPad configuration command
 * when that data describes a shared iPad configuration. It also queues a device-configured command
 * whenever that data is non-empty. If either command was queued, it wakes the device once at the
 * end.
 */
package com.me.mdm.server.apple.listeners.manageddevice;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.adventnet.sym.server.mdm.core.ManagedDeviceListener;
import com.me.mdm.server.adep.DeviceConfiguredCommandHandler;
import com.me.mdm.server.apple.useraccount.AppleMultiUserUtils;

import java.util.Collections;
import java.util.logging.Level;

public class AppleSharediPadConfigurationManagedDeviceListener extends ManagedDeviceListener {

    @Override
    public void deviceRegistered(DeviceEvent deviceEvent) {

        Long resourceID = deviceEvent.resourceID;
        int devicePlatform = deviceEvent.platformType;
        // Set by either queuing branch, so the wake-up below is issued at most once however many
        // commands were queued.
        boolean wakeupDevice = false;

        // Platform type 1 is iOS
        if (devicePlatform == 1) {
            mdmlogger.log(Level.INFO, "Entering AppleSharediPadConfigurationManagedDeviceListener:deviceRegistered : {0} | UDID: {1}",
                    new Object[]{deviceEvent.resourceID, deviceEvent.udid});

            DataObject sharedIpadDO = AppleMultiUserUtils.getSharedIpadDO(resourceID);

            if (AppleMultiUserUtils.isSharedIPadConfiguration(sharedIpadDO)) {
                DeviceCommandRepository.getInstance().addSharedIPadConfiguration(Collections.singletonList(resourceID));
                wakeupDevice = true;
                mdmlogger.log(Level.INFO,
                        "Added SharedDeviceConfigurationCommand for resource: {0}", deviceEvent.udid);
            }

            // This check is independent of the one above, so a non-empty shared iPad record is
            // enough on its own, even when it is not a shared iPad configuration.
            if (sharedIpadDO != null && !sharedIpadDO.isEmpty()) {
                DeviceConfiguredCommandHandler.addDeviceConfiguredCommand(resourceID);
                wakeupDevice = true;
            }

            // The wake-up comes after both queuing steps, so it happens only when something was
            // queued.
            if (wakeupDevice) {
                deviceEvent.wakeUpDevice(devicePlatform);
            }

            mdmlogger.log(Level.INFO, "Exiting AppleSharediPadConfigurationManagedDeviceListener:deviceRegistered: {0} | UDID: {1}",
                    new Object[]{deviceEvent.resourceID, deviceEvent.udid});
        }
    }
}
