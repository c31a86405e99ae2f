// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): decides whether a server's host key is trusted.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

public interface HostKeyVerification {

    boolean verifyHost(String host, SshPublicKey key) throws SshException;
}
