/*
 * Re-sends app configuration to an iOS device when a user is assigned to it or its details change.
 * Both event handlers act only for platform type 1 and pass the device's resource id to
 * redistributeAppConfig. That method runs only while the "AllowAppConfigUpdate" feature flag is
 * enabled. It looks up the apps with configuration for the device, turns them into
 * "ApplicationConfiguration" command collection ids, assigns those commands to the device and then
 * sends it a high-priority notification. Any exception is logged and not rethrown, so a failure
 * never reaches the event caller.
 */
package com.me.mdm.server.apps.config;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.adventnet.sym.server.mdm.core.ManagedDeviceListener;
import com.me.mdm.server.notification.NotificationHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOSAppConfigManagedDeviceListener extends ManagedDeviceListener {
    public Logger logger = Logger.getLogger("MDMEnrollment");

    @Override
    public void userAssigned(final DeviceEvent deviceEvent) {
        // platform type 1 is iOS
        if (deviceEvent.platformType == 1) {
            mdmlogger.info("Entering IOSAppConfigManagedDeviceListener:userAssigned");
            redistributeAppConfig(deviceEvent.resourceID);
        }
    }

    public void redistributeAppConfig(Long resourceId) {
        if (MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowAppConfigUpdate")) {
            try {
                // The empty list is replaced at once by the lookup result.
                List<Long> appListWithConfig = new ArrayList<Long>();
                appListWithConfig = new IOSAppConfigDataHandler().appsWithAppConfigForDevice(resourceId);

                // The repository and notification calls take lists, so the single device is
                // wrapped in a one-element list.
                List<Long> resourceList = new ArrayList<Long>();
                resourceList.add(resourceId);

                List<Long> collectionIdCommandList = DeviceCommandRepository.getInstance().getCollectionIdsCommandList(appListWithConfig, "ApplicationConfiguration");
                DeviceCommandRepository.getInstance().assignCommandToDevices(collectionIdCommandList, resourceList);

                // The notification comes after the commands are assigned, so the device is
                // prompted only once its commands have been queued.
                NotificationHandler.getInstance().SendNotification(resourceList, 1, NotificationHandler.HIGH_PRIORITY);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in IOSAppConfigManagedDeviceListener:deviceDetailChanged ", e);
            }
        }
    }

    @Override
    public void deviceDetailChanged(final DeviceEvent deviceEvent) {
        // This uses the same iOS check as userAssigned.
        if (deviceEvent.platformType == 1) {
            logger.log(Level.INFO, "Entering IOSAppConfigManagedDeviceListener:deviceDetailChanged");
            redistributeAppConfig(deviceEvent.resourceID);
        }
    }
}
