/*
 * Renames a device when a user is assigned or the device registers, sending the event's enrollment
 * request id and resource id to the privacy device-name handler.
 */
package com.me.mdm.server.privacy;

import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.adventnet.sym.server.mdm.core.ManagedDeviceListener;

public class PrivacyManagedDeviceListener extends ManagedDeviceListener
 {
    @Override 
    public void userAssigned(DeviceEvent userEvent) {
        renameDevice(userEvent.enrollmentRequestId,userEvent.resourceID);
    }
    
    @Override 
    public void deviceRegistered(DeviceEvent userEvent)
    {
        renameDevice(userEvent.enrollmentRequestId,userEvent.resourceID);
    }
    
    /**
     * Shared by both event callbacks so they rename the same way.
     */
    private void renameDevice(Long enrollmentrequestId,Long resourceId){
       PrivacyDynamicDeviceNameHandler.renameDeviceInExtn(enrollmentrequestId, resourceId);
    }
}
