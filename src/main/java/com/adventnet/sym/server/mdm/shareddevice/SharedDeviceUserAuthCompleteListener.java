/*
 * Handles a user being assigned to a managed device. For an Android device that is shared, it adds
 * the "CompleteSharedDeviceUserAuth" command for that one device and then sends a notification for
 * the repository's resource list. Any exception is logged rather than rethrown.
 */
package com.adventnet.sym.server.mdm.shareddevice;

import com.adventnet.sym.server.mdm.command.AndroidCommandRepository;
import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.adventnet.sym.server.mdm.core.ManagedDeviceListener;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SharedDeviceUserAuthCompleteListener extends ManagedDeviceListener
{
    Logger deviceDataLogger = Logger.getLogger("MDMDeviceDataLogger");

    @Override
    public void userAssigned(DeviceEvent deviceEvent) {
        try {
            // platform type 2 is Android
            if (deviceEvent.platformType == 2) {
                Long resID = deviceEvent.resourceID;
                // A device that is not shared gets no command and no notification.
                boolean isSharedDevice = new SharedDeviceUtils().isSharedDevice(resID);
                if (isSharedDevice) {
                    deviceDataLogger.log(Level.INFO, "[SharedDeviceUserAuthCompleteListener] Listener called for device : {0}, Adding command and sending notification", resID);
                    // A single-element list makes the command repository target only this device.
                    List resourceList = Arrays.asList(new Long[]{resID});
                    AndroidCommandRepository commandRep = new AndroidCommandRepository(resourceList);
                    commandRep.addDeviceCommand("CompleteSharedDeviceUserAuth");
                    // The notification is sent only after the command is added, and it passes the
                    // same value 2 that the platform check uses.
                    NotificationHandler.getInstance().SendNotification(commandRep.getResourceList(), 2);
                }
            }
        }
        catch(Exception ex){
            // Exceptions are logged at SEVERE and swallowed, so a failure never reaches the code
            // that fired the event.
            deviceDataLogger.log(Level.SEVERE, "[SharedDeviceUserAuthCompleteListener] Exception occurred in userAssigned state",ex);
        }
    }
}
