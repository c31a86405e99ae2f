package com.me.mdm.googlemgmt.handlers.androidmgmt;

import com.me.mdm.agent.handlers.BaseProcessDeviceRequestHandler;
import com.me.mdm.agent.handlers.DeviceRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands a message built for a device the Android Management API reports on (e.g. its enrollment
 * message) to the MDM data queue, of the request's repository type, to be processed like one an
 * Android agent sent. A device already managed also gets its last contact.
 */
public class MessageProcessor extends BaseProcessDeviceRequestHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    public void processRequest(DeviceRequest deviceRequest) throws Exception {
        if (deviceRequest.resourceID != null) {
            updateAgentLastContact(deviceRequest);
        }
        addResponseToQueue(deviceRequest, String.valueOf(deviceRequest.deviceRequestData), deviceRequest.repositoryType);
        LOGGER.log(Level.INFO, "Message of device {0} queued", deviceRequest.udid);
    }
}
