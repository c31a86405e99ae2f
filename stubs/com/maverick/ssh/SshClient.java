// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): a connection to an SSH server.
package com.maverick.ssh;

public interface SshClient {

    boolean isConnected();

    boolean isAuthenticated();

    void disconnect();
}
