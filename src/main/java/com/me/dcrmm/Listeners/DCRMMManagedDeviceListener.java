package com.me.dcrmm.Listeners;

import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.adventnet.sym.server.mdm.core.ManagedDeviceListener;
import com.me.utils.RMMListenerUtils;

/**
 * Sends the managed endpoint counts to the RMM whenever mobile devices join or leave management.
 */
public class DCRMMManagedDeviceListener extends ManagedDeviceListener {

    @Override
    public void deviceManaged(DeviceEvent deviceEvent) {
        RMMListenerUtils.getInstance().updateCountToRMM();
    }

    @Override
    public void deviceUnmanaged(DeviceEvent deviceEvent) {
        RMMListenerUtils.getInstance().updateCountToRMM();
    }

    @Override
    public void deviceDeleted(DeviceEvent deviceEvent) {
        RMMListenerUtils.getInstance().updateCountToRMM();
    }
}
