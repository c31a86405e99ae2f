// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): a connection that speaks protocol 1. JSch speaks
// protocol 2 only, so no connection is one.
package com.maverick.ssh1;

import com.maverick.ssh.SshClient;

public interface Ssh1Client extends SshClient {
}
