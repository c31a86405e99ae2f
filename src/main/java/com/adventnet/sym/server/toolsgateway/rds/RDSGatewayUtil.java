package com.adventnet.sym.server.toolsgateway.rds;

/**
 * Meeting keys of remote control sessions as handed to viewers.
 */
public class RDSGatewayUtil {

    /**
     * The meeting key joined with a random id, so each viewer gets a key of its own that still
     * names the session.
     */
    public static String getEncodedMeetingKey(String meetingKey, String randomId) {
        return meetingKey + "_" + randomId;
    }
}
