/*
 * Reacts to the RTCP push integration being added or removed. Both events queue a
 * SyncAgentSettings command for the managed iOS devices. Adding also registers a new
 * PushNotificationHandlerImpl so that expired-token callbacks reach MDM code.
 */
package com.me.mdm.onpremise.api.rtcp.pns;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.iosnativeapp.IosNativeAppHandler;
import com.me.devicemanagement.onpremise.server.pushnotification.rtcp.PNSIntegrationListener;
import com.me.ems.onpremise.server.api.v1.service.PNSIntegrationService;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDMPNSIntegrationListener implements PNSIntegrationListener {
    private static Logger logger = Logger.getLogger("MDMLogger");

    @Override
    public void integrationAdded() {
        PNSIntegrationService.registerCallbackListener(PushNotificationHandlerImpl.getInstance());
        sendSyncAgentSettingsToIosDevices();
        logger.log(Level.INFO, "MDM RTCP PNS : Integration listener called");
    }

    @Override
    public void integrationRemoved() {
        // Removal only queues the sync command; no callback listener is unregistered here.
        sendSyncAgentSettingsToIosDevices();
        logger.log(Level.INFO, "MDM RTCP PNS : Integration removed");
    }

    private void sendSyncAgentSettingsToIosDevices() {
        // Every device in this list gets the command, and the whole list is logged afterwards.
        List resourceList = IosNativeAppHandler.getManagedIOSDeviceList(null);
        DeviceCommandRepository.getInstance().addSyncAgentSettingsCommand((List<Long>) resourceList, 2);
        logger.log(Level.INFO, "MDM RTCP PNS : Added SyncAgentSettings for the resources : {0}", new Object[]{resourceList});
    }
}
