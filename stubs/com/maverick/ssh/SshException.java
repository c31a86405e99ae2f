// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): a failure of the SSH connection.
package com.maverick.ssh;

public class SshException extends Exception {

    public SshException(String message, Throwable cause) {
        super(message, cause);
    }
}
