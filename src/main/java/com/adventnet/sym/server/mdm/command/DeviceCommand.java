package com.adventnet.sym.server.mdm.command;

/**
 * One command for managed devices as the command repository holds it: its unique name (UUID), its
 * type, the command text and, for a command kept as a file, the path of that file.
 */
public class DeviceCommand {

    public String commandUUID;
    public String commandType;
    public String commandStr;
    public String commandFilePath;

}
