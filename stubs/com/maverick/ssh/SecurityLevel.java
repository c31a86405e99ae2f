// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): which algorithms a connection may use.
package com.maverick.ssh;

public enum SecurityLevel {
    /** Older algorithms (for example ssh-dss host keys) are accepted too. */
    WEAK,
    STRONG
}
