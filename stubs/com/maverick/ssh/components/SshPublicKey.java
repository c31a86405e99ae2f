// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): a server's host key.
package com.maverick.ssh.components;

public interface SshPublicKey {

    String getAlgorithm();

    byte[] getEncoded();
}
