/*
 * Accepts port numbers 2 through 65535; 0 and 1 are rejected.
 */
package com.me.dc.server.core;

public class NATSettingsUtil {

    public static boolean checkPortNoValidity(long portNo) {
        return portNo < 65536 && portNo > 1;
    }
}
