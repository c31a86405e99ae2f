package com.adventnet.sym.server.toolsgateway.call;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The TURN relay of the tools gateway that WebRTC tools (remote control, calls) use: the address
 * clients reach it on and its port status (the ToolsCommonUtil.GW_PORT_STATUS ordinals, 0 until
 * determined).
 */
public class RTCTurnServerManager {

    private static final Logger LOGGER = Logger.getLogger("ToolsGatewayLogger");
    private static final RTCTurnServerManager INSTANCE = new RTCTurnServerManager();

    private volatile String relayIpAddress;
    private volatile int turnPortStatus = 0;

    private RTCTurnServerManager() {
    }

    public static RTCTurnServerManager getInstance() {
        return INSTANCE;
    }

    public String getRelayIpAddress() {
        return relayIpAddress;
    }

    public void setRelayIpAddress(String relayIpAddress) {
        this.relayIpAddress = relayIpAddress;
    }

    public int getTurnPortStatus() {
        return turnPortStatus;
    }

    public void setTurnPortStatus(int turnPortStatus) {
        LOGGER.log(Level.INFO, "TURN port status : {0}", turnPortStatus);
        this.turnPortStatus = turnPortStatus;
    }
}
