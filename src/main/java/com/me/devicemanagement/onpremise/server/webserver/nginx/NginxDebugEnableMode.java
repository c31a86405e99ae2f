/*
 * Lists the ways debug mode can be enabled, each pairing a numeric code with a display label.
 */
package com.me.devicemanagement.onpremise.server.webserver.nginx;

public enum NginxDebugEnableMode {

    API(1 ,"API"),
    MONITOR(2,"Monitor"),
    OTHERS(3,"Other");

    public int code;
    public String enableMode;

    NginxDebugEnableMode(int code, String enableMode){
        this.code = code;
        this.enableMode = enableMode;
    }
}
