// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): a way to sign in to the server, and its results.
package com.maverick.ssh;

public interface SshAuthentication {

    int COMPLETE = 1;
    int FAILED = 2;
}
