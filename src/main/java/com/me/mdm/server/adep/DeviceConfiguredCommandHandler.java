package com.me.mdm.server.adep;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DeviceConfigured command, which lets an Apple device that enrolled through Apple Business
 * Manager leave the setup's await-configuration step once the server has sent its configuration.
 */
public class DeviceConfiguredCommandHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** Queues DeviceConfigured for the device. */
    public static void addDeviceConfiguredCommand(Long resourceId) {
        DeviceCommandRepository.getInstance().addSecurityCommand(Collections.singletonList(resourceId), "DeviceConfigured", 1);
        LOGGER.log(Level.INFO, "DeviceConfigured queued for device {0}", resourceId);
    }
}
