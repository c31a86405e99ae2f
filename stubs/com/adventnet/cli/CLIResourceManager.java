// Stands in for the maker's CLI library: the limits on CLI connections for the whole program.
package com.adventnet.cli;

public class CLIResourceManager {

    private static final CLIResourceManager INSTANCE = new CLIResourceManager();

    private int maxConnections;
    private int systemWideMaxConnections;
    private int keepAliveTimeout;

    public static CLIResourceManager getInstance() {
        return INSTANCE;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public void setSystemWideMaxConnections(int systemWideMaxConnections) {
        this.systemWideMaxConnections = systemWideMaxConnections;
    }

    public void setKeepAliveTimeout(int keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }
}
