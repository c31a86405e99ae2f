package com.adventnet.sym.nonwinaccess;

import java.util.Properties;

/**
 * A connection over SSH to a computer that is not Windows, through which the agent is installed:
 * set the credentials and host, open the session, run commands, copy files and close it. The int
 * results are the implementation's status codes.
 */
public interface SSHConnectorService {

    void setSSHConnectorProperties(String username, String password, String hostname, String prompt);

    int createASshSession();

    int closeExistingSshSession();

    Properties executeCommandAtRemoteMachine(String command, int commandTimeout);

    boolean isCurrentUser(String username);

    int copyFileToRemoteMachine(String localFilePath, String remoteFilePath);
}
