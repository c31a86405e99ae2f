package com.me.smp.dcm.core.service;

import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The device control (DCM) product's on-premise service, which DCPLicenseHandler starts when the
 * server runs as that product. The product's engine is not part of this build; this is the plain
 * stand-in for a server without it, which has nothing to start or stop.
 */
public class DCPOpService implements ServiceHandlerAPI {

    private static final Logger LOGGER = Logger.getLogger("DCMLogger");

    @Override
    public void initialize() {
        LOGGER.log(Level.INFO, "DCPOpService initialize: no device control engine");
    }

    @Override
    public void synchronousInitiate() {
        LOGGER.log(Level.INFO, "DCPOpService synchronousInitiate: no device control engine");
    }

    @Override
    public void asynchronousInitiate() {
        LOGGER.log(Level.INFO, "DCPOpService asynchronousInitiate: no device control engine");
    }

    @Override
    public void destroy() {
        LOGGER.log(Level.INFO, "DCPOpService destroy: no device control engine");
    }
}
