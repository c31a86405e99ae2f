// Stands in for the maker's CLI library: a command sent to, or the output read from, a device's command
// line, with the prompt that ends the output and how long to wait for it.
package com.adventnet.cli;

public class CLIMessage {

    private Object data;
    private int requestTimeout;
    private String cliPrompt;

    public CLIMessage(String data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setCLIPrompt(String cliPrompt) {
        this.cliPrompt = cliPrompt;
    }
}
