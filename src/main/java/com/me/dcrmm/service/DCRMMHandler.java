/*
 * Registers the RMM listeners with the SoM handler and then with the managed device handler when
 * the service initiates synchronously; the other lifecycle callbacks do nothing.
 */
package com.me.dcrmm.service;

import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.dcrmm.Listeners.DCRMMManagedDeviceListener;
import com.me.dcrmm.Listeners.DCRMMSOMListener;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;

public class DCRMMHandler implements ServiceHandlerAPI {
    @Override
    public void initialize() {

    }

    @Override
    public void synchronousInitiate() {
        handleSystem();

    }

    @Override
    public void asynchronousInitiate() {

    }

    @Override
    public void destroy() {

    }
    public void handleSystem(){
        registerRMMSOMListener();
        registerRMMDeviceListener();
    }
    /**
     * Static synchronized methods lock on the class object, and each call creates a new listener
     * instance and passes it to the handler.
     */
    private static synchronized void registerRMMSOMListener() {
        DCRMMSOMListener somListener = new DCRMMSOMListener();
        SoMHandler.getInstance().addSoMListener(somListener);

    }
    private static synchronized void registerRMMDeviceListener(){
        DCRMMManagedDeviceListener managedDeviceListener = new DCRMMManagedDeviceListener();
        ManagedDeviceHandler.getInstance().addManagedDeviceListener(managedDeviceListener);
    }
}
