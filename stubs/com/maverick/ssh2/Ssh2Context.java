// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): the settings of protocol-2 connections.
package com.maverick.ssh2;

import com.maverick.ssh.HostKeyVerification;

public class Ssh2Context {

    private HostKeyVerification hostKeyVerification;
    private String preferredPublicKey;

    public void setHostKeyVerification(HostKeyVerification hostKeyVerification) {
        this.hostKeyVerification = hostKeyVerification;
    }

    public HostKeyVerification getHostKeyVerification() {
        return hostKeyVerification;
    }

    /** The host key algorithm to ask the server for first, for example ssh-dss. */
    public void setPreferredPublicKey(String preferredPublicKey) {
        this.preferredPublicKey = preferredPublicKey;
    }

    public String getPreferredPublicKey() {
        return preferredPublicKey;
    }
}
