// Stands in for the maker's CLI library: the options of an SSH session (host, port, login, password,
// prompt), set one by one or from properties named as the setters are.
package com.adventnet.cli.transport.ssh;

import com.adventnet.cli.transport.CLIProtocolOptions;

import java.util.Properties;

public class SshProtocolOptionsImpl implements CLIProtocolOptions {

    private String remoteHost;
    private int remotePort = 22;
    private String loginName;
    private String password;
    private String prompt;

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getPrompt() {
        return prompt;
    }

    @Override
    public String getID() {
        return remoteHost + "##" + remotePort + "##" + loginName;
    }

    @Override
    public void setProperties(Properties props) {
        if (props.getProperty("RemoteHost") != null) {
            remoteHost = props.getProperty("RemoteHost");
        }
        if (props.getProperty("RemotePort") != null) {
            remotePort = Integer.parseInt(props.getProperty("RemotePort"));
        }
        if (props.getProperty("LoginName") != null) {
            loginName = props.getProperty("LoginName");
        }
        if (props.getProperty("Password") != null) {
            password = props.getProperty("Password");
        }
        if (props.getProperty("Prompt") != null) {
            prompt = props.getProperty("Prompt");
        }
    }
}
