// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): opens connections with the settings of its contexts.
package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;

public class SshConnector {

    public static final int SSH1 = 1;
    public static final int SSH2 = 2;

    private final SecurityLevel securityLevel;
    private final Ssh2Context ssh2Context = new Ssh2Context();

    private SshConnector(SecurityLevel securityLevel) {
        this.securityLevel = securityLevel;
    }

    /** The flag of the original (whether to set up protocol 1 too) has no use: only protocol 2 is spoken. */
    public static SshConnector createInstance(SecurityLevel securityLevel, boolean ssh1) {
        return new SshConnector(securityLevel);
    }

    /** The settings of the protocol; protocol 2 is the only one. */
    public Ssh2Context getContext(int protocol) {
        return ssh2Context;
    }

    /** A client on the transport for the user, to sign in with authenticate. */
    public SshClient connect(SocketTransport transport, String username) {
        return new Ssh2Client(transport, username, ssh2Context, securityLevel);
    }
}
