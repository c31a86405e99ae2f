package com.me.devicemanagement.framework.server.api;

/**
 * What the support pages ask of the machine the server runs on: its operating system, and its event logs
 * written into a folder to go with a support file.
 */
public interface SupportAPI {

    String getServerOS() throws Exception;

    /** Writes the machine's event log of that name into the destination path. */
    void logComputerEvents(String serverName, String logName, String destinationPath) throws Exception;
}
