// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// a pooled managed connection with its state and when it was last handed out or freed.
package com.adventnet.protocol.connector.spi;

import javax.resource.spi.ManagedConnection;

public class MCHolder {

    /** Free connections idle longer than this many minutes are destroyed; 0 keeps them. */
    private static volatile int idleTimeoutMinutes;

    final ManagedConnection mc;
    int state;
    long lastUsed = System.currentTimeMillis();

    MCHolder(ManagedConnection mc) {
        this.mc = mc;
    }

    public static void setIdleTimeout(int minutes) {
        idleTimeoutMinutes = minutes;
    }

    boolean isIdleTooLong(long now) {
        return idleTimeoutMinutes > 0 && now - lastUsed > idleTimeoutMinutes * 60_000L;
    }

    @Override
    public String toString() {
        return mc + " state " + state + "\n";
    }
}
