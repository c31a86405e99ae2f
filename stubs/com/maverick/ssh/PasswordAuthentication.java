// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): signing in with a password.
package com.maverick.ssh;

public class PasswordAuthentication implements SshAuthentication {

    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
