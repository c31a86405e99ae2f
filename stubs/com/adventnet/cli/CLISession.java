// Stands in for the maker's CLI library session, a client that commands other machines over telnet or
// SSH. It is not rebuilt: this stand-in keeps the session's settings, and opening it or sending on it
// refuses with ConnectException, as an unreachable device would.
package com.adventnet.cli;

import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.ConnectException;

import java.util.ArrayList;
import java.util.List;

public class CLISession {

    private static boolean debug;

    private final CLIProtocolOptions options;
    private final boolean pooling;
    private final List<CLISessionListener> listeners = new ArrayList<>();
    private String transportProviderClassName;
    private int requestTimeout;
    private int debugLevel;
    private boolean ignoreSpecialCharacters;
    private int keepAliveTimeout;
    private String interruptCmd;

    public CLISession(CLIProtocolOptions options, boolean pooling) {
        this.options = options;
        this.pooling = pooling;
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    public void setTransportProviderClassName(String className) {
        this.transportProviderClassName = className;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setIgnoreSpecialCharacters(boolean ignore) {
        this.ignoreSpecialCharacters = ignore;
    }

    public void setKeepAliveTimeout(int keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    public void setInterruptCmd(String interruptCmd) {
        this.interruptCmd = interruptCmd;
    }

    public CLIProtocolOptions getCLIProtocolOptions() {
        return options;
    }

    public void addConnectionListener(CLISessionListener listener) {
        listeners.add(listener);
    }

    public void open() throws ConnectException {
        throw new ConnectException("No telnet/SSH transport in this build; cannot reach " + options.getID());
    }

    public CLIMessage syncSend(CLIMessage message) throws ConnectException {
        throw new ConnectException("Session to " + options.getID() + " is not open");
    }

    public void closeConnection() {
    }

    public void close() {
    }
}
