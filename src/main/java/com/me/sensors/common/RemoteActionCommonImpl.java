package com.me.sensors.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The remote actions of the endpoint automation (sensors) add-on: the automations that run a
 * script of the script repository when a sensor fires. The add-on's engine and its automations are
 * not part of this build; this is the plain stand-in for a server without it, where no automation
 * exists and so none holds a script.
 */
public class RemoteActionCommonImpl {

    private static final Logger LOGGER = Logger.getLogger(RemoteActionCommonImpl.class.getName());

    private static RemoteActionCommonImpl remoteActionCommonImpl = null;

    public static synchronized RemoteActionCommonImpl getInstance() {
        if (remoteActionCommonImpl == null) {
            remoteActionCommonImpl = new RemoteActionCommonImpl();
        }
        return remoteActionCommonImpl;
    }

    /** Whether an automation runs the script (sensor) as its remote action: never without the engine. */
    public Boolean checkScriptUsageInEA(Long sensorID) {
        LOGGER.log(Level.FINE, "No endpoint automation engine: script {0} is used by no automation", sensorID);
        return Boolean.FALSE;
    }
}
